// Stand-in for the Google Maps SDK class of the same name: a camera move the stand-in map applies.
package com.google.android.gms.maps;

public final class CameraUpdate {
    interface Move {
        void apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
