// Stand-in for the YouTube standalone player: the YouTube app is not rebuilt, so the video opens
// through a plain view intent for its page.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {
    static final String EXTRA_RESULT = "initialization_result";

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
                                           int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId + "&t=" + timeMillis / 1000));
    }

    /** A result without the player's answer means the player never ran: the app is missing. */
    public static YouTubeInitializationResult getReturnedInitializationResult(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_RESULT)) return YouTubeInitializationResult.SERVICE_MISSING;
        return YouTubeInitializationResult.valueOf(data.getStringExtra(EXTRA_RESULT));
    }
}
