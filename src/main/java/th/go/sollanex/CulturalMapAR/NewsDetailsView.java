/*
 * Shows one news article, whose id comes from the "nid" fragment argument, as a list of mixed
 * rows. onCreateView sets up the list with an empty adapter, logs a screen view, passes nid to the
 * activity's doReadNews and calls loadNewsDet. loadNewsDet posts a get_news_details request
 * through the activity's queue and waits on a local broadcast receiver keyed by "api_call_" plus a
 * session id. The reply is flattened into pdlist, one JSON object per row with a view_type of 0 to
 * 3 (header, text, picture or place), and a new ndAdapter is installed to draw those rows.
 */
package th.go.sollanex.CulturalMapAR;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailsView extends Fragment {

    String DEBUGLABEL = "My App";
    private Context context;
    MainActivity mActivity;
    View thisfragment;
    public SharedPreferences settings;
    Boolean is_load = false;

    ImageView back_but;
    TextView page_title;
    RecyclerView pContent_list;
    /**
     * Rows built from the reply. Each object carries view_type plus that type's fields, and the
     * whole array is replaced on each reply.
     */
    JSONArray pdlist = new JSONArray();

    ProgressBar loader;
    /**
     * 0 means no article. In that case loadNewsDet sends nothing and the list stays empty.
     */
    int nid = 0;

    public RecyclerView.Adapter mAdapter;
    public RecyclerView.LayoutManager mLayoutManager;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        thisfragment = inflater.inflate(R.layout.news_detail_view, container, false);
        context = this.getContext();
        mActivity = (MainActivity) getActivity();
        if(mActivity != null) {
            settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);
        }

        // nid is read only when arguments exist and contain the key; otherwise it stays 0.
        if(getArguments() != null){
            if(getArguments().containsKey("nid")) {
                nid = getArguments().getInt("nid");
            }
        }

        back_but = thisfragment.findViewById(R.id.back_but);
        page_title = thisfragment.findViewById(R.id.page_title);
        page_title.setText(mActivity.getResources().getText(R.string.News));

        pContent_list = thisfragment.findViewById(R.id.pContent_list);
        loader = thisfragment.findViewById(R.id.loader);

        pContent_list.setHasFixedSize(true);
        // Keeps up to 6 off-screen rows bound, so scrolling back over images doesn't reload them.
        pContent_list.setItemViewCacheSize(6);
        pContent_list.setDrawingCacheEnabled(true);
        pContent_list.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        mLayoutManager = new LinearLayoutManager(context);
        pContent_list.setLayoutManager(mLayoutManager);

        // Starts with the empty pdlist; the reply handler later installs a new adapter over the
        // rebuilt array.
        mAdapter = new ndAdapter(pdlist);
        pContent_list.setAdapter(mAdapter);

        page_title.setText(mActivity.getResources().getText(R.string.News));

        back_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onBackPressed();
            }
        });

        // -- Start GA -- //
        mActivity.mTracker = mActivity.getDefaultTracker();
        // Records one "News Details" screen view on the activity's shared tracker each time the
        // view is created.
        mActivity.mTracker.setScreenName("News Details");
        mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        /// -- End GA -- //

        mActivity.doReadNews(nid);

        // Runs whatever nid is; loadNewsDet itself skips the request when nid is 0.
        loadNewsDet();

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
    }

    /**
     * Shows the spinner and hides the list, builds the POST request, registers the reply receiver
     * and then queues the request. The language comes from the "deviceLanguage" preference, with
     * "en" when it is unset.
     */
    public void loadNewsDet(){

        if(nid != 0) {

            loader.setVisibility(View.VISIBLE);
            pContent_list.setVisibility(View.INVISIBLE);

            String session_id = mActivity.getSessionID();
            JSONObject jsonObj = null;
            JSONObject params = null;

            try {
                jsonObj = new JSONObject("{}");

                // Request shape for the activity's queue: url, method, session_id, and params
                // holding action, nid and lang.
                String api_url = mActivity.api_base_url + "/api/news";
                jsonObj.put("url", api_url);
                jsonObj.put("method", "POST");
                jsonObj.put("session_id", session_id);

                params = new JSONObject("{}");
                params.put("action", "get_news_details");
                params.put("nid", nid);
                params.put("lang", settings.getString("deviceLanguage", "en"));

                jsonObj.put("params", params);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            BroadcastReceiver apiReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context arg0, Intent intent) {

                    Boolean is_result = false;
                    // The spinner is hidden on any reply, even an empty or failed one. The list
                    // becomes visible again only when an article item is parsed, so a failed reply
                    // leaves a blank area.
                    loader.setVisibility(View.GONE);

                    if (intent != null && intent.hasExtra("result")) {

                        String jsonString = intent.getStringExtra("result");
                        // A missing result or a bare "{}" is ignored; after a "{}" the activity
                        // drops the receiver.
                        if (jsonString != null && !jsonString.equals("{}")) {

                            try {

                                JSONObject jsonObj = new JSONObject(jsonString);

                                // Rebuilds the key from the echoed request_obj session id, then
                                // unregisters and removes the receiver stored for this request.
                                String k = "api_call_" + jsonObj.getJSONObject("request_obj").getString("session_id");
                                BroadcastReceiver evrcvobj = mActivity.local_broadcast_list.get(k);
                                if (evrcvobj != null) {
                                    LocalBroadcastManager.getInstance(arg0).unregisterReceiver(evrcvobj);
                                }
                                mActivity.local_broadcast_list.remove(k);

                                Log.d(DEBUGLABEL, "info = " + jsonObj);

                                is_result = false;
                                if(jsonObj.has("result")) {
                                    // "result" is read as a boolean. If it is missing or false,
                                    // nothing is drawn.
                                    is_result = jsonObj.getBoolean("result");
                                }

                                if(is_result) {

                                    JSONObject jobj = new JSONObject();

                                    if(jsonObj.has("item")) {

                                        jobj = jsonObj.getJSONObject("item");

                                        String topic = jobj.getString("topic");
                                        String cdate = jobj.getString("create_date");
                                        String mdate = "";
                                        // The date row text is the localized Date label followed
                                        // by create_date as reformatted by the activity. An empty
                                        // create_date leaves the row text blank.
                                        if (cdate != null && !cdate.equals("")) {
                                            mdate = mActivity.getResources().getText(R.string.Date) + mActivity.getLocaleDateTimeString(mActivity.dateFromString(cdate));
                                        }

                                        mActivity.mTracker = mActivity.getDefaultTracker();
                                        // Sends a "View / News Page" event with the article topic
                                        // as label and nid as value, once per successful load.
                                        mActivity.mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("View")
                                                .setAction("News Page")
                                                .setLabel(topic)
                                                .setValue(nid)
                                                .build());

                                        // A new array rather than a cleared one. The old adapter
                                        // still holds the previous array, which is why a new
                                        // adapter is built below.
                                        pdlist = new JSONArray();

                                        try {

                                            JSONObject htmstr_obj = new JSONObject();
                                            // The header row, view_type 0, is always first.
                                            htmstr_obj.put("view_type", 0);
                                            htmstr_obj.put("topic", topic);
                                            htmstr_obj.put("date", mdate);
                                            pdlist.put(htmstr_obj);

                                            JSONArray content = jobj.getJSONArray("content");

                                            // Each content entry becomes one row, in order, and
                                            // entries of any other type are skipped. For example,
                                            // content [text, pic, place] gives rows with view_type
                                            // 0, 1, 2, 3.
                                            for (int i = 0; i < content.length(); i++) {

                                                JSONObject ctobj = content.getJSONObject(i);

                                                String type = ctobj.getString("type");
                                                if (type.equals("text")) {

                                                    String text = ctobj.getString("text");
                                                    htmstr_obj = new JSONObject();
                                                    htmstr_obj.put("view_type", 1);
                                                    htmstr_obj.put("text", text);
                                                    pdlist.put(htmstr_obj);

                                                } else if (type.equals("pic")) {

                                                    String img_path = ctobj.getString("img_path");
                                                    // Source pixel size, kept only to scale the image to
                                                    // the screen width while keeping its aspect ratio at
                                                    // bind time.
                                                    int img_w = ctobj.getInt("img_w");
                                                    int img_h = ctobj.getInt("img_h");
                                                    htmstr_obj = new JSONObject();
                                                    htmstr_obj.put("view_type", 2);
                                                    htmstr_obj.put("img_path", img_path);
                                                    htmstr_obj.put("img_w", img_w);
                                                    htmstr_obj.put("img_h", img_h);
                                                    pdlist.put(htmstr_obj);

                                                } else if (type.equals("place")) {

                                                    String place_name = ctobj.getString("name");
                                                    String place_id = ctobj.getString("place_id");

                                                    // A place entry needs a "pic" object with
                                                    // photo_reference, width and height; if any is
                                                    // missing, the catch below stops the loop.
                                                    JSONObject pic_obj = ctobj.getJSONObject("pic");
                                                    String photo_ref = pic_obj.getString("photo_reference");
                                                    int img_w = pic_obj.getInt("width");
                                                    int img_h = pic_obj.getInt("height");

                                                    htmstr_obj = new JSONObject();
                                                    htmstr_obj.put("view_type", 3);
                                                    htmstr_obj.put("text", place_name);
                                                    htmstr_obj.put("place_id", place_id);
                                                    htmstr_obj.put("photo_ref", photo_ref);
                                                    htmstr_obj.put("img_w", img_w);
                                                    htmstr_obj.put("img_h", img_h);
                                                    pdlist.put(htmstr_obj);

                                                }

                                            }

                                        } catch (Exception e) {
                                            // A malformed entry stops the loop, but the rows built
                                            // before it are still shown below.
                                            e.printStackTrace();
                                        }

                                        loader.setVisibility(View.GONE);
                                        pContent_list.setVisibility(View.VISIBLE);
                                        // Installs a new adapter over the rebuilt pdlist so that
                                        // both the item count and the rows come from the new
                                        // array.
                                        ndAdapter _mAdapter = new ndAdapter(pdlist);
                                        pContent_list.setAdapter(_mAdapter);

                                    }

                                }

                            } catch (Exception e) {
                                // A failure here, for example a missing topic or request_obj,
                                // leaves the list hidden.
                                e.printStackTrace();
                            }

                        }

                    }
                }
            };

            // Registered before apiCallAddQ so that a reply broadcast on this key can't go out
            // before anything is listening.
            String key = "api_call_" + session_id;
            mActivity.local_broadcast_list.put(key, apiReceiver);
            BroadcastReceiver evrcvobj = mActivity.local_broadcast_list.get(key);
            if (evrcvobj != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(evrcvobj, new IntentFilter(key));
            }
            mActivity.apiCallAddQ(jsonObj);

            is_load = true;
        }

    }

    /**
     * Draws pdlist rows with one of four layouts, chosen by each row's view_type.
     */
    public class ndAdapter extends RecyclerView.Adapter<ndAdapter.MyViewHolder> {
        JSONArray mDataset;

        class MyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout mView;

            MyViewHolder(LinearLayout v) {
                super(v);
                mView = v;
            }
        }

        @Override
        public int getItemViewType(int position) {

            // Defaults to 0, the header layout, when the row has no view_type or can't be read.
            int viewType = 0;
            JSONObject jobj;

            try{
                jobj = mDataset.getJSONObject(position);
                if(jobj.has("view_type")){
                    viewType = jobj.getInt("view_type");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return viewType;
        }

        ndAdapter(JSONArray myDataset) {
            mDataset = myDataset;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LinearLayout v = null;

            // Types 0 to 3 map to nw_cell0 to nw_cell3, matching the values that loadNewsDet
            // writes.
            if(viewType == 0) {
                v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.nw_cell0, parent, false);
            }else if(viewType == 1){
                v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.nw_cell1, parent, false);

            }else if(viewType == 2){
                v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.nw_cell2, parent, false);
            }else if(viewType == 3){
                v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.nw_cell3, parent, false);
            }

            MyViewHolder vh = new MyViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            JSONObject jobj;

            // Recomputes the type the same way as getItemViewType so that the views looked up
            // below exist in the inflated layout.
            int viewType = 0;
            try{
                jobj = mDataset.getJSONObject(position);
                if(jobj.has("view_type")){
                    viewType = jobj.getInt("view_type");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if(viewType == 0) {

                TextView news_topic = holder.mView.findViewById(R.id.news_topic);
                TextView news_date = holder.mView.findViewById(R.id.news_date);

                try {
                    // Reads from pdlist, which is the array this adapter was given once the reply
                    // had been parsed.
                    jobj = pdlist.getJSONObject(position);

                    final String topic = jobj.getString("topic");
                    String date = jobj.getString("date");
                    news_topic.setText(topic);
                    news_date.setText(date);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(viewType == 1){

                TextView tview = holder.mView.findViewById(R.id.tview);

                try {
                    jobj = pdlist.getJSONObject(position);
                    final String text = jobj.getString("text");
                    tview.setText(text);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(viewType == 2){

                ImageView image = holder.mView.findViewById(R.id.img);

                try {

                    jobj = pdlist.getJSONObject(position);
                    String img_path= jobj.getString("img_path");
                    int img_w = jobj.getInt("img_w");
                    int img_h = jobj.getInt("img_h");

                    // The target width is win_w less 16dp, and the height keeps the source aspect
                    // ratio. For example, iw 1064 with an 800x600 image gives 1064/800 = 1.33,
                    // times 600 = 798. An img_w of 0 leaves ih at 0.
                    int iw = mActivity.win_w - mActivity.dpToPx(16);
                    int ih = 0;
                    if(img_w != 0){
                        ih = (int) Math.round(((double) iw / img_w) * img_h);
                    }

                    // Sets the view height before loading so that the row takes its final size
                    // while the image is still loading.
                    image.getLayoutParams().height = ih;

                    // img_path is relative to the activity's api_base_img.
                    String imgpath = mActivity.api_base_img + img_path;

                    // Picasso fetches the image, crops it to exactly iw by ih and sets it on the
                    // view.
                    Picasso.get().load(imgpath).centerCrop().resize(iw, ih).into(image);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(viewType == 3){

                LinearLayout mbox = holder.mView.findViewById(R.id.pbox);
                ImageView image = holder.mView.findViewById(R.id.img);
                TextView tview = holder.mView.findViewById(R.id.tview);

                try {

                    jobj = pdlist.getJSONObject(position);
                    final String text = jobj.getString("text");
                    tview.setText(text);
                    final String place_id = jobj.getString("place_id");
                    String photo_ref= jobj.getString("photo_ref");
                    int img_w = jobj.getInt("img_w");
                    int img_h = jobj.getInt("img_h");

                    // Uses the same width and aspect-ratio sizing as picture rows, here taken from
                    // the place photo's own size.
                    int iw = mActivity.win_w - mActivity.dpToPx(16);
                    int ih = 0;
                    if(img_w != 0){
                        ih = (int) Math.round(((double) iw / img_w) * img_h);
                    }

                    image.getLayoutParams().height = ih;

                    // Place photos come from the Places photo endpoint by reference, requesting at
                    // most the computed size.
                    String imgpath = "https://maps.googleapis.com/maps/api/place/photo?photoreference=" + photo_ref + "&sensor=false&maxheight=" + ih + "&maxwidth=" + iw + "&key=" + mActivity.googleMapKey;

                    Picasso.get().load(imgpath).centerCrop().resize(iw, ih).into(image);

                    mbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Opens the place details in the activity, using the place id and name
                            // captured at bind time.
                            mActivity.goPlaceDetail(place_id, text);

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        @Override
        public int getItemCount() {
            return mDataset.length();
        }
    }

}
