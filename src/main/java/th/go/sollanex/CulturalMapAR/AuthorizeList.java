/*
 * Shows a paged, filterable list of places fetched from the app's /api/location endpoint with
 * action list_authorize, plus a photo for each row. onCreateView builds the search box, the pv and
 * category spinners, and the page spinner and arrows. onResume runs the first loadAuthorizeList,
 * and every later search, filter change or page move calls it again. Each request is handed to the
 * activity's apiCallAddQ, and its answer arrives as a local broadcast named "api_call_" plus the
 * request's session id, caught by a receiver kept in the activity's local_broadcast_list. The list
 * receiver rebuilds the paging state and a new atrAdapter, and each bound row then asks the Places
 * details service for a photo reference and loads that photo with Picasso.
 */
package th.go.sollanex.CulturalMapAR;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeList extends Fragment {

    String DEBUGLABEL = "My App";
    /**
     * Stays false until the first loadAuthorizeList runs. While it is false the pv and category
     * listeners ignore selections, so the selection events fired when their adapters are set start
     * no loads. onResume also uses it so that it loads only once.
     */
    Boolean is_load = false;

    View thisfragment;
    private Context context;
    public SharedPreferences settings;
    MainActivity mActivity;

    ImageView back_but;
    TextView page_title;
    EditText opt_search_text;
    ImageView opt_search_but;
    LinearLayout mview;
    Spinner pv_choice;
    Spinner cate_choice;
    ProgressBar loader;

    RecyclerView tblAtrList;
    public RecyclerView.Adapter mAdapter;
    public RecyclerView.LayoutManager mLayoutManager;

    ImageView pagebackbut;
    Spinner pagenobut;
    ImageView pagenextbut;
    AdapterView.OnItemSelectedListener page_listener;

    /**
     * Replaced by each successful response. The adapter created in onCreateView keeps the original
     * empty array, which is why the receiver builds a new adapter.
     */
    JSONArray atrlist = new JSONArray();

    /**
     * pv_value and pv_text are parallel lists: spinner index i sends pv_value[i]. Index 0 is the
     * "all" entry, with value "0".
     */
    ArrayList<String> pv_value = new ArrayList<>();
    ArrayList<String> pv_text = new ArrayList<>();

    ArrayList<String> cate_value = new ArrayList<>();
    ArrayList<String> cate_text = new ArrayList<>();

    /**
     * One placeholder page so the page spinner has an entry before the first response. The
     * receiver clears and refills both lists in place.
     */
    ArrayList<String> pagelist_text = new ArrayList<String>() {{add("1 / 1");}};
    ArrayList<String> pagelist_value = new ArrayList<String>() {{add("1");}};

    /**
     * current_page and total_page come from the last response; go_page is the 1-based page the
     * next load asks for.
     */
    int current_page=1;
    int go_page=1;
    int total_page=1;

    String go_pv="0";
    String go_cate="0";

    /**
     * The search text and filters sent with the last request. They decide whether a spinner change
     * needs a reload and whether the next request resets to page 1.
     */
    String last_se="";
    String last_pv="0";
    String last_cate="0";

    HashMap<String,Bitmap> bitmap_arr = new HashMap<>();

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        thisfragment = inflater.inflate(R.layout.authorize_list,container, false);
        context = getContext();

        mActivity = (MainActivity) getActivity();

        if (mActivity != null) {
            settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);
        }

        back_but = thisfragment.findViewById(R.id.back_but);
        page_title = thisfragment.findViewById(R.id.page_title);

        mview = thisfragment.findViewById(R.id.mview);
        opt_search_text = thisfragment.findViewById(R.id.opt_search_text);
        opt_search_but = thisfragment.findViewById(R.id.opt_search_but);

        pv_choice = thisfragment.findViewById(R.id.pv_choice);
        cate_choice = thisfragment.findViewById(R.id.cate_choice);

        tblAtrList = thisfragment.findViewById(R.id.tblAtrList);

        loader = thisfragment.findViewById(R.id.loader);

        pagebackbut = thisfragment.findViewById(R.id.pagebackbut);
        pagenobut = thisfragment.findViewById(R.id.pagenobut);
        pagenextbut = thisfragment.findViewById(R.id.pagenextbut);

        // Losing focus, for example when mview is tapped or a spinner is touched, hides the
        // keyboard.
        opt_search_text.setOnFocusChangeListener((v,focus) -> {
            Log.d(DEBUGLABEL,"focus = "+focus);
            if(!focus) {
                resignKeyboard();
            }

        });

        mview.setOnClickListener((v) -> {
            opt_search_text.clearFocus();
        });

        page_title.setText(mActivity.getResources().getText(R.string.Authorized_Places));

        tblAtrList.setHasFixedSize(true);
        tblAtrList.setItemViewCacheSize(20);
        tblAtrList.setDrawingCacheEnabled(true);
        tblAtrList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        mLayoutManager = new LinearLayoutManager(context);
        tblAtrList.setLayoutManager(mLayoutManager);

        mAdapter = new atrAdapter(atrlist);
        tblAtrList.setAdapter(mAdapter);

        // The "all" entry goes first, with value "0", ahead of the entries taken from
        // config_atrpv.
        pv_text.add(mActivity.getResources().getString(R.string.All_PV));
        pv_value.add("0");

        try {
            Log.d(DEBUGLABEL, "config_atrpv = "+mActivity.config_atrpv);
            // The per-language array is chosen by the stored deviceLanguage, or "en" when none is
            // stored. If config_atrpv has no array for that key, getJSONArray throws, the catch
            // logs it, and the spinner offers only the "all" entry.
            JSONArray pv_list = mActivity.config_atrpv.getJSONArray(settings.getString("deviceLanguage","en"));
            Log.d(DEBUGLABEL, "pv_list = "+pv_list);
            if(pv_list != null) {
                for (int i = 0; i < pv_list.length(); i++) {
                    JSONObject p = pv_list.getJSONObject(i);
                    pv_text.add(p.getString("name"));
                    pv_value.add(p.getString("id"));
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> pvAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, pv_text);
        pvAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Touching the spinner clears the search box focus, which hides the keyboard through the
        // focus listener. Returning false lets the spinner still open.
        pv_choice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                opt_search_text.clearFocus();
                return false;
            }
        });

        pv_choice.setAdapter(pvAdapter);
        pv_choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int idx, long id) {

                if(is_load) {
                    // Example: choosing index 2 sets go_pv to pv_value.get(2). If that equals the
                    // value sent by the last request, no reload starts.
                    go_pv = pv_value.get(idx);
                    resignKeyboard();

                    if(!go_pv.equals(last_pv)) {
                        loadAuthorizeList();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        cate_text.add(mActivity.getResources().getString(R.string.All_Cate));
        cate_text.add(mActivity.getResources().getString(R.string.Thai_Temples));
        cate_text.add(mActivity.getResources().getString(R.string.Monuments));
        cate_text.add(mActivity.getResources().getString(R.string.Museums));
        cate_text.add(mActivity.getResources().getString(R.string.Markets));

        // Values match cate_text by position, so index 2 (Monuments) sends "3" and index 3
        // (Museums) sends "2". Both lists must keep the same order.
        cate_value.add("0");
        cate_value.add("1");
        cate_value.add("3");
        cate_value.add("2");
        cate_value.add("4");

        ArrayAdapter<String> cateAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, cate_text);
        cateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        cate_choice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                opt_search_text.clearFocus();
                return false;
            }
        });

        cate_choice.setAdapter(cateAdapter);
        cate_choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int idx, long id) {

                if(is_load) {
                    go_cate = cate_value.get(idx);
                    resignKeyboard();
                    if(!go_cate.equals(last_cate)) {
                        loadAuthorizeList();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The drop-down shows only the page number, the closed spinner shows "page / total"
        ArrayAdapter<String> pagelistAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, pagelist_text) {
            @Override
            public View getDropDownView(int position, View cnvtView, @NonNull ViewGroup prnt) {
                View v = super.getDropDownView(position, cnvtView, prnt);
                TextView t = v.findViewById(android.R.id.text1);
                t.setText(pagelist_value.get(position));
                return v;
            }
        };

        pagenobut.setAdapter(pagelistAdapter);

        page_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int idx, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                // Spinner positions are 0-based and pages 1-based. When the receiver calls
                // setSelection for the current page, go_page already equals current_page, so no
                // second load starts.
                go_page = idx+1;
                if(go_page != current_page) {
                    loadAuthorizeList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        pagenobut.setOnItemSelectedListener(page_listener);

        back_but.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                resignKeyboard();
                mActivity.onBackPressed();
            }
        });

        opt_search_but.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                resignKeyboard();
                loadAuthorizeList();
            }
        });

        pagebackbut.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Does nothing on the first page; the next arrow likewise does nothing on the last
                // page. total_page is always at least 1 after a response.
                if(current_page>1) {
                    go_page = current_page-1;
                    resignKeyboard();
                    loadAuthorizeList();
                }
            }
        });

        pagenextbut.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(current_page < total_page) {
                    go_page = current_page+1;
                    resignKeyboard();
                    loadAuthorizeList();
                }
            }
        });

        // ---- Google Analytics Tracking for This Page --------------------------
        mActivity.mTracker = mActivity.getDefaultTracker();
        mActivity.mTracker.setScreenName("Authorize List");
        mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        return thisfragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!is_load) {
            loadAuthorizeList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard using the window token of the focused view, or of the fragment's
     * root view when nothing has focus. Does nothing if the input method service is unavailable.
     */
    public void resignKeyboard() {
        View view = mActivity.getCurrentFocus();
        if (view == null) {
            view = thisfragment;
        }
        InputMethodManager imm=(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Starts one list request: it shows the loader, hides the list, sends the search text, filters
     * and page, and registers a receiver for the answer. is_load becomes true here, before any
     * answer arrives.
     */
    public void loadAuthorizeList() {

        loader.setVisibility(View.VISIBLE);
        tblAtrList.setVisibility(View.INVISIBLE);

        // A local copy, so a filter change can send page 1 without touching go_page.
        int ngo_page = go_page;

        // A changed search text or filter starts again from the first page
        String v  = opt_search_text.getText().toString();
        if((!v.equals(last_se)) || (!last_pv.equals(go_pv)) || (!last_cate.equals(go_cate))) {
            // Example: on page 3, typing a new search text sends page 1. The response then sets
            // current_page and go_page to 1.
            ngo_page=1;
        }

        // ---- Google Analytics Event for This Page --------------------------
        mActivity.mTracker = mActivity.getDefaultTracker();
        mActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Search")
                .setAction("Authorize Place")
                .setLabel(v)
                .build());

        // The session id names the broadcast the answer arrives on; the receiver below is
        // registered under "api_call_" plus this id.
        String session_id = mActivity.getSessionID();

        JSONObject request_info = null;
        try {
            request_info = new JSONObject("{}");
            request_info.put("url",mActivity.api_base_url+"/api/location");
            request_info.put("method","POST");
            request_info.put("session_id",session_id);

            JSONObject params = new JSONObject("{}");
            params.put("action","list_authorize");
            params.put("se",v);
            params.put("pv",go_pv);
            params.put("cate",go_cate);
            params.put("page",ngo_page);
            params.put("lang",settings.getString("deviceLanguage","en"));
            request_info.put("params",params);

            // Recorded as soon as the request is built, before any answer, so these are the
            // filters the next comparisons use even if the request fails.
            last_se = v;
            last_pv = go_pv;
            last_cate = go_cate;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {

            Boolean ret = false;
            @Override
            public void onReceive(Context context, Intent intent) {

                // The loader is hidden on any delivery, even one with no usable result. The list
                // stays hidden (from the start of this method) unless a successful result with
                // rows arrives.
                loader.setVisibility(View.GONE);
                if(intent != null) {
                    if (intent.hasExtra("result")) {
                        String rt = intent.getStringExtra("result");
                        // A missing result or the literal "{}" ends handling here, with no state
                        // changed.
                        if (rt != null && !rt.equals("{}")) {
                            try {
                                JSONObject ret_data = new JSONObject(rt);

                                // The receiver finds itself again through the session id echoed
                                // back in request_obj. It unregisters itself and is removed from
                                // local_broadcast_list, so each answer is handled once.
                                String sess_id = ret_data.getJSONObject("request_obj").getString("session_id");

                                String bc_name = "api_call_" + sess_id;
                                BroadcastReceiver receiver = mActivity.local_broadcast_list.get(bc_name);
                                if (receiver != null) {
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                                }
                                mActivity.local_broadcast_list.remove(bc_name);

                                Log.d(DEBUGLABEL, "info = " + ret_data);
                                // Only a boolean "result" of true together with a "results" array
                                // updates the list; otherwise the list and paging state stay as
                                // they were.
                                ret = false;
                                if(ret_data.has("result")) {
                                    ret = ret_data.getBoolean("result");
                                }
                                if(ret) {
                                    if(ret_data.has("results")) {
                                        atrlist = ret_data.getJSONArray("results");
                                        bitmap_arr.clear();

                                        if (atrlist.length() > 0) {
                                            tblAtrList.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            tblAtrList.setVisibility(View.INVISIBLE);
                                        }

                                        current_page = ret_data.getInt("page");
                                        Log.d(DEBUGLABEL, "current_page = "+current_page);

                                        total_page = ret_data.getInt("allpage");
                                        // An allpage of 0 (no matches) is treated as one page, so
                                        // the page spinner and arrows still have a valid range.
                                        if(total_page==0) {
                                            total_page=1;
                                        }
                                        Log.d(DEBUGLABEL, "total_page = "+total_page);

                                        // Synced before setSelection below so that page_listener
                                        // sees go_page equal to current_page and does not reload.
                                        go_page= current_page;
                                        int curidx = 0;

                                        pagelist_value.clear();
                                        pagelist_text.clear();
                                        // Example: page 2 of 3 gives values "1","2","3", texts "1
                                        // / 3","2 / 3","3 / 3", and curidx 1.
                                        for(int i=1;i<=total_page;i++) {
                                            pagelist_value.add(""+i);
                                            pagelist_text.add(i+" / "+total_page);
                                            if(current_page == i) {
                                                Log.d(DEBUGLABEL, "curidx = "+curidx);
                                                curidx = i-1;
                                            }
                                        }

                                        // The ArrayAdapter was built over pagelist_text, which was
                                        // just refilled in place. Setting it again makes the
                                        // spinner read the new entries before curidx is selected.
                                        pagenobut.setAdapter(pagenobut.getAdapter());
                                        pagenobut.setSelection(curidx);

                                        // The arrows are dimmed at the ends, and with a single
                                        // page both are dimmed. Their click handlers check the
                                        // bounds on their own.
                                        if(current_page == 1) {
                                            pagebackbut.setAlpha(0.5f);
                                        }
                                        else {
                                            pagebackbut.setAlpha(1f);
                                        }

                                        if(current_page == total_page) {
                                            pagenextbut.setAlpha(0.5f);
                                        }
                                        else {
                                            pagenextbut.setAlpha(1f);
                                        }

                                        // A fresh adapter over the new array; binding and the
                                        // count both read its mDataset.
                                        atrAdapter adapter = new atrAdapter(atrlist);
                                        tblAtrList.setAdapter(adapter);

                                        // ---- Google Analytics Event for This Page --------------------------
                                        mActivity.mTracker = mActivity.getDefaultTracker();
                                        mActivity.mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("View")
                                                .setAction("Authorize Place")
                                                .build());
                                    }
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        };

        // Stored under the same name the receiver later looks up for unregistering. The object
        // read back from the map is the one registered.
        String bc_name = "api_call_" + session_id;
        mActivity.local_broadcast_list.put(bc_name,receiver);

        BroadcastReceiver bc = mActivity.local_broadcast_list.get(bc_name);
        if(bc != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(bc,new IntentFilter(bc_name));
        }

        // Queued only after registration, so the receiver is already listening when the answer for
        // this session id is broadcast.
        mActivity.apiCallAddQ(request_info);
        is_load = true;
    }

    /**
     * Binds each JSON object in mDataset to one place_cell row; all rows share a single view type.
     */
    public class atrAdapter extends RecyclerView.Adapter<atrAdapter.MyViewHolder> {
        JSONArray mDataset;

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout mView;
            MyViewHolder(LinearLayout v) {
                super(v);
                mView = v;
            }
        }

        /**
         * Keeps the given array itself, so a later reassignment of atrlist does not reach this
         * adapter.
         */
        atrAdapter(JSONArray myDataset) {
            this.mDataset = myDataset;
        }

        @Override
        @NonNull
        public atrAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // create a new view
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.place_cell, parent, false);

            MyViewHolder vh = new MyViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

            try {
                // A row missing "name" or "place_id" throws here; the catch logs it and the row
                // keeps whatever it showed before.
                JSONObject atr = mDataset.getJSONObject(position);
                final String mtitle = atr.getString("name");
                final String mplaceid = atr.getString("place_id");

                LinearLayout p_box = holder.mView.findViewById(R.id.p_box);
                TextView p_name = holder.mView.findViewById(R.id.p_name);
                ImageView p_img = holder.mView.findViewById(R.id.p_img);
                // Clears any photo left from the cell's previous place before the new photo
                // arrives.
                p_img.setImageResource(android.R.color.transparent);
                // The tag records which place the cell now shows; getPhotos compares it with its
                // own placeid when the answer arrives.
                p_img.setTag(mplaceid);
                getPhotos(mplaceid,p_img);

                p_name.setText(mtitle);

                p_box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resignKeyboard();
                        // Tapping a row hides the keyboard and opens that place's detail page with
                        // its id and name.
                        mActivity.goPlaceDetail(mplaceid, mtitle);
                    }
                });
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mDataset.length();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Loads the place photo for photo_ref, asking for at most cell_width pixels in each direction,
     * then center-crops it into a cell_width square in img_v.
     */
    private void getPhotosLoad(final String photo_ref, ImageView img_v) {

        // The cell size is 120 dp converted to pixels by the activity.
        final int cell_width = mActivity.dpToPx(120);

        String photo_url = "https://maps.googleapis.com/maps/api/place/photo?photoreference="+photo_ref+"&sensor=false&maxheight="+cell_width+"&maxwidth="+cell_width+"&key="+mActivity.googleMapKey;
        Picasso.get().load(photo_url).centerCrop().resize(cell_width,cell_width).into(img_v);
    }

    // Looks up the place's first photo reference, then loads the photo into img_v
    private void getPhotos(final String placeid, ImageView img_v) {

        // Each photo lookup gets its own session id and so its own receiver, following the same
        // register, queue and unregister pattern as loadAuthorizeList.
        String session_id = mActivity.getSessionID();

        JSONObject request_info = null;
        try {
            request_info = new JSONObject("{}");
            // A Place Details GET limited to the photo field; params stays empty.
            request_info.put("url","https://maps.googleapis.com/maps/api/place/details/json?placeid="+placeid+"&fields=photo&key="+mActivity.googleMapKey);
            request_info.put("method","GET");
            request_info.put("session_id",session_id);

            JSONObject params = new JSONObject("{}");
            request_info.put("params",params);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent != null) {
                    if (intent.hasExtra("result")) {
                        String rt = intent.getStringExtra("result");
                        if (rt != null && !rt.equals("{}")) {
                            try {
                                JSONObject ret_data = new JSONObject(rt);

                                String sess_id = ret_data.getJSONObject("request_obj").getString("session_id");

                                String bc_name = "api_call_" + sess_id;
                                BroadcastReceiver receiver = mActivity.local_broadcast_list.get(bc_name);
                                if (receiver != null) {
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                                }
                                mActivity.local_broadcast_list.remove(bc_name);

                                Log.d(DEBUGLABEL, "info = " + ret_data);
                                // Walks result.photos[0].photo_reference. If any step is missing,
                                // nothing is loaded and the cell stays transparent.
                                if(ret_data.has("result")) {
                                    JSONObject res = ret_data.getJSONObject("result");
                                    if(res.has("photos")) {
                                        JSONArray photos = res.getJSONArray("photos");
                                        if(photos.length() > 0) {
                                            JSONObject photo = photos.getJSONObject(0);
                                            if(photo.has("photo_reference")) {
                                                String p_ref = photo.getString("photo_reference");
                                                // A cell rebound to another place since the
                                                // request keeps that place's photo.
                                                if(p_ref != null && placeid.equals(img_v.getTag())) {
                                                    getPhotosLoad(p_ref,img_v);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        };

        // Registered under the name the receiver uses to remove itself once its answer is handled.
        String bc_name = "api_call_" + session_id;
        mActivity.local_broadcast_list.put(bc_name,receiver);

        BroadcastReceiver bc = mActivity.local_broadcast_list.get(bc_name);
        if(bc != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(bc,new IntentFilter(bc_name));
        }

        // Queued after registration so the answer for this lookup finds its receiver listening.
        mActivity.apiCallAddQ(request_info);

    }
}
