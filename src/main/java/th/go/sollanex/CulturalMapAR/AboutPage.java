/*
 * Fragment for the About screen: it inflates about_page, makes its content text scroll, sets the
 * title from the About string, sends taps on the back button to the activity's onBackPressed, and
 * reports an "About" screen view to the activity's analytics tracker. All of this is done once in
 * onCreateView.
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

public class AboutPage extends Fragment {

    String DEBUGLABEL = "My App";
    Boolean is_load = false;

    View thisfragment;
    private Context context;
    public SharedPreferences settings;
    MainActivity mActivity;

    ImageView back_but;
    TextView page_title;

    TextView content;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        thisfragment = inflater.inflate(R.layout.about_page,container, false);
        context = getContext();

        mActivity = (MainActivity) getActivity();

        // Opens the activity's "Uset" preferences in private mode, but only when the fragment has
        // an activity.
        if (mActivity != null) {
            settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);
        }

        back_but = thisfragment.findViewById(R.id.back_but);
        page_title = thisfragment.findViewById(R.id.page_title);

        content = thisfragment.findViewById(R.id.content);

        // Lets the TextView scroll its own text by touch, so long content can be read without a
        // surrounding ScrollView.
        content.setMovementMethod(new ScrollingMovementMethod());
        page_title.setText(mActivity.getResources().getText(R.string.About));

        back_but.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mActivity.onBackPressed();
            }
        });

        // ---- Google Analytics Tracking for This Page --------------------------
        mActivity.mTracker = mActivity.getDefaultTracker();
        // The screen name is set on the shared tracker before the hit is sent, so the screen view
        // is recorded under "About".
        mActivity.mTracker.setScreenName("About");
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
    }

}
