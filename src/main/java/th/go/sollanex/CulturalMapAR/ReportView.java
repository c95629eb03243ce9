/*
 * Shows a report form whose fields are prefilled from the fragment arguments, and sends the
 * filled-in form to the host activity's API queue. Two spinners are filled from JSON config held
 * by the host activity, and each list starts with a blank placeholder entry. A picture is chosen
 * through an animated action sheet that hands off to the activity's camera or gallery call. The
 * chosen file path comes back later as a local broadcast "report_img_result", caught by a receiver
 * that is registered in onCreateView and unregistered in onDestroy. On submit, a reply receiver is
 * stored in the activity's local_broadcast_list under "api_call_" plus the session id and
 * registered for that action, and only then is the request queued; the receiver unregisters itself
 * when a reply arrives.
 */
package th.go.sollanex.CulturalMapAR;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in the fields below. The listeners set up in onCreateView write to them, and
 * the submit handler reads them.
 */
public class ReportView extends Fragment {

    /**
     * Tag passed to every Log.d call in this fragment.
     */
    String DEBUGLABEL = "My App";

    /**
     * Cast from getActivity() in onCreateView. All code after the preferences lookup uses it
     * without a null check, so the fragment must be hosted by MainActivity.
     */
    MainActivity mActivity;

    private Context context;

    View thisfragment;

    ImageView back_but;
    LinearLayout mview, scv_list;

    /**
     * The "Uset" preferences file. Only "deviceLanguage" is read from it, with "en" as the
     * default.
     */
    public SharedPreferences settings;

    /**
     * Set to true only as the last step of onCreateView. Spinner selection callbacks that arrive
     * before then leave sel_pv and the sel_cate fields unchanged.
     */
    Boolean is_load = false;

    TextView page_title;

    Spinner cate_choice, pv_choice;
    EditText p_name, p_addr, p_ainfo, p_contact, p_phone;
    Button show_img;

    Button cancel_but, submit_but;

    /**
     * pv_value and pv_text are parallel lists indexed by spinner position. Index 0 is the "Please
     * select" entry with value "", which the submit check treats as no choice.
     */
    ArrayList<String> pv_value = new ArrayList<String>();
    ArrayList<String> pv_text = new ArrayList<String>();

    /**
     * Same parallel layout as the pv lists. Here the values are "rcid" strings from config_rcate.
     */
    ArrayList<String> cate_value = new ArrayList<String>();
    ArrayList<String> cate_text = new ArrayList<String>();

    RelativeLayout action_main;
    TextView actbut_camera;
    TextView actbut_gallery;
    TextView actbut_cancel;
    FrameLayout action_bg;
    LinearLayout action_menu;

    /**
     * True from open_actsheet until close_actsheet is called.
     */
    Boolean is_as_on = false;
    /**
     * Duration in milliseconds shared by both the slide and the fade animators of the action
     * sheet.
     */
    int animation_duration = 300;

    /**
     * Read from the arguments to prefill p_name and p_addr; they stay empty when the keys are
     * absent.
     */
    String sloc_name = "";
    String sloc_address = "";
    /**
     * Holds the "id" of the chosen pv entry. An empty value blocks submission.
     */
    String sel_pv = "";
    /**
     * sel_cate keeps the display text, which is what gets sent as "rcate". sel_cate_value keeps
     * the rcid, which is used only to check that a category was picked.
     */
    String sel_cate = "";
    String sel_cate_value = "";

    /**
     * File path from the latest image broadcast, sent as "picture". It stays "" if no image was
     * chosen.
     */
    String sel_img = "";
    Target target;
    /**
     * Listens for the "report_img_result" broadcast that carries the picked image back from the
     * activity.
     */
    BroadcastReceiver img_receiver;


