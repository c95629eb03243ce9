/*
 * Shows the detail page for one place. It reads a place id and name from the fragment arguments
 * and queues a "place_detail" request through the hosting MainActivity. From the broadcast reply
 * it fills shared fields: coordinates, photos, contact data, texts and video ids. setupUI then
 * turns those fields into a list of typed rows. pdAdapter renders each row kind from the fields,
 * and picAdapter renders the photo strip, whose taps swap the large header image. Each request to
 * the activity follows one pattern: a receiver keyed "api_call_" plus a fresh session id is stored
 * in local_broadcast_list and registered before the call, and the reply removes it.
 */
package th.go.sollanex.CulturalMapAR;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity, since getActivity() is cast to it in onCreateView. Most handlers
 * below dereference mActivity directly, so the fragment has to be attached before any click or
 * broadcast arrives.
 */
public class PlaceDetailView extends Fragment {
	/**
	 * Tag passed to this class's Log.d calls.
	 */
	String DEBUGLABEL = "My App";
	MainActivity mActivity;
	/**
	 * Private preferences file "Uset" obtained from the activity. It is read for "deviceLanguage"
	 * and written under "favorite". It is only set when getActivity() returned non-null.
	 */
	public SharedPreferences settings;
	private Context context;
	/**
	 * Root view inflated from place_detail_view; the fixed views are looked up from it in
	 * onCreateView.
	 */
	View thisfragment;
	ImageView back_but, fb_but, gg_but, main_pic;
	TextView page_title;
	RecyclerView pContent_list;
    /**
     * mLayoutManager drives the vertical content list. mPicLayoutManager and mPicAdapter are
     * replaced each time the photo row (view type 1) is bound with two or more usable photos.
     */
    public RecyclerView.LayoutManager mLayoutManager, mPicLayoutManager;
    public RecyclerView.Adapter mAdapter, mPicAdapter;
	/**
	 * loader is shown while the place request is pending. login_view is the overlay with the
	 * Facebook and Google buttons; it appears when a signed-out user taps save.
	 */
	ProgressBar loader;
	FrameLayout login_view;

