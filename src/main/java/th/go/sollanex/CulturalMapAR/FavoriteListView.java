/*
 * Shows the activity's favorite places as a list, each row with the place name and a photo fetched
 * from Google Places. onCreateView binds the list to favAdapter over the activity's own favlist
 * array and logs a screen view. Each time a row is bound, getPhotos queues a place-details request
 * through the activity and registers a local broadcast receiver under "api_call_" plus a session
 * id. When the reply arrives, the receiver takes the first photo reference and passes it to
 * getPhotosLoad, which loads it with Picasso. Receivers are kept in the activity's
 * local_broadcast_list, which the news screen also uses, and each one removes itself when its
 * reply comes.
 */
package th.go.sollanex.CulturalMapAR;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListView extends Fragment {

    /**
     * Log tag used for the debug dump of each place-details reply.
     */
    String DEBUGLABEL = "My App";
    private Context context;
    MainActivity mActivity;
    View thisfragment;
    public SharedPreferences settings;
    Boolean is_load = false;

    ImageView back_but;
    TextView page_title;
    RecyclerView tblFavList;
    /**
     * Replaced in onCreateView by the activity's favlist reference, so the list shows and counts
     * that shared array, not a separate one.
     */
    JSONArray favlist = new JSONArray();

    public RecyclerView.Adapter mAdapter;
    public RecyclerView.LayoutManager mLayoutManager;

    HashMap<String, Bitmap> bitmap_arr = new HashMap<String, Bitmap>();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        thisfragment = inflater.inflate(R.layout.favorite_listview, container, false);
        context = this.getContext();
        mActivity = (MainActivity) getActivity();
        if(mActivity != null) {
            // The "Uset" preferences file is fetched only when the fragment is attached to an
            // activity.
            settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);
        }

        back_but = thisfragment.findViewById(R.id.back_but);
        page_title = thisfragment.findViewById(R.id.page_title);
        page_title.setText(mActivity.getResources().getText(R.string.Favorites));

        tblFavList = thisfragment.findViewById(R.id.tblFavList);
        // A fixed size lets RecyclerView skip relayout when items change, and the cache keeps up
        // to 20 off-screen rows bound so scrolling back doesn't rebind them and start new photo
        // requests.
        tblFavList.setHasFixedSize(true);
        tblFavList.setItemViewCacheSize(20);
        tblFavList.setDrawingCacheEnabled(true);
        tblFavList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        favlist = mActivity.favlist;

        mLayoutManager = new LinearLayoutManager(context);
        tblFavList.setLayoutManager(mLayoutManager);
        // The adapter holds the same array reference as favlist, so getItemCount reads the length
        // of the activity's list.
        mAdapter = new favAdapter(favlist);
        tblFavList.setAdapter(mAdapter);

        back_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow acts like the system back key by handing off to the activity's
                // onBackPressed.
                mActivity.onBackPressed();
            }
        });

        // -- Start GA -- //
        mActivity.mTracker = mActivity.getDefaultTracker();
        // Reuses the activity's tracker and records one "Favorite List" screen view each time the
        // view is created.
        mActivity.mTracker.setScreenName("Favorite List");
        mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        /// -- End GA -- //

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
    }

    /**
     * Builds a Places photo URL limited to 120dp square in pixels, then Picasso fetches the image,
     * center-crops it to exactly that size and sets it on img_v. The receiver in getPhotos calls
     * this only after its tag check.
     */
    private void getPhotosLoad(String photo_ref, ImageView img_v){
        int iw = mActivity.dpToPx(120);
        int ih = mActivity.dpToPx(120);
        String imgurl = "https://maps.googleapis.com/maps/api/place/photo?photoreference=" + photo_ref + "&sensor=false&maxheight=" + ih + "&maxwidth=" + iw + "&key=" + mActivity.googleMapKey;

        Picasso.get().load(imgurl).centerCrop().resize(iw, ih).into(img_v);

    }

    /**
     * Asks for one place's photos through the activity's request queue. The request object carries
     * url, method GET, the session id and empty params. The receiver registered for this request
     * unregisters itself when the reply comes and then loads only the first photo.
     */
    private void getPhotos(String pid, ImageView img_v){

        String session_id = mActivity.getSessionID();
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject("{}");

            // fields=photo limits the details reply to the photos array, which is the only part
            // the receiver reads.
            String url = "https://maps.googleapis.com/maps/api/place/details/json?placeid=" + pid + "&fields=photo&key=" + mActivity.googleMapKey;
            jsonObj.put("url", url);
            jsonObj.put("method", "GET");
            jsonObj.put("session_id", session_id);
            jsonObj.put("params", new JSONObject("{}"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        BroadcastReceiver apiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {

                JSONObject jobj;

                if (intent != null && intent.hasExtra("result")) {

                    String jsonString = intent.getStringExtra("result");
                    // A missing result or a bare "{}" is ignored; after a "{}" the activity
                    // drops the receiver.
                    if(jsonString != null && !jsonString.equals("{}")){
                        try {

                            JSONObject jsonObj = new JSONObject(jsonString);

                            // Rebuilds the registration key from the session id echoed back in
                            // request_obj, so the receiver unregistered and removed here is the
                            // one stored for this request.
                            String k = "api_call_" + jsonObj.getJSONObject("request_obj").getString("session_id");
                            BroadcastReceiver evrcvobj = mActivity.local_broadcast_list.get(k);
                            if(evrcvobj != null){
                                LocalBroadcastManager.getInstance(arg0).unregisterReceiver(evrcvobj);
                            }
                            mActivity.local_broadcast_list.remove(k);

                            Log.d(DEBUGLABEL, "info = " + jsonObj);

                            if(jsonObj.has("result")){

                                jobj = jsonObj.getJSONObject("result");

                                if(jobj.has("photos")){

                                    JSONArray phtobj_arr = jobj.getJSONArray("photos");
                                    // Only the first photo is used. An empty array leaves the cell
                                    // transparent, as cleared in onBindViewHolder.
                                    if(phtobj_arr.length() > 0){

                                        JSONObject phtobj = phtobj_arr.getJSONObject(0);

                                        if(phtobj.has("photo_reference")){

                                            String photo_ref = phtobj.getString("photo_reference");

                                            // A cell rebound to another place since the request
                                            // keeps that place's photo.
                                            if(photo_ref != null && pid.equals(img_v.getTag())){
                                                getPhotosLoad(photo_ref, img_v);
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
        };

        // Registered before apiCallAddQ so that a reply broadcast on this key can't go out before
        // anything is listening. The map entry is what the reply later looks up to unregister.
        String key = "api_call_" + session_id;
        mActivity.local_broadcast_list.put(key, apiReceiver);
        BroadcastReceiver evrcvobj = mActivity.local_broadcast_list.get(key);
        if(evrcvobj != null){
            LocalBroadcastManager.getInstance(context).registerReceiver(evrcvobj, new IntentFilter(key));
        }
        mActivity.apiCallAddQ(jsonObj);

    }

    /**
     * Uses one row layout, place_cell, for every item, and each bind starts a fresh photo request
     * for that row.
     */
    public class favAdapter extends RecyclerView.Adapter<favAdapter.MyViewHolder> {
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
            // Every row uses the same layout, so there is a single view type.
            return 0;
        }

        favAdapter(JSONArray myDataset) {
            mDataset = myDataset;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.place_cell, parent, false);

            MyViewHolder vh = new MyViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            LinearLayout p_box;
            TextView p_name;
            ImageView p_img;

            JSONObject jobj;
            String mplaceid = "";
            String mtitle = "";

            try{

                // Reads favlist by position. It is the same array as mDataset, because the adapter
                // is built from favlist. Each entry needs "name" and "place_id".
                jobj = favlist.getJSONObject(position);
                mtitle = jobj.getString("name");
                mplaceid = jobj.getString("place_id");

                final String finalPlaceid = mplaceid;
                final String finalTitle = mtitle;

                p_box = holder.mView.findViewById(R.id.p_box);
                p_name = holder.mView.findViewById(R.id.p_name);
                p_img = holder.mView.findViewById(R.id.p_img);
                // Clears the image first so that a recycled row doesn't keep showing the previous
                // place's photo while the new request is pending.
                p_img.setImageResource(android.R.color.transparent);
                // The tag records which place this ImageView now belongs to, and the photo reply
                // compares it with its own place id.
                p_img.setTag(mplaceid);

                getPhotos(mplaceid, p_img);

                p_name.setText(mtitle);

                p_box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Uses the final copies captured at bind time to open that place's details
                        // in the activity.
                        mActivity.goPlaceDetail(finalPlaceid, finalTitle);

                    }
                });

            }catch (Exception e){
                // Any failure, such as a missing name or place_id, is logged, and the row keeps
                // whatever it showed before.
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return mDataset.length();
        }
    }

}