    /**
     * Arguments are read before the views are looked up so the prefill values are ready. is_load
     * is set last so the spinner listeners only record user choices.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        thisfragment = inflater.inflate(R.layout.report_view, container, false);

        context = getContext();

        mActivity = (MainActivity) getActivity();
        if (mActivity!=null) {
            // settings is assigned only here. The spinner setup below calls getString on it.
            settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);
        }

        // Arguments are optional. Each key is checked on its own, so a bundle may carry just one
        // of them.
        if (getArguments()!=null)
        {
            if (getArguments().containsKey("sloc_name"))
            {
                sloc_name = getArguments().getString("sloc_name");
            }

            if (getArguments().containsKey("sloc_address"))
            {
                sloc_address = getArguments().getString("sloc_address");
            }

        }

        back_but = thisfragment.findViewById(R.id.back_but);
        page_title = thisfragment.findViewById(R.id.page_title);

        mview = thisfragment.findViewById(R.id.mview);
        scv_list = thisfragment.findViewById(R.id.scv_list);

        cate_choice = thisfragment.findViewById(R.id.cate_choice);
        p_name = thisfragment.findViewById(R.id.p_name);
        p_addr = thisfragment.findViewById(R.id.p_addr);
        pv_choice = thisfragment.findViewById(R.id.pv_choice);
        p_ainfo = thisfragment.findViewById(R.id.p_ainfo);
        show_img = thisfragment.findViewById(R.id.show_img);
        p_contact = thisfragment.findViewById(R.id.p_contact);
        p_phone = thisfragment.findViewById(R.id.p_phone);

        cancel_but = thisfragment.findViewById(R.id.cancel_but);
        submit_but = thisfragment.findViewById(R.id.submit_but);

        action_main = thisfragment.findViewById(R.id.action_main);
        action_bg = thisfragment.findViewById(R.id.action_bg);
        action_menu = thisfragment.findViewById(R.id.action_menu);
        actbut_camera = thisfragment.findViewById(R.id.actbut_camera);
        actbut_gallery = thisfragment.findViewById(R.id.actbut_gallery);
        actbut_cancel = thisfragment.findViewById(R.id.actbut_cancel);

        p_name.setText(sloc_name);
        p_addr.setText(sloc_address);

        // Taps on the background containers dismiss the soft keyboard.
        mview.setOnClickListener(v -> { resignKeyboard(); } );
        scv_list.setOnClickListener(v -> { resignKeyboard(); } );

        // Each sheet button first starts the closing animation. The image picked through camera or
        // gallery comes back later through img_receiver, not as a return value.
        actbut_camera.setOnClickListener(v -> {
            close_actsheet();
            mActivity.getImageFromCamera();
        });

        actbut_gallery.setOnClickListener(v -> {
            close_actsheet();
            mActivity.getImageFromGallery();
        });

        actbut_cancel.setOnClickListener(v -> {
            close_actsheet();
        });

        img_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Expects a Bundle extra "report_img" holding img_path, img_w and img_h. A missing
                // bundle, a missing key or an empty path leaves the previous selection as it was.
                Bundle outfile = intent.getBundleExtra("report_img");
                Log.d(DEBUGLABEL, "report_img_result outfile = " + outfile);

                if (outfile != null)
                {
                    if (outfile.containsKey("img_path"))
                    {
                        String img_path = outfile.getString("img_path");

                        if (img_path != null && !img_path.equals(""))
                        {
                            sel_img = img_path;

                            // The button text is cleared so the loaded bitmap, set as the button
                            // background, is not covered.
                            show_img.setText("");

                            int ow = outfile.getInt("img_w");
                            int oh = outfile.getInt("img_h");

                            // get and load selected image

                            File fout = new File(img_path);

                            Log.d(DEBUGLABEL,"ow = " + ow + " oh = " + oh);
                            LinearLayout.LayoutParams loParams = (LinearLayout.LayoutParams) show_img.getLayoutParams();

                            //--------------------- set size of picture --------------------

                            int nh = 100;
                            // Keeps the aspect ratio at a fixed height of 100 dp. For example, if
                            // dpToPx(100) gave 300 and the image were 1200x900, then nw =
                            // round(300 / 900 * 1200) = 400 px.
                            int nw = (int) Math.round(((double) mActivity.dpToPx(nh) / oh) * ow);

                            Log.d(DEBUGLABEL, "mActivity.dpToPx(100) = " + mActivity.dpToPx(100));
                            Log.d(DEBUGLABEL, "nw = " + nw);

                            // Only the width is changed here; the height stays as the layout
                            // defines it.
                            loParams.width = nw;

                            show_img.setLayoutParams(loParams);

                            // Kept in a field: Picasso holds its targets weakly.
                            target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    Log.d(DEBUGLABEL, "bitmap = " + bitmap);
                                    // The bitmap is shown as the background of the show_img
                                    // button, stretched to the size computed above.
                                    show_img.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            };

                            Picasso.get()
                                    .load(fout)
                                    .into(target);
                        }
                    }

                }

            }
        };

        // Registered with the activity as context. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(img_receiver, new IntentFilter("report_img_result"));

        page_title.setText(mActivity.getResources().getText(R.string.Report));

        //------------------------------ load pv list and prepare spinner data -------------------------------

        pv_text.add(mActivity.getResources().getString(R.string.Please_select));
        // This placeholder keeps index 0 aligned between pv_text and pv_value.
        pv_value.add("");

        try
        {

            // config_atrpv is keyed by language code. If that key is missing, getJSONArray throws,
            // the catch logs it, and the spinner holds only the placeholder.
            JSONArray jary = mActivity.config_atrpv.getJSONArray(settings.getString("deviceLanguage", "en"));
            if(jary!=null)
            {
                for(int i = 0; i < jary.length(); i++)
                {
                    JSONObject eachPSC = jary.getJSONObject(i);

                    pv_text.add(eachPSC.getString("name"));
                    pv_value.add(eachPSC.getString("id"));
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        //------------------------------- prepare place pv data spinner ----------------------------------

        ArrayAdapter<String> pvAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, pv_text);
        pvAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Returns false so the spinner still handles the touch and opens after the keyboard is
        // hidden.
        pv_choice.setOnTouchListener((v, e) -> {
            resignKeyboard();
            return false;
        });

        pv_choice.setAdapter(pvAdapter);
        pv_choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (is_load) {
                    // Position 0 maps to "", which puts the form back into the not-selected state.
                    sel_pv = pv_value.get(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //------------------------------ get cat value ----------------------------------

        cate_text.add(mActivity.getResources().getString(R.string.Please_select));
        cate_value.add("");

        try
        {
            JSONArray jary = mActivity.config_rcate;
            // Only "th" picks name_th. Any other stored language falls back to name_en.
            String device_lan = settings.getString("deviceLanguage", "en");


            if(jary!=null)
            {
                for(int i = 0; i < jary.length(); i++)
                {
                    JSONObject eachCate = jary.getJSONObject(i);

                    // For example, with deviceLanguage "th" an entry adds its name_th text and its
                    // rcid at the same index.
                    if (device_lan.equals("th")) {
                        cate_text.add(eachCate.getString("name_th"));
                    } else {
                        cate_text.add(eachCate.getString("name_en"));
                    }

                    cate_value.add(eachCate.getString("rcid"));
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        //------------------------------- prepare cate spinner data ----------------------------------

        ArrayAdapter<String> cateAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, cate_text);
        cateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cate_choice.setOnTouchListener((v, event) -> {
            resignKeyboard();
            return false;
        });
        cate_choice.setAdapter(cateAdapter);
        cate_choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (is_load) {
                    // The text, not the rcid, becomes the "rcate" parameter of the report.
                    sel_cate = cate_text.get(i);
                    sel_cate_value = cate_value.get(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        back_but.setOnClickListener(v -> {
            resignKeyboard();
            mActivity.onBackPressed();
        });

        show_img.setOnClickListener(v -> {
            resignKeyboard();
            open_actsheet();
        });

        cancel_but.setOnClickListener(v -> {
            mActivity.onBackPressed();
        });

        submit_but.setOnClickListener(v -> {

            // A category and a pv entry are both required. The image and the free-text fields may
            // be empty.
            if (!sel_cate_value.equals("") && !sel_pv.equals("")) {

                String session_id = mActivity.getSessionID();

                // Request envelope for apiCallAddQ: target url, HTTP method, session id, and the
                // report fields nested under "params".
                JSONObject data = null;
                try {
                    data = new JSONObject("{}");
                    data.put("url", mActivity.api_base_url + "/api/report");
                    data.put("method", "POST");

                    data.put("session_id", session_id);


                    JSONObject params = new JSONObject("{}");
                    params.put("action", "send_report");


                    params.put("rcate", sel_cate);
                    params.put("loc_name", p_name.getText().toString());
                    params.put("loc_address", p_addr.getText().toString());
                    params.put("loc_pvid", sel_pv);
                    params.put("rcontent", p_ainfo.getText().toString());
                    params.put("picture", sel_img);
                    params.put("u_contact", p_contact.getText().toString());
                    params.put("u_phone", p_phone.getText().toString());


                    data.put("params", params);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Handles the reply broadcast for this session. It rebuilds its own action name
                // from request_obj.session_id in the reply, unregisters itself, and drops its
                // entry from the activity's map. Only when "result" is true does it log a
                // Report/Submit event and show a success dialog whose Close button leaves the
                // form.
                BroadcastReceiver ApiReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        Boolean result = false;

                        if (intent != null && intent.hasExtra("result")) {
                            String api_result = intent.getStringExtra("result");

                            // A missing, null or "{}" result skips the whole block, so the
                            // receiver stays registered and stays in the map.
                            if (api_result != null && !api_result.equals("{}")) {
                                try {
                                    JSONObject info = new JSONObject(api_result);

                                    String session_id = info.getJSONObject("request_obj").getString("session_id");
                                    String local_receiver_name = "api_call_" + session_id;

                                    // remove api listener

                                    BroadcastReceiver LocalBroadcastReceiver = mActivity.local_broadcast_list.get(local_receiver_name);

                                    if (LocalBroadcastReceiver != null) {
                                        LocalBroadcastManager.getInstance(context).unregisterReceiver(LocalBroadcastReceiver);
                                    }
                                    mActivity.local_broadcast_list.remove(local_receiver_name);

                                    Log.d(DEBUGLABEL, "info = " + info);

                                    // A missing "result" key counts as failure. No dialog is shown
                                    // on failure.
                                    if (info.has("result")) {
                                        result = info.getBoolean("result");
                                    }

                                    //---------------------- success ------------------------

                                    if (result) {

                                        mActivity.mTracker = mActivity.getDefaultTracker();
                                        mActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("Report").setAction("Submit").build());

                                        new AlertDialog.Builder(mActivity)
                                                .setTitle(mActivity.getResources().getString(R.string.Send_Report_Success))
                                                .setMessage(mActivity.getResources().getString(R.string.Send_Report_Success_Msg))
                                                .setPositiveButton(mActivity.getResources().getString(R.string.Close), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        mActivity.onBackPressed();
                                                    }
                                                }).show();

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                };

                // This name ties the reply broadcast to this session. put replaces any receiver
                // stored earlier under the same name.
                String local_receiver_name = "api_call_" + session_id;

                mActivity.local_broadcast_list.put(local_receiver_name, ApiReceiver);

                // The receiver is read back from the map and registered with its own name as the
                // action filter.
                BroadcastReceiver UpdateReceiver = mActivity.local_broadcast_list.get(local_receiver_name);
                if (UpdateReceiver != null) {
                    LocalBroadcastManager.getInstance(context).registerReceiver(UpdateReceiver, new IntentFilter(local_receiver_name));
                }

                //---------------------- add send report to queue ------------------------
                mActivity.apiCallAddQ(data);

            } else {


                // Shown when either required choice is still on its placeholder. The Close button
                // only dismisses the dialog.
                new AlertDialog.Builder(mActivity)
                        .setTitle(mActivity.getResources().getString(R.string.Send_Report_Error))
                        .setMessage(mActivity.getResources().getString(R.string.Send_Report_Error_Msg))
                        .setPositiveButton(mActivity.getResources().getString(R.string.Close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();

            }

        });

        //Obtain the shared Tracker instance.
        mActivity.mTracker = mActivity.getDefaultTracker();

        // Records a "Report" screen view each time the view is created.
        mActivity.mTracker.setScreenName("Report");

        mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // From here on, spinner selections update the sel_ fields.
        is_load = true;

        return thisfragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreateView, so the image receiver does not outlive the
        // fragment.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(img_receiver);
    }

    /**
     * Hides the soft keyboard using the window token of the focused view, or of the fragment root
     * when nothing has focus. Either view belongs to the same window, so the token closes the
     * keyboard there.
     */
    public void resignKeyboard()
    {

        // hide keyboard

        View focused_view = mActivity.getCurrentFocus();
        if (focused_view == null) {
            focused_view = thisfragment;
        }

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(focused_view.getWindowToken(), 0);
        }

    }

    /**
     * Shows the action sheet by making action_main visible with a transparent background. It then
     * runs two 300 ms animators in parallel: the menu slides up and the background fades in.
     */
    public void open_actsheet()
    {

        // Alpha is reset first so the fade always starts from transparent, even after an
        // interrupted close.
        action_bg.setAlpha(0);
        action_main.setVisibility(View.VISIBLE);

        // 172 dp converted with the system display density. For example, a density of 2.0 gives an
        // offset of 344 px.
        float action_size = 172 * Resources.getSystem().getDisplayMetrics().density;

        ObjectAnimator action_menu_rx = ObjectAnimator.ofFloat(action_menu, "translationY", -action_size);
        action_menu_rx.setDuration(animation_duration);
        action_menu_rx.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator baction_bg = ObjectAnimator.ofFloat(action_bg, "alpha", 1f);
        baction_bg.setDuration(animation_duration);
        baction_bg.setInterpolator(new AccelerateDecelerateInterpolator());

        action_menu_rx.start();
        baction_bg.start();

        is_as_on = true;
    }

    /**
     * Reverses open_actsheet: the menu slides back to translation 0 and the background fades to
     * alpha 0. is_as_on turns false at once, while the container stays visible until the fade
     * ends.
     */
    public void close_actsheet()
    {

        ObjectAnimator action_menu_rx = ObjectAnimator.ofFloat(action_menu, "translationY", 0);
        action_menu_rx.setDuration(animation_duration);
        action_menu_rx.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator baction_bg = ObjectAnimator.ofFloat(action_bg, "alpha", 0f);
        baction_bg.setDuration(animation_duration);
        baction_bg.setInterpolator(new AccelerateDecelerateInterpolator());

        baction_bg.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Hidden only when the fade finishes, so the sheet stays visible while it animates
                // out and then stops taking touches.
                action_main.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        action_menu_rx.start();
        baction_bg.start();

        is_as_on = false;

    }

}