	/**
	 * Set to true once getPlaceDetail has queued its request.
	 */
	Boolean is_load = false;
	/**
	 * Row descriptors for pdAdapter. Each is an object with an integer "view_type" from 1 to 6,
	 * plus "youtube_link" for type 6. setupUI rebuilds the whole array.
	 */
	JSONArray pdlist = new JSONArray();
	/**
	 * this_placeid and this_place_name come from the arguments. name is the server's place name,
	 * reused as the analytics label, the share subject and the favourite's name.
	 */
	String this_placeid = "", this_place_name = "", name = "";
	/**
	 * Place fields filled from the reply. Optional keys that are absent keep these empty defaults,
	 * and pdAdapter hides the matching UI when a value is empty.
	 */
	JSONArray photos = new JSONArray();
	String address = "", tel = "", web = "";
	JSONArray opening_hours = new JSONArray();
	String activity = "", desc = "";
	/**
	 * Single video id, used only when youtube_links is empty.
	 */
	public String youtube_link = "";
    public JSONArray youtube_links = new JSONArray();
	/**
	 * authorize is compared with 1 to enable the save and report actions; authorize_id is read
	 * from the reply alongside it.
	 */
	int authorize = 0, authorize_id = 0;
	/**
	 * Place coordinates as floats. They feed the distance, the AR marker and the directions URI.
	 */
	float lat = 0, lng = 0;
	/**
	 * Expanded state of the three collapsible sections (info, activity, description), all starting
	 * expanded. The sec*_h fields hold the measured inner heights that an expand animates back to.
	 */
	Boolean sec1_on = true, sec2_on = true, sec3_on = true;
	int sec1_h = 0, sec2_h = 0, sec3_h = 0;
	/**
	 * Header-size URL of the first photo, set when row 1 is bound. Share loads a bitmap from it;
	 * while it is empty, share sends text only.
	 */
	String photo_url = "";
	Target share_target;
    Map<YouTubeThumbnailView,YouTubeThumbnailLoader> thumbnailViewToLoaderMap;

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the fragment manager attaches the returned view.
		thisfragment = inflater.inflate(R.layout.place_detail_view, container, false);
		context = this.getContext();
        mActivity = (MainActivity)getActivity();
		// This guard covers only the preferences; later lines use mActivity without a null check.
		if (mActivity != null) {
			settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);
		}

        Log.d(DEBUGLABEL, "getArguments() = " + getArguments());
		// Missing keys keep the empty-string defaults. An empty place id makes getPlaceDetail skip
		// the request entirely.
		if (getArguments() != null) {
			if (getArguments().containsKey("place_id")) {
				this_placeid = getArguments().getString("place_id");
			}
            if (getArguments().containsKey("place_name")) {
                this_place_name = getArguments().getString("place_name");
            }
		}
        Log.d(DEBUGLABEL, "this_placeid = " + this_placeid + " this_place_name = " + this_place_name);

		back_but = thisfragment.findViewById(R.id.back_but);
		page_title = thisfragment.findViewById(R.id.page_title);
		pContent_list = thisfragment.findViewById(R.id.pContent_list);
		loader = thisfragment.findViewById(R.id.loader);
		login_view = thisfragment.findViewById(R.id.login_view);
		fb_but = thisfragment.findViewById(R.id.fb_but);
		gg_but = thisfragment.findViewById(R.id.gg_but);

		thumbnailViewToLoaderMap = new HashMap<>();
		// Up to six off-screen rows stay bound, so scrolling back does not rebind them. Rebinding
		// a section row would register another height listener and click handler.
		pContent_list.setHasFixedSize(true);
		pContent_list.setItemViewCacheSize(6);
        pContent_list.setDrawingCacheEnabled(true);
        pContent_list.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		page_title.setText(this_place_name);

        mLayoutManager = new LinearLayoutManager(context);
        pContent_list.setLayoutManager(mLayoutManager);
        // Starts on the empty pdlist so the list is valid before the reply arrives. setupUI later
        // installs a new adapter instead of notifying this one.
        mAdapter = new pdAdapter(pdlist);
        pContent_list.setAdapter(mAdapter);

        // Facebook login registers a one-shot receiver on a fresh session id, then starts sign-in.
        // Only a broadcast carrying a "session_id" extra counts. The receiver removes itself by
        // the captured session id and continues with login_success, which fetches favourites and
        // then saves this place.
        fb_but.setOnClickListener(v -> {
            final String session_id = mActivity.getSessionID();
            final BroadcastReceiver tmp_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("session_id")) {
                        String event_label = "api_call_" + session_id;
                        BroadcastReceiver tmp_br = mActivity.local_broadcast_list.get(event_label);
                        if (tmp_br != null) {
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(tmp_br);
                        }
                        mActivity.local_broadcast_list.remove(event_label);

                        login_success();
                    }
                }
            };

            // The receiver is stored and registered before loginFB is called, so a quick reply is
            // not missed. It is read back from the map right after being stored.
            String event_label = "api_call_" + session_id;
            mActivity.local_broadcast_list.put(event_label, tmp_receiver);
            BroadcastReceiver k = mActivity.local_broadcast_list.get(event_label);
            if (k != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(k, new IntentFilter(event_label));
            }

            mActivity.loginFB(session_id);
            // The overlay hides as soon as sign-in starts, not on success. If login never
            // broadcasts, nothing is saved and the page stays as it was.
            login_view.setVisibility(View.GONE);
        });

        // Same flow as the Facebook button, but it starts Google sign-in.
        gg_but.setOnClickListener(v -> {
            final String session_id = mActivity.getSessionID();
            final BroadcastReceiver tmp_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("session_id")) {
                        String event_label = "api_call_" + session_id;
                        BroadcastReceiver tmp_br = mActivity.local_broadcast_list.get(event_label);
                        if (tmp_br != null) {
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(tmp_br);
                        }
                        mActivity.local_broadcast_list.remove(event_label);

                        login_success();
                    }
                }
            };

            String event_label = "api_call_" + session_id;
            mActivity.local_broadcast_list.put(event_label, tmp_receiver);
            BroadcastReceiver k = mActivity.local_broadcast_list.get(event_label);
            if (k != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(k, new IntentFilter(event_label));
            }

            mActivity.loginGoogle(session_id);
            login_view.setVisibility(View.GONE);
        });

		// Tapping the overlay background dismisses it without logging in.
		login_view.setOnClickListener(v -> login_view.setVisibility(View.GONE));

		back_but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.onBackPressed();
			}
		});

		// Screen-view hit for analytics. The tracker is fetched again before each later hit in
		// this class.
		mActivity.mTracker = mActivity.getDefaultTracker();
		mActivity.mTracker.setScreenName("Place Details");
		mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Must come after the view lookups above, because it shows loader and hides pContent_list.
		getPlaceDetail();
		
		return thisfragment;
	}

    @Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
        super.onDestroy();
    }

	/**
	 * Queues the place_detail request and registers the receiver that parses the reply. When
	 * this_placeid is null or empty, nothing happens and the loader is not shown.
	 */
	public void getPlaceDetail() {
        Log.d(DEBUGLABEL, "setupUI");
        // Asks the activity for the current location before the request. The reply handler
        // measures distance from mActivity.current_location and uses 0 when it is null.
        mActivity.getCurrentLocation();

        if (this_placeid != null && !this_placeid.equals("")) {
            loader.setVisibility(View.VISIBLE);
            // Hidden until setupUI makes it visible. If the reply cannot be parsed, the loader
            // goes away but the list stays hidden.
            pContent_list.setVisibility(View.INVISIBLE);

            final String session_id = mActivity.getSessionID();
            JSONObject ajaxCall = null;
            try {
                // Request envelope of url, method, session_id and params. The receiver reads the
                // session id back from the reply's request_obj.
                ajaxCall = new JSONObject("{}");
                ajaxCall.put("url", mActivity.api_base_url + "/api/location");
                ajaxCall.put("method", "POST");
                ajaxCall.put("session_id", session_id);

                JSONObject params = new JSONObject("{}");
                params.put("action", "place_detail");
                params.put("place_id", this_placeid);
                // Language comes from the "deviceLanguage" preference and defaults to "en". This
                // relies on settings having been set in onCreateView.
                params.put("lang", settings.getString("deviceLanguage", "en"));
                ajaxCall.put("params", params);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Replies arrive as local broadcasts on "api_call_" + session id. The receiver reads
            // the session id back from the reply's request_obj, unregisters the matching receiver
            // and drops it from local_broadcast_list, so each request is handled once. After a
            // reply of "{}" the activity drops it.
            final BroadcastReceiver tmp_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The loader is hidden for any broadcast on this label, before the result is
                    // checked.
                    loader.setVisibility(View.GONE);

                    if (intent != null && intent.hasExtra("result")) {
                        String data = intent.getStringExtra("result");
                        if (data != null && !data.equals("{}")) {
                            try {
                                JSONObject info = new JSONObject(data);

                                String session_id = info.getJSONObject("request_obj").getString("session_id");
                                String event_label = "api_call_" + session_id;
                                BroadcastReceiver tmp_br = mActivity.local_broadcast_list.get(event_label);
                                if (tmp_br != null) {
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(tmp_br);
                                }
                                mActivity.local_broadcast_list.remove(event_label);

                                Log.d(DEBUGLABEL, "info = " + info);

                                // A reply without a "result" key is treated as a failure.
                                Boolean result = (info.has("result")) ? info.getBoolean("result") : false;

                                if (result) {
                                    JSONObject tmp_item = new JSONObject();
                                    if (info.has("item")) {
                                        JSONObject item = info.getJSONObject("item");

                                        // lat, lng, authorize, authorize_id, activity and
                                        // description use getters that throw on a missing key. Any
                                        // one missing jumps to the catch, so setupUI never runs.
                                        // name, photos, address, tel, web, opening_hours and the
                                        // video keys are optional and otherwise keep their
                                        // previous values.
                                        lat = (float) item.getDouble("lat");
                                        lng = (float) item.getDouble("lng");

                                        Location marker = new Location("place_location");
                                        marker.setLatitude(lat);
                                        marker.setLongitude(lng);

                                        // Distance in metres from Location.distanceTo; it stays 0
                                        // while no position is known.
                                        double distance = 0;
                                        if (mActivity.current_location != null) {
                                            distance = mActivity.current_location.distanceTo(marker);
                                        }
                                        tmp_item.put("distance", distance);
                                        tmp_item.put("distance_text", mActivity.distFromMeter(distance));
                                        if (item.has("name")) {
                                            name = item.getString("name");
                                        }
                                        if (item.has("photos")) {
                                            photos = item.getJSONArray("photos");
                                        }
                                        tmp_item.put("photos", photos);
                                        authorize = item.getInt("authorize");
                                        authorize_id = item.getInt("authorize_id");
                                        if (item.has("address")) {
                                            address = item.getString("address");
                                        }
                                        if (item.has("tel")) {
                                            tel = item.getString("tel");
                                        }
                                        if (item.has("web")) {
                                            web = item.getString("web");
                                        }
                                        if (item.has("opening_hours")) {
                                            opening_hours = item.getJSONArray("opening_hours");
                                        }
                                        activity = item.getString("activity");
                                        desc = item.getString("description");
                                        if (item.has("youtube")) {
                                            youtube_link = item.getString("youtube");
                                        }
                                        if (item.has("youtubes")) {
                                            youtube_links = item.getJSONArray("youtubes");
                                        }

                                        // Runs only after every required key parsed, so the rows
                                        // are built from the fields just set.
                                        setupUI();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

            String event_label = "api_call_" + session_id;
            mActivity.local_broadcast_list.put(event_label, tmp_receiver);
            BroadcastReceiver k = mActivity.local_broadcast_list.get(event_label);
            if (k != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(k, new IntentFilter(event_label));
            }

            // Queued only after the receiver is registered; the shared session id ties the reply
            // to that receiver.
            mActivity.apiCallAddQ(ajaxCall);

            is_load = true;
        }
    }

	/**
	 * Rebuilds the row list from the parsed fields and installs a fresh pdAdapter. Rows 1 to 3
	 * (photos, action bar, info) are always added. Row 4 (activity) and row 5 (description) are
	 * added only for non-empty text. Type 6 is added once per non-empty entry of youtube_links, or
	 * once from youtube_link when that array is empty. Example: activity "", desc set and
	 * youtube_links ["a","","b"] give types 1,2,3,5,6,6.
	 */
	public void setupUI() {
        Log.d(DEBUGLABEL, "setupUI");

		// Event hit labelled with the place name, sent each time the rows are rebuilt.
		mActivity.mTracker = mActivity.getDefaultTracker();
		mActivity.mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("View")
			.setAction("Place Detail Page")
			.setLabel(name)
			.build());
        
        loader.setVisibility(View.GONE);
        pContent_list.setVisibility(View.VISIBLE);
        
        // Setup content list
        pdlist = new JSONArray();
        try {
			JSONObject j0 = new JSONObject();
			j0.put("view_type", 1);
			pdlist.put(j0);
			
			JSONObject j1 = new JSONObject();
			j1.put("view_type", 2);
			pdlist.put(j1);
			
			JSONObject j2 = new JSONObject();
			j2.put("view_type", 3);
			pdlist.put(j2);
			
			if (activity != null && !activity.equals("")) {
				JSONObject j2a = new JSONObject();
				j2a.put("view_type", 4);
				pdlist.put(j2a);
			}
			
			if (desc != null && !desc.equals("")) {
				JSONObject j3 = new JSONObject();
				j3.put("view_type", 5);
				pdlist.put(j3);
			}

			// A non-empty array takes precedence even if all its entries are empty. For example,
			// ["",""] yields no video row, and youtube_link is ignored.
			if (youtube_links.length() > 0) {
				for (int i=0; i<youtube_links.length(); i++) {
					String ytl = youtube_links.getString(i);
					if (!ytl.equals("")) {
						JSONObject j4 = new JSONObject();
						j4.put("view_type", 6);
						j4.put("youtube_link", ytl);
						pdlist.put(j4);
					}
				}
			} else {
				if (youtube_link != null && !youtube_link.equals("")) {
					JSONObject j4 = new JSONObject();
					j4.put("view_type", 6);
					j4.put("youtube_link", youtube_link);
					pdlist.put(j4);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // A new adapter is needed because the first adapter still holds the array reference that
        // was replaced above.
        pdAdapter adap = new pdAdapter(pdlist);
        Log.d(DEBUGLABEL, "UPDATE ADAPTOR");
        pContent_list.setAdapter(adap);
	}

	/**
	 * Horizontal strip of photo thumbnails built by the type 1 row. Each entry has "ref", "w" and
	 * "h": h is the thumbnail height in pixels and w the width scaled to the photo's aspect ratio.
	 */
	public class picAdapter extends RecyclerView.Adapter<picAdapter.MyViewHolder> {
		private JSONArray mDataset;

		class MyViewHolder extends RecyclerView.ViewHolder {
			LinearLayout mView;

			MyViewHolder(LinearLayout v) {
				super(v);
				mView = v;
			}
		}

		picAdapter(JSONArray pl) {
			mDataset = pl;
		}

		// Create new views (invoked by the layout manager)
		@Override
		@NonNull
		public picAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// create a new view
			LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.pd_picbox, parent, false);

			return new picAdapter.MyViewHolder(v);
		}

		@Override
		public int getItemViewType(int position) {
			// Single row kind, inflated from pd_picbox.
			return 0;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(@NonNull picAdapter.MyViewHolder holder, final int position) {
			JSONObject tmp_item = new JSONObject();
			try {
				tmp_item = mDataset.getJSONObject(position);

				final ImageView box_img = holder.mView.findViewById(R.id.box_img);
				
				// Entries without "ref" are bound without loading anything.
				if (tmp_item.has("ref")) {
					final String pref = tmp_item.getString("ref");
					final double pw = tmp_item.getDouble("w");
					final double ph = tmp_item.getDouble("h");
					// The width is recomputed from the stored ratio at a height of 82dp. If
					// dpToPx(82) returns 246, an entry with w=328 and h=246 gives
					// round(246*328/246)=328. Because the type 1 row stored h at that same height,
					// the original w comes back.
					final int img_h = mActivity.dpToPx(82);
					final int img_w = (int) Math.round(img_h * pw / ph);
					
					box_img.getLayoutParams().width = img_w;
					
					// Only the first thumbnail gets a 4dp start margin.
					if (position == 0) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)box_img.getLayoutParams();
						lp.setMarginStart(mActivity.dpToPx(4));
						box_img.setLayoutParams(lp);
					}
					
					if (pref != null) {
						// Requests the photo from the Places Photo endpoint at exactly the display
						// size, then centre-crops it to that size.
						String img_url = "https://maps.googleapis.com/maps/api/place/photo?photoreference=" + pref + "&sensor=false&maxheight=" + img_h + "&maxwidth=" + img_w + "&key=" + mActivity.googleMapKey;
						Picasso.get().load(img_url).centerCrop().resize(img_w, img_h).into(box_img);

						box_img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// A tap reloads the same reference at header size into main_pic,
								// which the type 1 row set: full window width, height by the
								// 375:292 ratio. For win_w 1080 that is 841 pixels high.
								final int img_w = mActivity.win_w;
								final int img_h = (int) Math.round(img_w / 375.0 * 292.0);

								String img_url = "https://maps.googleapis.com/maps/api/place/photo?photoreference=" + pref + "&sensor=false&maxheight=" + img_h + "&maxwidth=" + img_w + "&key=" + mActivity.googleMapKey;
								Picasso.get().load(img_url).centerCrop().resize(img_w, img_h).into(main_pic);
							}
						});
					}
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
	}

	/**
	 * Main list adapter. The row kind comes from each entry's "view_type", but the content comes
	 * from the fragment's fields. Only type 6 reads its own video id from the entry.
	 */
	public class pdAdapter extends RecyclerView.Adapter<pdAdapter.MyViewHolder> {
        private JSONArray mDataset;

		class MyViewHolder extends RecyclerView.ViewHolder {
			LinearLayout mView;

            MyViewHolder(LinearLayout v) {
				super(v);
				mView = v;
			}
		}

        pdAdapter(JSONArray pl) {
            mDataset = pl;
        }

    	// Create new views (invoked by the layout manager)
		@Override
		@NonNull
	    public pdAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
	        // create a new view
	        LinearLayout v;
	        // One layout per type: 1 pd_cell0, 2 pd_cell1, 3 pd_cell2, 4 pd_cell3, 5 pd_cell4, 6
	        // pd_cell5.
	        if (viewType == 1) {
		        v = (LinearLayout) LayoutInflater.from(parent.getContext())
			        .inflate(R.layout.pd_cell0, parent, false);
	        } else if (viewType == 2) {
		        v = (LinearLayout) LayoutInflater.from(parent.getContext())
			        .inflate(R.layout.pd_cell1, parent, false);
	        } else if (viewType == 3) {
		        v = (LinearLayout) LayoutInflater.from(parent.getContext())
			        .inflate(R.layout.pd_cell2, parent, false);
	        } else if (viewType == 4) {
		        v = (LinearLayout) LayoutInflater.from(parent.getContext())
			        .inflate(R.layout.pd_cell3, parent, false);
	        } else if (viewType == 5) {
		        v = (LinearLayout) LayoutInflater.from(parent.getContext())
			        .inflate(R.layout.pd_cell4, parent, false);
	        } else if (viewType == 6) {
		        v = (LinearLayout) LayoutInflater.from(parent.getContext())
			        .inflate(R.layout.pd_cell5, parent, false);
	        } else {
		        v = null;
	        }
		
            return new pdAdapter.MyViewHolder(v);
		}

	    @Override
	    public int getItemViewType(int position) {
		    // An entry that is not an object or lacks "view_type" reports type 0.
		    int view_type = 0;
		    try {
			    JSONObject j = mDataset.getJSONObject(position);
			    if (j.has("view_type")) {
				    view_type = j.getInt("view_type");
			    }
		    } catch (Exception e) {
			    e.printStackTrace();
		    }
		    return view_type;
	    }

    	// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(@NonNull pdAdapter.MyViewHolder holder, final int position) {
	        JSONObject tmp_item = new JSONObject();
	        int view_type = 0;
			try {
				tmp_item = mDataset.getJSONObject(position);
				
				if (tmp_item.has("view_type")) {
					view_type = tmp_item.getInt("view_type");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Type 1 is the header image plus the photo strip.
			if (view_type == 1) {
				final ImageView m_pic = holder.mView.findViewById(R.id.m_pic);
				// Keeps the header view so thumbnail taps in picAdapter can load into it. This row
				// must have been bound before any thumbnail is tapped.
				main_pic = m_pic;
				
				final RecyclerView m_picscv = holder.mView.findViewById(R.id.m_picscv);

				final int bnw = mActivity.win_w;
	            Log.d(DEBUGLABEL, "bnw = " + bnw);
				// The header keeps a 375:292 ratio of the window width. For win_w 1080,
				// round(1080/375*292) = round(840.96) = 841.
				final int bnh = (int) Math.round(bnw / 375.0 * 292.0);
	            final int pnw = mActivity.dpToPx(82);
	            Log.d(DEBUGLABEL, "bnh = " + bnh);
				m_pic.getLayoutParams().height = bnh; 
				
				// Photos without "photo_reference" are skipped. A missing width or height throws
				// inside the per-photo try, so that photo is left out of the strip even though, at
				// index 0, the header was already loaded.
				if (photos.length() > 0) {
					JSONArray pl = new JSONArray();
					for (int i = 0; i < photos.length(); i++) {
						try {
							JSONObject tmp = photos.getJSONObject(i);
							if (tmp.has("photo_reference")) {
								String pref = tmp.getString("photo_reference");
								if (pref != null) {
									// Only index 0 fills the header and photo_url. If the first
									// photo has no reference, the header stays empty and share
									// sends text only.
									if (i == 0) {
										photo_url = "https://maps.googleapis.com/maps/api/place/photo?photoreference=" + pref + "&sensor=false&maxheight=" + bnh + "&maxwidth=" + bnw + "&key=" + mActivity.googleMapKey;
										Picasso.get().load(photo_url).centerCrop().resize(bnw, bnh).into(m_pic);
									}

									double pw = tmp.getDouble("width");
									double ph = tmp.getDouble("height");
									// Thumbnail width at the fixed height pnw. With dpToPx(82)=246
									// and a 4032x3024 photo, round(246*4032/3024)=328, stored as
									// w=328, h=246.
									int npw = (int) Math.round(pnw * pw / ph);

									JSONObject tmp_photo = new JSONObject();
									tmp_photo.put("ref", pref);
									tmp_photo.put("w", npw);
									tmp_photo.put("h", pnw);

									pl.put(tmp_photo);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The strip shows only with two or more usable photos, since a single photo
					// already fills the header. With an empty photos array this branch is skipped
					// and the strip's visibility is left as inflated.
					if (pl.length() > 1) {
						mPicLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
						m_picscv.setLayoutManager(mPicLayoutManager);
						mPicAdapter = new picAdapter(pl);
						m_picscv.setAdapter(mPicAdapter);
					} else {
						m_picscv.setVisibility(View.GONE);
					}
				}
				
			} else if (view_type == 2) {
                // Type 2 is the action bar: AR, directions, save, share and report.
                LinearLayout pd_ar = holder.mView.findViewById(R.id.pdbar_ar);
                LinearLayout pd_dir = holder.mView.findViewById(R.id.pdbar_dir);
                LinearLayout pd_save = holder.mView.findViewById(R.id.pdbar_save);
                LinearLayout pd_share = holder.mView.findViewById(R.id.pdbar_share);
                LinearLayout pd_report = holder.mView.findViewById(R.id.pdbar_report);

                TextView m_m2 = holder.mView.findViewById(R.id.m_m2);
                ImageView m_m2_icon = holder.mView.findViewById(R.id.m_m2_icon);
                TextView m_m4 = holder.mView.findViewById(R.id.m_m4);
                ImageView m_m4_icon = holder.mView.findViewById(R.id.m_m4_icon);

				// authorize 1 switches the save and report labels and icons to the active colour.
				// The same check gates their taps below.
				if (authorize == 1) {
					m_m2.setTextColor(mActivity.getResources().getColor(R.color.colorPrimaryDark));
					m_m2_icon.setImageResource(R.drawable.pdbar_save);
 
					m_m4.setTextColor(mActivity.getResources().getColor(R.color.colorPrimaryDark));
					m_m4_icon.setImageResource(R.drawable.pdbar_report);
				}

				// AR packs this place as a one-marker "gmarkers" array, with open_from
				// "place_detail", into the JSON string extra "data", then starts ARView.
				pd_ar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONArray marker_json = new JSONArray();
                            JSONObject mjFile = new JSONObject();
                            mjFile.put("name", name);
                            mjFile.put("place_id", this_placeid);
                            mjFile.put("lat", lat);
                            mjFile.put("lng", lng);
                            mjFile.put("index", 0);
                            mjFile.put("photos", photos);

                            Location marker = new Location(name);
                            marker.setLatitude(lat);
                            marker.setLongitude(lng);

                            double distance = 0;
                            if (mActivity.current_location != null) {
                                // Distance from the place to the current position; 0 when the
                                // position is unknown.
                                distance = marker.distanceTo(mActivity.current_location);
                            }
                            mjFile.put("distance", distance);
                            mjFile.put("distance_text", mActivity.distFromMeter(distance));
                            marker_json.put(0, mjFile);

                            JSONObject jj = new JSONObject();
                            jj.put("gmarkers", marker_json);
                            jj.put("open_from", "place_detail");
		                    jj.put("parent", mActivity);

                            Intent intent = new Intent(context, ARView.class);
                            intent.putExtra("data", jj.toString());
                            startActivity(intent);


                            mActivity.mTracker = mActivity.getDefaultTracker();
                            mActivity.mTracker.setScreenName("AR View");
                            mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

	                    // This event hit sits outside the try, so it is sent even if building or
	                    // starting the intent failed.
	                    mActivity.mTracker = mActivity.getDefaultTracker();
	                    mActivity.mTracker.send(new HitBuilders.EventBuilder()
		                    .setCategory("AR")
		                    .setAction("PlaceDetailView")
		                    .setLabel(name)
		                    .build());
                    }
                });

                pd_dir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
	                    // Directions open a maps URL with daddr set to lat,lng, handled by
	                    // whatever app accepts ACTION_VIEW for it.
	                    String uri = "http://maps.google.com/?daddr=" + lat + "," + lng;
	                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	                    startActivity(intent);

	                    mActivity.mTracker = mActivity.getDefaultTracker();
	                    mActivity.mTracker.send(new HitBuilders.EventBuilder()
		                    .setCategory("Direction")
		                    .setAction("PlaceDetailView")
		                    .setLabel(name)
		                    .build());
                    }
                });

                // Save is ignored unless authorize is 1. An empty login_email shows the login
                // overlay, whose buttons lead through login_success back to saveFavorite;
                // otherwise the place is saved at once.
                pd_save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (authorize == 1) {
                            if (mActivity.login_email.equals("")) {
                                login_view.setVisibility(View.VISIBLE);
                            } else {
                                saveFavorite();
                            }
                        }
                    }
                });

                pd_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a known header URL, share loads the bitmap, writes it to a file and
                        // shares its content URI. onBitmapFailed is empty, so a failed load shares
                        // nothing.
                        if (photo_url != null && !photo_url.equals("")) {
                            // Kept in a field: Picasso holds its targets weakly.
                            Picasso.get().load(photo_url).into(share_target = new Target() {
                                @Override
                                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                    shareIt(getLocalBitmapUri(bitmap, context));
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            });
                        } else {
                            // Without a header photo, the share is text only.
                            shareIt(null);
                        }

	                    mActivity.mTracker = mActivity.getDefaultTracker();
	                    mActivity.mTracker.send(new HitBuilders.EventBuilder()
		                    .setCategory("Share")
		                    .setAction("PlaceDetailView")
		                    .setLabel(name)
		                    .build());
                    }
                });

                pd_report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignored unless authorize is 1; the place name and address are handed to
                        // the activity.
                        if (authorize == 1) {
                            // Should goto report page
                            mActivity.goReport(name, address);

	                        mActivity.mTracker = mActivity.getDefaultTracker();
	                        mActivity.mTracker.send(new HitBuilders.EventBuilder()
		                        .setCategory("Report")
		                        .setAction("PlaceDetailView")
		                        .setLabel(name)
		                        .build());
                        }
                    }
                });
				
			} else if (view_type == 3) {
				// Type 3 is the collapsible info section: address, website, phone and opening
				// hours.
				final RelativeLayout tab_box = holder.mView.findViewById(R.id.tab_box);
				final ImageView m_sec_arrow = holder.mView.findViewById(R.id.m_sec_arrow);
				final FrameLayout content_box = holder.mView.findViewById(R.id.content_box);
				final LinearLayout content_box_in = holder.mView.findViewById(R.id.content_box_in);
				LinearLayout info_addr = holder.mView.findViewById(R.id.info_addr);
				TextView m_addr = holder.mView.findViewById(R.id.m_addr);
				LinearLayout info_web = holder.mView.findViewById(R.id.info_web);
				TextView m_web = holder.mView.findViewById(R.id.m_web);
				LinearLayout info_tel = holder.mView.findViewById(R.id.info_tel);
				TextView m_tel = holder.mView.findViewById(R.id.m_tel);
				LinearLayout info_open = holder.mView.findViewById(R.id.info_open);
				TextView m_open = holder.mView.findViewById(R.id.m_open);
				TextView m_open2 = holder.mView.findViewById(R.id.m_open2);
				
				// Each info line is hidden when its value is empty.
				if (address != null && !address.equals("")) {
					m_addr.setText(address);
				} else {
					info_addr.setVisibility(View.GONE);
				}
				
				if (web != null && !web.equals("")) {
					m_web.setText(web);

                    // The web string is parsed as a URI exactly as received; no scheme is added.
                    m_web.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                        startActivity(intent);
                    });
				} else {
					info_web.setVisibility(View.GONE);
				}
				
				if (tel != null && !tel.equals("")) {
					m_tel.setText(tel);

                    m_tel.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel://" + tel));
                        startActivity(intent);
                    });
				} else {
					info_tel.setVisibility(View.GONE);
				}
				
				// Each entry is split on ": " and used only when exactly two parts result.
				// "Monday: 9:00 AM – 5:00 PM" gives ["Monday","9:00 AM – 5:00 PM"], because the
				// inner colons are not followed by a space. Days go to m_open and hours to
				// m_open2, one per line, so the two columns line up.
				if (opening_hours != null && opening_hours.length() > 0) {
					StringBuilder sb_d = new StringBuilder();
					StringBuilder sb_h = new StringBuilder();
					for (int j=0; j<opening_hours.length();j++) {
						try {
							String[] oh = opening_hours.getString(j).split(": ");
							if (oh.length == 2) {
								if (j!=0) {
									sb_d.append("\n");
									sb_d.append(oh[0]);
									sb_h.append("\n");
									sb_h.append(oh[1]);
								} else {
									sb_d.append(oh[0]);
									sb_h.append(oh[1]);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					m_open.setText(sb_d.toString());
					m_open2.setText(sb_h.toString());
				} else {
					info_open.setVisibility(View.GONE);
				}

				// Records the inner content height once, after the first layout, and removes the
				// listener so later animated layouts do not overwrite it. That height is the
				// expand target, so an expand tapped before the first layout would animate to 0.
				content_box_in.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						content_box_in.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						sec1_h = content_box_in.getMeasuredHeight();
						Log.d(DEBUGLABEL, "sec1_h = " + sec1_h);
					}
				});

				tab_box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Collapsing animates the outer box from its current height to 0;
						// expanding animates it to sec1_h. Both take 300 ms. The flag and arrow
						// flip when tapped, not when the animation ends.
						ValueAnimator anim = ValueAnimator.ofInt(content_box.getHeight(), 0);
						if (!sec1_on) {
							Log.d(DEBUGLABEL, "sec1_h = " + sec1_h);
							anim = ValueAnimator.ofInt(content_box.getHeight(), sec1_h);
						}
						anim.setDuration(300);
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(ValueAnimator valueAnimator) {
								int value = (int) valueAnimator.getAnimatedValue();

								// This cast requires content_box's parent to be a LinearLayout.
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content_box.getLayoutParams();
								lp.height = value;
								content_box.setLayoutParams(lp);
							}
						});
						if (!sec1_on) {
							m_sec_arrow.setImageResource(R.drawable.arrow_up);
							sec1_on = true;
						} else {
							m_sec_arrow.setImageResource(R.drawable.arrow_dn);
							sec1_on = false;
						}
						anim.start();
					}
				});
			} else if (view_type == 4) {
				// Type 4 shows the activity text with the same collapse mechanism, using sec2_on
				// and sec2_h.
				final RelativeLayout tab_box = holder.mView.findViewById(R.id.tab_box);
				final ImageView m_sec_arrow = holder.mView.findViewById(R.id.m_sec_arrow);
				final FrameLayout content_box = holder.mView.findViewById(R.id.content_box);
				final LinearLayout content_box_in = holder.mView.findViewById(R.id.content_box_in);
				TextView m_act = holder.mView.findViewById(R.id.m_act);

				if (activity != null && !activity.equals("")) {
					m_act.setText(activity);
				}

				content_box_in.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						content_box_in.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						sec2_h = content_box_in.getMeasuredHeight();
						Log.d(DEBUGLABEL, "sec2_h = " + sec2_h);
					}
				});

				tab_box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ValueAnimator anim = ValueAnimator.ofInt(content_box.getHeight(), 0);
						if (!sec2_on) {
							Log.d(DEBUGLABEL, "sec2_h = " + sec2_h);
							anim = ValueAnimator.ofInt(content_box.getHeight(), sec2_h);
						}
						anim.setDuration(300);
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(ValueAnimator valueAnimator) {
								int value = (int) valueAnimator.getAnimatedValue();

								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content_box.getLayoutParams();
								lp.height = value;
								content_box.setLayoutParams(lp);
							}
						});
						if (!sec2_on) {
							m_sec_arrow.setImageResource(R.drawable.arrow_up);
							sec2_on = true;
						} else {
							m_sec_arrow.setImageResource(R.drawable.arrow_dn);
							sec2_on = false;
						}
						anim.start();
					}
				});

			} else if (view_type == 5) {
				// Type 5 shows the description with the same collapse mechanism, using sec3_on and
				// sec3_h.
				final RelativeLayout tab_box = holder.mView.findViewById(R.id.tab_box);
				final ImageView m_sec_arrow = holder.mView.findViewById(R.id.m_sec_arrow);
				final FrameLayout content_box = holder.mView.findViewById(R.id.content_box);
				final LinearLayout content_box_in = holder.mView.findViewById(R.id.content_box_in);
				TextView m_desc = holder.mView.findViewById(R.id.m_desc);

				if (desc != null && !desc.equals("")) {
					m_desc.setText(desc);
				}

				content_box_in.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						content_box_in.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						sec3_h = content_box_in.getMeasuredHeight();
						Log.d(DEBUGLABEL, "sec3_h = " + sec3_h);
					}
				});

				tab_box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ValueAnimator anim = ValueAnimator.ofInt(content_box.getHeight(), 0);
						if (!sec3_on) {
							Log.d(DEBUGLABEL, "sec3_h = " + sec3_h);
							anim = ValueAnimator.ofInt(content_box.getHeight(), sec3_h);
						}
						anim.setDuration(300);
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(ValueAnimator valueAnimator) {
								int value = (int) valueAnimator.getAnimatedValue();

								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content_box.getLayoutParams();
								lp.height = value;
								content_box.setLayoutParams(lp);
							}
						});
						if (!sec3_on) {
							m_sec_arrow.setImageResource(R.drawable.arrow_up);
							sec3_on = true;
						} else {
							m_sec_arrow.setImageResource(R.drawable.arrow_dn);
							sec3_on = false;
						}
						anim.start();
					}
				});

			} else if (view_type == 6) {
				// Type 6 is a video row; its video id is read from the row entry rather than a
				// field.
				String ytlname = "";
				try {
					ytlname = tmp_item.getString("youtube_link");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final String fytlname = ytlname;

                RelativeLayout vdobox = holder.mView.findViewById(R.id.vdobox);
				final YouTubeThumbnailView thumbnail = holder.mView.findViewById(R.id.thumbnail);
                ImageView playButton = holder.mView.findViewById(R.id.vdobut);

                // The box height is a 343:193 ratio of the window width less 32dp, plus 16dp. With
                // win_w 1080, dpToPx(32)=96 and dpToPx(16)=48: 984/343*193 = 553.68, rounded to
                // 554, plus 48 = 602.
                int total_w = mActivity.win_w;
                double tmp_w = total_w - mActivity.dpToPx(32);

                int bpm = mActivity.dpToPx(16);
                int bh = (int) (Math.round(tmp_w / 343 * 193) + bpm);
                vdobox.getLayoutParams().height = bh;

                // Once initialised, the loader is given the video id and is released after the
                // thumbnail loads. Thumbnail errors and initialisation failure leave the view
                // blank.
                thumbnail.initialize("YOUR_YOUTUBE_API_KEY", new YouTubeThumbnailView.OnInitializedListener(){
					public void onInitializationSuccess(YouTubeThumbnailView view, final YouTubeThumbnailLoader loader) {
                        loader.setVideo(fytlname);
                        loader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                            public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {
								loader.release();
                            }

                            public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
                            }
                        });
					}
					
                    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) { }
                });

				playButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
						// Opens the standalone player at 0 ms with autoplay on and lightbox mode
						// off. Request code 1 is matched in onActivityResult.
						Intent intent = YouTubeStandalonePlayer.createVideoIntent(mActivity, "YOUR_YOUTUBE_API_KEY", fytlname, 0, true, false);
                        startActivityForResult(intent, 1);
					}
				});

			}
		}

	    @Override
	    public int getItemCount() {
	        return mDataset.length();
	    }
	}

	/**
	 * Builds an ACTION_SEND intent: the image stream is attached only when the URI is usable, the
	 * subject is name and the text is the store link for this package. The type stays image/png
	 * even without an image, and the intent goes through a chooser.
	 */
	void shareIt(Uri imageUri) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (imageUri != null && !imageUri.toString().equals("")) {
			sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		}

		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, name);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());

		sharingIntent.setType("image/png");
		startActivity(Intent.createChooser(sharingIntent, "Share with"));
	}

	/**
	 * Writes the bitmap as PNG into the app-specific external Pictures directory, using a
	 * timestamped name so each share gets a new file. It returns a FileProvider content URI under
	 * the app's provider authority, or null after an IOException. PNG is lossless, so the quality
	 * value 90 has no effect.
	 */
	public static Uri getLocalBitmapUri(Bitmap bmp, Context context) {
		Uri bmpUri = null;
		try {
			File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			bmpUri = FileProvider.getUriForFile(context, "th.go.sollanex.CulturalMapAR.provider", file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmpUri;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the video player. For a non-OK result, initialisation errors that the user can
        // resolve show the library's error dialog.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                YouTubeInitializationResult errorReason = YouTubeStandalonePlayer.getReturnedInitializationResult(data);
                if (errorReason.isUserRecoverableError()) {
                    errorReason.getErrorDialog(mActivity, 0).show();
                }
            }
        }
    }

    /**
     * Adds this place to the activity's favourites unless an entry with the same place_id exists.
     * The list is stored locally as {"favorites":[...]} under "favorite", and then
     * mActivity.saveFavorite is called; the reply only decides whether the success dialog appears.
     * A duplicate shows the duplicate dialog and sends no request.
     */
    public void saveFavorite() {
        Boolean is_saved = false;
        for (int i = 0; i < mActivity.favlist.length(); i++) {
            try {
                JSONObject tmp = mActivity.favlist.getJSONObject(i);
                String cpid = tmp.getString("place_id");
                // No break, so the loop runs to the end; the outcome is the same. Entries without
                // "place_id" throw and are skipped.
                if (cpid.equals(this_placeid)) {
                    is_saved = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!is_saved) {
            // Save data
            try {
                JSONObject jj = new JSONObject();
                jj.put("name", name);
                jj.put("place_id", this_placeid);
                // The local list and preferences change before the server replies, so the place
                // stays saved locally whatever the reply says.
                mActivity.favlist.put(jj);

                JSONObject fjson = new JSONObject();
                fjson.put("favorites", mActivity.favlist);

                SharedPreferences.Editor ed = settings.edit();
                ed.putString("favorite", fjson.toString());
                ed.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            final String session_id = mActivity.getSessionID();
            final BroadcastReceiver tmp_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Boolean success = false;
                    if (intent != null && intent.hasExtra("result")) {
                        String data = intent.getStringExtra("result");
                        if (data != null && !data.equals("{}")) {
                            try {
                                // This analytics event is sent for every non-empty reply, before
                                // the result is checked.
                                mActivity.mTracker = mActivity.getDefaultTracker();
                                mActivity.mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Save Favorite")
                                        .setAction("PlaceDetailView")
                                        .setLabel(name)
                                        .build());

                                JSONObject result_obj = new JSONObject(data);

                                String session_id = result_obj.getJSONObject("request_obj").getString("session_id");
                                String event_label = "api_call_" + session_id;
                                BroadcastReceiver tmp_br = mActivity.local_broadcast_list.get(event_label);
                                if (tmp_br != null) {
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(tmp_br);
                                }
                                mActivity.local_broadcast_list.remove(event_label);

                                // A false result shows no dialog, and the local entry remains.
                                success = result_obj.getBoolean("result");

                                if (success) {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(mActivity.getResources().getString(R.string.Save_Fav_Success))
                                            .setMessage(mActivity.getResources().getString(R.string.Save_Fav_Success_Msg))
                                            .setPositiveButton(mActivity.getResources().getString(R.string.Close), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

            String event_label = "api_call_" + session_id;
            mActivity.local_broadcast_list.put(event_label, tmp_receiver);
            BroadcastReceiver l = mActivity.local_broadcast_list.get(event_label);
            if (l != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(l, new IntentFilter(event_label));
            }

            mActivity.saveFavorite(session_id);
        } else {
            new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getResources().getString(R.string.Save_Fav_Dup))
                    .setMessage(mActivity.getResources().getString(R.string.Save_Fav_Dup_Msg))
                    .setPositiveButton(mActivity.getResources().getString(R.string.Close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
        }
    }

    /**
     * Runs after a login broadcast. It asks the activity to load the server's favourites. On
     * success with a "favorites" array, it replaces favlist, stores the reply and calls
     * saveFavorite, so the duplicate check runs against the server list. Example: if the server
     * list already holds this place_id, the duplicate dialog appears instead of a second save.
     */
    public void login_success() {
        final String session_id = mActivity.getSessionID();
        final BroadcastReceiver tmp_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Boolean success = false;
                if (intent != null && intent.hasExtra("result")) {
                    String data = intent.getStringExtra("result");
                    if (data != null && !data.equals("{}")) {
                        try {
                            JSONObject result_obj = new JSONObject(data);

                            String session_id = result_obj.getJSONObject("request_obj").getString("session_id");
                            String event_label = "api_call_" + session_id;
                            BroadcastReceiver tmp_br = mActivity.local_broadcast_list.get(event_label);
                            if (tmp_br != null) {
                                LocalBroadcastManager.getInstance(context).unregisterReceiver(tmp_br);
                            }
                            mActivity.local_broadcast_list.remove(event_label);

                            success = result_obj.getBoolean("result");

                            if (success) {
                                if (result_obj.has("favorites")) {
                                    mActivity.favlist = result_obj.getJSONArray("favorites");

                                    SharedPreferences.Editor ed_set = settings.edit();
                                    // The stored value is the whole reply object, which carries
                                    // "favorites" next to "result" and "request_obj".
                                    ed_set.putString("favorite", result_obj.toString());
                                    ed_set.apply();

                                    saveFavorite();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        String event_label = "api_call_" + session_id;
        mActivity.local_broadcast_list.put(event_label, tmp_receiver);
        BroadcastReceiver l = mActivity.local_broadcast_list.get(event_label);
        if (l != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(l, new IntentFilter(event_label));
        }

        // Called only after the receiver is registered, so the favourites reply reaches it.
        mActivity.loadFavorite(session_id);
    }
}
