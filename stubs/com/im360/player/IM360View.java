// Stand-in for the com.im360 360-degree video renderer SDK, which no registry serves. It draws
// nothing: it plays through android.media.MediaPlayer and keeps only what the app calls.
package com.im360.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.im360.event.TapEvent;

public class IM360View extends View {
    private final Player _player = new Player(this);
    private boolean _initialized = false;
    private boolean _destroyed = false;

    public IM360View(Context context) {
        super(context);
    }

    public Player getPlayer() {
        return _player;
    }

    /** The first call tells the delegate that the player is ready; later calls resume playback. */
    public void resume() {
        if (_initialized) {
            _player.resume();
            return;
        }
        _initialized = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _player._delegate.onPlayerInitialized();
            }
        });
    }

    public void pause() {
        _player.pause();
    }

    public void stop() {
        _player.stop();
    }

    public void destroy() {
        if (_destroyed) {
            return;
        }
        _destroyed = true;
        _player.release();
        _player._delegate.onPlayerDestroy();
    }

    /** A touch that goes down and up is a tap on the scene. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            _player.getScene().dispatchEvent(new TapEvent(event.getX(), event.getY()));
        }
        return true;
    }
}
