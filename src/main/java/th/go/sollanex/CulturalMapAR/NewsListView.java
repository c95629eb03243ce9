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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListView extends Fragment {

    View thisfragment;
    MainActivity mActivity;
    private Context context;
    String DEBUGLABEL = "My App";
    Boolean is_load = false;

    ImageView back_but;
    TextView page_title;
    ProgressBar loader;

    public SharedPreferences settings;
    RecyclerView tblNewsList;
    public RecyclerView.Adapter mAdapter;
    public RecyclerView.LayoutManager mLayoutManager;
    JSONArray newslist = new JSONArray();
    BroadcastReceiver onNewsBadge;

    ImageView pagebackbut, pagenextbut;
    Spinner pagenobut;
    ArrayList<String> pagelist_text = new ArrayList<String>()
    {{
        add("1 / 1");
    }};
    ArrayList<String> pagelist_value = new ArrayList<String>()
    {{
        add("1");
    }};
    int current_page = 0;
    int go_page = 1;
    int total_page = 1;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        thisfragment = inflater.inflate(R.layout.news_listview, container, false);
        context = getContext();
        mActivity = (MainActivity) getActivity();
        if (mActivity != null) {
            settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);
        }

        back_but = thisfragment.findViewById(R.id.back_but);
        page_title = thisfragment.findViewById(R.id.page_title);
        tblNewsList = thisfragment.findViewById(R.id.tblNewsList);
        loader = thisfragment.findViewById(R.id.loader);

        pagebackbut = thisfragment.findViewById(R.id.pagebackbut);
        pagenobut = thisfragment.findViewById(R.id.pagenobut);
        pagenextbut = thisfragment.findViewById(R.id.pagenextbut);

        page_title.setText(mActivity.getResources().getText(R.string.News));

        mLayoutManager = new LinearLayoutManager(context);
        tblNewsList.setLayoutManager(mLayoutManager);

        mAdapter = new newsAdapter(newslist);
        tblNewsList.setAdapter(mAdapter);

        final ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, pagelist_text) {
            @NonNull
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setText(pagelist_value.get(position));
                return view;
            }
        };

        pagenobut.setAdapter(spinnerAdapter);

        pagenobut.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                Log.d(DEBUGLABEL, "position = " + position);
                go_page = position + 1;
                Log.d(DEBUGLABEL, "go_page = " + go_page);
                if (go_page != current_page) {
                    loadNewsList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        back_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onBackPressed();
            }
        });

        pagebackbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (current_page > 1) {
                    go_page = current_page - 1;
                    loadNewsList();
                }
            }
        });

        pagenextbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (current_page < total_page) {
                    go_page = current_page + 1;
                    loadNewsList();
                }
            }
        });

        onNewsBadge = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                newsAdapter newsadapter = new newsAdapter(newslist);
                tblNewsList.setAdapter(newsadapter);
            }
        };

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(onNewsBadge, new IntentFilter("news_badge"));

        mActivity.mTracker = mActivity.getDefaultTracker();
        mActivity.mTracker.setScreenName("News List");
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
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onNewsBadge);
    }


    public void loadNewsList() {

        loader.setVisibility(View.VISIBLE);
        tblNewsList.setVisibility(View.INVISIBLE);

        String session_id = mActivity.getSessionID();

        JSONObject bodyval = null;
        try {
            bodyval = new JSONObject("{}");
            bodyval.put("url", mActivity.api_base_url + "/api/news");
            bodyval.put("method", "POST");
            bodyval.put("session_id", session_id);

            // parameters for url api
            JSONObject params = new JSONObject("{}");
            params.put("action", "list_news");
            params.put("page", go_page);
            params.put("lang", settings.getString("deviceLanguage", "en"));

            bodyval.put("params", params);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        BroadcastReceiver br_news_list = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                loader.setVisibility(View.GONE);

                Boolean completeResult = false;

                if (intent != null) {
                    if (intent.hasExtra("result")) {

                        String result_string = intent.getStringExtra("result");

                        if (result_string != null && !result_string.equals("{}")) {
                            JSONObject data_object = null;
                            try {
                                data_object = new JSONObject(result_string);
                                JSONObject request_obj = data_object.getJSONObject("request_obj");
                                String request_session_id = request_obj.getString("session_id");

                                String session_id_key = "api_call_" + request_session_id;

                                // Delete BroadcastReceiver
                                BroadcastReceiver delete_api_call = mActivity.local_broadcast_list.get(session_id_key);
                                if (delete_api_call != null) {
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(delete_api_call);
                                }
                                mActivity.local_broadcast_list.remove(session_id_key);

                                Log.d(DEBUGLABEL, "info = " + data_object);

                                if (data_object.has("result")) {
                                    completeResult = data_object.getBoolean("result");
                                }

                                if (completeResult) {
                                    // success
                                    if (data_object.has("results")) {
                                        newslist = data_object.getJSONArray("results");
                                        if (newslist.length() > 0) {
                                            tblNewsList.setVisibility(View.VISIBLE);
                                        } else {
                                            tblNewsList.setVisibility(View.INVISIBLE);
                                        }

                                        current_page = data_object.getInt("page");
                                        total_page = data_object.getInt("allpage");

                                        if (total_page == 0){
                                            total_page = 1;
                                        }

                                        go_page = current_page;
                                        pagelist_value.clear();
                                        pagelist_text.clear();
                                        for (int p = 1; p <= total_page; p++) {
                                            pagelist_value.add("" + p);
                                            pagelist_text.add("" + p + " / " + total_page);
                                        }
                                        pagenobut.setAdapter(pagenobut.getAdapter());
                                        pagenobut.setSelection(current_page - 1);

                                        if (current_page == 1) {
                                            pagebackbut.setAlpha(0.5f);
                                        } else {
                                            pagebackbut.setAlpha(1.0f);
                                        }

                                        if (current_page == total_page) {
                                            pagenextbut.setAlpha(0.5f);
                                        } else {
                                            pagenextbut.setAlpha(1.0f);
                                        }

                                        newsAdapter newsadapter = new newsAdapter(newslist);
                                        tblNewsList.setAdapter(newsadapter);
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

        String broadcast_tag = "api_call_" + session_id;
        mActivity.local_broadcast_list.put(broadcast_tag, br_news_list);
        BroadcastReceiver br = mActivity.local_broadcast_list.get(broadcast_tag);
        if (br != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(br, new IntentFilter(broadcast_tag));
        }

        mActivity.apiCallAddQ(bodyval);

    }


    public class newsAdapter extends RecyclerView.Adapter<newsAdapter.MyViewHolder> {
        JSONArray mDataset;

        newsAdapter(JSONArray myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @NonNull
        @Override
        public newsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // create a new view
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.newslist_cell, parent, false);
            newsAdapter.MyViewHolder vh = new newsAdapter.MyViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(@NonNull newsAdapter.MyViewHolder holder, int position) {
            try {

                JSONObject jsonObject = mDataset.getJSONObject(position);
                int nid = jsonObject.getInt("nid");
                String topic = jsonObject.getString("topic");
                JSONObject cover_image = jsonObject.optJSONObject("cover_image");
                String create_date = jsonObject.optString("create_date");

                String local_id = "" + nid;

                LinearLayout news_box = holder.mView.findViewById(R.id.news_box);
                TextView news_topic = holder.mView.findViewById(R.id.news_topic);
                TextView news_date = holder.mView.findViewById(R.id.news_date);
                ImageView news_img = holder.mView.findViewById(R.id.news_img);
                TextView news_badge = holder.mView.findViewById(R.id.news_badge);

                news_topic.setText(topic);

                if (cover_image != null && cover_image.has("img_path")) {
                    String img_path = cover_image.getString("img_path");
                    if (img_path != null && !img_path.equals("")) {
                        String img_url = mActivity.api_base_img + img_path;
                        Picasso.get().load(img_url).centerCrop().resize(mActivity.dpToPx(120), mActivity.dpToPx(120)).into(news_img);
                    }
                }

                Date localdate = mActivity.dateFromString(create_date);
                news_date.setText(mActivity.getLocaleDateTimeString(localdate));

                news_box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.goNewsDetails(nid);
                    }
                });

                if (mActivity.unread_news.has(local_id)) {
                    if (mActivity.unread_news.getInt(local_id) == 0) {
                        news_badge.setVisibility(View.VISIBLE);
                    } else {
                        news_badge.setVisibility(View.GONE);
                    }
                } else {
                    news_badge.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.length();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout mView;

            MyViewHolder(LinearLayout v) {
                super(v);
                mView = v;
            }


        }
    }

}
