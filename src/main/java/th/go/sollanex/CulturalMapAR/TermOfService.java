/*
 * Shows the terms and conditions page. onCreateView inflates the layout, makes the content text
 * scrollable, titles the page, sends the back button to the activity and records a "Term of
 * Service" screen view on the activity's shared tracker. It registers no receivers, so its
 * lifecycle overrides only call the base class.
 */
package th.go.sollanex.CulturalMapAR;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

public class TermOfService extends Fragment {

    String DEBUGLABEL = "My App";
    View thisfragment;
    ImageView back_but;
    TextView page_title;
    TextView content;
    MainActivity mActivity;
    public SharedPreferences settings;

    Boolean is_load = false;
    private Context context;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisfragment = inflater.inflate(R.layout.tos_page, container, false);
        context = getContext();
        mActivity = (MainActivity) getActivity();
        if(mActivity != null){
            settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);
        }
        back_but = thisfragment.findViewById(R.id.back_but);
        page_title = thisfragment.findViewById(R.id.page_title);
        content = thisfragment.findViewById(R.id.content);
        // Lets the TextView scroll long text by itself, without a surrounding ScrollView.
        content.setMovementMethod(new ScrollingMovementMethod());

        // The title is set once; no change_lang receiver refreshes it here.
        page_title.setText(mActivity.getResources().getText(R.string.Term_Condition));

        back_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        // Obtain the shared Tracker instance.
        mActivity.mTracker = mActivity.getDefaultTracker();
        // Named before sending so the hit is counted under this screen.
        mActivity.mTracker.setScreenName("Term of Service");
        mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Set only after the view and listener are wired.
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
}
