// Stand-in for the com.im360 360-degree video renderer SDK, which no registry serves. It draws
// nothing: it plays through android.media.MediaPlayer and keeps only what the app calls.
package com.im360.event;

public class TapEvent extends Event {
    private final float _screenX;
    private final float _screenY;

    public TapEvent(float screenX, float screenY) {
        _screenX = screenX;
        _screenY = screenY;
    }

    public float getScreenX() {
        return _screenX;
    }

    public float getScreenY() {
        return _screenY;
    }
}
