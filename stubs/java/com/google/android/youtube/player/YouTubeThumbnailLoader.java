// Stand-in for the YouTube thumbnail loader: no thumbnail can be fetched here, so a video's
// thumbnail is a plain dark placeholder.
package com.google.android.youtube.player;

import android.graphics.drawable.ColorDrawable;

public final class YouTubeThumbnailLoader {

    public enum ErrorReason { NETWORK_ERROR, INTERNAL_ERROR }

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason reason);
    }

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private String videoId;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setVideo(String videoId) {
        this.videoId = videoId;
        view.post(this::show);
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    public void release() {
    }

    /**
     * This always reports success with a fixed dark colour, whereas the API loads the real
     * thumbnail and can report errors.
     */
    private void show() {
        view.setImageDrawable(new ColorDrawable(0xFF303030));
        if (listener != null) listener.onThumbnailLoaded(view, videoId);
    }
}
