/*
 * Builds the settings screen: account login and logout, the Thai or English choice, a tutorial
 * overlay, and links to the about and terms pages. onCreateView inflates the layout and binds the
 * widgets. It sets their state from the hosting MainActivity's oldlang and login_email, and its
 * click handlers mostly hand off to that activity. Login is two local-broadcast round trips: a
 * Facebook or Google button registers a receiver keyed "api_call_"+session id in the activity's
 * local_broadcast_list, and its reply leads to login_success, which registers a second receiver
 * for the favorites. A "change_lang" broadcast re-reads the texts until onDestroy unregisters it.
 */
package th.go.sollanex.CulturalMapAR;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsView extends Fragment {

    String DEBUGLABEL = "My App";
    View thisfragment;
    ImageView back_but;
    TextView page_title;
    TextView acc_but;
    TextView lang_but_th;
    TextView lang_but_en;
    MainActivity mActivity;
    public SharedPreferences settings;
    TextView acc_name;
    LinearLayout about_but;
    LinearLayout howto_but;
    ImageView tutor_view;
    LinearLayout tos_but;

    FrameLayout login_view;
    ImageView fb_but;
    ImageView gg_but;
    TextView acc_topic;
    TextView lang_topic;
    TextView about_topic;
    TextView howto_topic;
    TextView tos_topic;

    /**
     * Set true only at the end of onCreateView, after every view and listener is in place.
     */
    Boolean is_load = false;
    /**
     * Captured in onCreateView and reused in onDestroy, so br_lang is unregistered from the same
     * LocalBroadcastManager that registered it.
     */
    private Context context;
    BroadcastReceiver br_lang;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisfragment = inflater.inflate(R.layout.settings_view, container, false);
        context = getContext();
        mActivity = (MainActivity) getActivity();
        if(mActivity != null){
            // Left null when no activity is attached; login_success writes the favorites through
            // it.
            settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);
        }
        back_but = thisfragment.findViewById(R.id.back_but);
        page_title = thisfragment.findViewById(R.id.page_title);
        tutor_view = thisfragment.findViewById(R.id.tutor_view);
        acc_topic = thisfragment.findViewById(R.id.acc_topic);
        lang_topic = thisfragment.findViewById(R.id.lang_topic);
        about_topic = thisfragment.findViewById(R.id.about_topic);
        howto_topic = thisfragment.findViewById(R.id.howto_topic);
        tos_topic = thisfragment.findViewById(R.id.tos_topic);
        acc_name = thisfragment.findViewById(R.id.acc_name);
        acc_but = thisfragment.findViewById(R.id.acc_but);
        lang_but_th = thisfragment.findViewById(R.id.lang_but_th);
        lang_but_en = thisfragment.findViewById(R.id.lang_but_en);
        about_but = thisfragment.findViewById(R.id.about_but);
        howto_but = thisfragment.findViewById(R.id.howto_but);
        tos_but = thisfragment.findViewById(R.id.tos_but);
        login_view = thisfragment.findViewById(R.id.login_view);
        fb_but = thisfragment.findViewById(R.id.fb_but);
        gg_but = thisfragment.findViewById(R.id.gg_but);

        page_title.setText(mActivity.getResources().getText(R.string.Settings));

        // Highlights the button for the activity's current language before any tap.
        setLangBut(mActivity.oldlang);
        updateLogin();

        back_but.setOnClickListener(v -> {
            mActivity.onBackPressed();
        });
        acc_but.setOnClickListener(v -> {
            // An empty email means logged out, so the tap opens the login overlay instead of
            // logging out.
            if(mActivity.login_email.equals("")){
                login_view.setVisibility(View.VISIBLE);
            } else {
                mActivity.logout();
                // login_email is not re-read here; the row is switched straight to the logged-out
                // look, which also clears acc_name.
                setLoginBut(false);
            }
        });
        fb_but.setOnClickListener(v -> {
            final String session_id = mActivity.getSessionID();
            // Fires when the activity broadcasts on the action "api_call_<session id>"; only an
            // intent carrying a session_id extra counts as the login reply.
            BroadcastReceiver br = new BroadcastReceiver() {
                @Override
                public void onReceive( Context c, Intent i ) {
                    if( i.hasExtra("session_id") )
                    {
                        // unregister broadcast
                        String receivername = "api_call_"+session_id;
                        // Looked up by key, so the map entry and the registered receiver are
                        // dropped together; e.g. session id 42 gives the key "api_call_42".
                        BroadcastReceiver r = mActivity.local_broadcast_list.get(receivername);
                        if (r != null) {
                            LocalBroadcastManager.getInstance(c).unregisterReceiver(r);
                        }
                        mActivity.local_broadcast_list.remove(receivername);
                        login_success();
                    }
                }
            };
            String receivername = "api_call_"+session_id;
            // Stored before registering so that this handler and the activity can find it by the
            // same key, which is also the IntentFilter action.
            mActivity.local_broadcast_list.put(receivername,br);
            BroadcastReceiver r = mActivity.local_broadcast_list.get(receivername);
            if (r != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(r, new IntentFilter(receivername));
            }

            // The receiver is registered before login starts, so a reply that comes back at once
            // still finds it.
            mActivity.loginFB(session_id);
            login_view.setVisibility(View.GONE);
        });
        gg_but.setOnClickListener(v -> {
            final String session_id = mActivity.getSessionID();
            // Same round trip as the Facebook button, also ending in login_success, but started
            // with loginGoogle.
            BroadcastReceiver br = new BroadcastReceiver() {
                @Override
                public void onReceive( Context c, Intent i ) {
                    if( i.hasExtra("session_id") )
                    {
                        // unregister broadcast
                        String receivername = "api_call_"+session_id;
                        BroadcastReceiver r = mActivity.local_broadcast_list.get(receivername);
                        if (r != null) {
                            LocalBroadcastManager.getInstance(c).unregisterReceiver(r);
                        }
                        mActivity.local_broadcast_list.remove(receivername);
                        login_success();
                    }
                }
            };
            String receivername = "api_call_"+session_id;
            mActivity.local_broadcast_list.put(receivername,br);
            BroadcastReceiver r = mActivity.local_broadcast_list.get(receivername);
            if (r != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(r, new IntentFilter(receivername));
            }

            mActivity.loginGoogle(session_id);
            login_view.setVisibility(View.GONE);
        });
        // Tapping the overlay itself dismisses it without logging in.
        login_view.setOnClickListener(v -> {
            login_view.setVisibility(View.GONE);
        });
        // Recolors the buttons at once; the labels are refreshed by changeLang when "change_lang"
        // arrives.
        lang_but_th.setOnClickListener(v -> {
            setLangBut("th");
            mActivity.setLang("th");
        });
        lang_but_en.setOnClickListener(v -> {
            setLangBut("en");
            mActivity.setLang("en");
        });
        about_but.setOnClickListener(v -> {
            mActivity.goAbout();
        });
        // The tutorial overlay is opened by howto_but and closed by tapping the image.
        tutor_view.setOnClickListener(v->{
            tutor_view.setVisibility(View.GONE);
        });
        howto_but.setOnClickListener(v -> {
            tutor_view.setVisibility(View.VISIBLE);
        });
        tos_but.setOnClickListener(v -> {
            mActivity.goTOS();
        });

        // Any value other than "th" gets the English tutorial, the same rule that changeLang uses.
        if(mActivity.oldlang.equals("th")){
            tutor_view.setImageResource(R.drawable.tutorial_th);
        } else {
            tutor_view.setImageResource(R.drawable.tutorial_en);
        }

        // Refreshes texts whenever "change_lang" is broadcast, until onDestroy.
        br_lang = new BroadcastReceiver() {
            @Override
            public void onReceive( Context c, Intent i ) {
                changeLang();
            }
        };
        // Refresh texts when the language changes.
        LocalBroadcastManager.getInstance(context).registerReceiver(br_lang, new IntentFilter("change_lang"));

        // Obtain the shared Tracker instance.
        mActivity.mTracker = mActivity.getDefaultTracker();
        // The name is set on the shared tracker before sending, so the screen view is reported as
        // Settings.
        mActivity.mTracker.setScreenName("Settings");
        mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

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
        // Drops the receiver registered in onCreateView so that broadcasts no longer reach a
        // destroyed fragment.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(br_lang);
    }

    /**
     * Only "th" selects Thai, and every other value (e.g. "en") makes English active. The chosen
     * button gets white text on the active background; the other gets colorPrimaryDark on the
     * inactive one.
     */
    public void setLangBut(String lang){
        if(lang.equals("th")) {
            lang_but_th.setTextColor(Color.WHITE);
            lang_but_th.setBackground(mActivity.getResources().getDrawable(R.drawable.but_lang_active));
            lang_but_en.setTextColor(mActivity.getResources().getColor(R.color.colorPrimaryDark));
            lang_but_en.setBackground(mActivity.getResources().getDrawable(R.drawable.but_lang_inactive));
        } else {
            lang_but_en.setTextColor(Color.WHITE);
            lang_but_en.setBackground(mActivity.getResources().getDrawable(R.drawable.but_lang_active));
            lang_but_th.setTextColor(mActivity.getResources().getColor(R.color.colorPrimaryDark));
            lang_but_th.setBackground(mActivity.getResources().getDrawable(R.drawable.but_lang_inactive));
        }
    }
    /**
     * Re-reads each label from the activity's resources and swaps the tutorial image by oldlang.
     */
    public void changeLang(){
        page_title.setText(mActivity.getResources().getText(R.string.Settings));
        acc_topic.setText(mActivity.getResources().getText(R.string.Account));
        lang_topic.setText(mActivity.getResources().getText(R.string.Language));
        howto_topic.setText(mActivity.getResources().getText(R.string.how_to_use));
        about_topic.setText(mActivity.getResources().getText(R.string.About));
        tos_topic.setText(mActivity.getResources().getText(R.string.Term_Condition));
        if(mActivity.oldlang.equals("th")){
            tutor_view.setImageResource(R.drawable.tutorial_th);
        } else {
            tutor_view.setImageResource(R.drawable.tutorial_en);
        }

    }
    /**
     * true shows Log out; false shows Log in and also clears the account name.
     */
    public void setLoginBut(Boolean login){
        if(login){
            acc_but.setText(mActivity.getResources().getText(R.string.Log_out));
            acc_but.setBackground(mActivity.getResources().getDrawable(R.drawable.but_logout));
        } else {
            acc_name.setText("");
            acc_but.setText(mActivity.getResources().getText(R.string.Log_in));
            acc_but.setBackground(mActivity.getResources().getDrawable(R.drawable.but_login));
        }
    }
    /**
     * A null or empty email counts as logged out; otherwise the email is shown as the account
     * name.
     */
    public void updateLogin(){
        if(mActivity.login_email == null || mActivity.login_email.equals("")){
            acc_name.setText("");
            setLoginBut(false);
        } else {
            acc_name.setText(mActivity.login_email);
            setLoginBut(true);
        }
    }

    /**
     * Runs after a login reply. It refreshes the account row, then asks the activity to load
     * favorites for the id from getSessionID, with the reply on "api_call_"+that id.
     */
    public void login_success(){
        updateLogin();
        final String session_id = mActivity.getSessionID();
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive( Context c, Intent i ) {
                Boolean success = false;
                // A missing, null or "{}" result is ignored; after a "{}" the activity drops
                // this receiver.
                if (i != null && i.hasExtra("result")) {
                    String response = i.getStringExtra("result");
                    if(response != null && !response.equals("{}")){
                        try {
                            JSONObject response_obj = new JSONObject(response);
                            JSONObject request_obj = response_obj.getJSONObject("request_obj");
                            String session = request_obj.getString("session_id");
                            // The key comes from the session_id echoed in the reply's request_obj;
                            // e.g. {"request_obj":{"session_id":"42"}} gives "api_call_42".
                            String receivername = "api_call_"+session;
                            BroadcastReceiver r = mActivity.local_broadcast_list.get(receivername);
                            if (r != null) {
                                LocalBroadcastManager.getInstance(c).unregisterReceiver(r);
                            }
                            mActivity.local_broadcast_list.remove(receivername);
                            // getBoolean throws if result is missing; the catch below then only
                            // logs it, and favlist stays unchanged.
                            success = response_obj.getBoolean("result");
                            if(success && response_obj.has("favorites")){
                                mActivity.favlist = response_obj.getJSONArray("favorites");
                                SharedPreferences.Editor editor = settings.edit();
                                // The whole reply, not just the array, is saved under "favorite"
                                // in the "Uset" preferences.
                                editor.putString("favorite", response_obj.toString());
                                editor.apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        String receivername = "api_call_"+session_id;
        // Stored and registered before loadFavorite is called, in the same order as the login
        // buttons.
        mActivity.local_broadcast_list.put(receivername,br);
        BroadcastReceiver r = mActivity.local_broadcast_list.get(receivername);
        if (r != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(r, new IntentFilter(receivername));
        }
        mActivity.loadFavorite(session_id);
    }
}
