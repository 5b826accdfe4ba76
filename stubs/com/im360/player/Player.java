// Stand-in for the com.im360 360-degree video renderer SDK, which no registry serves. It draws
// nothing: it plays through android.media.MediaPlayer and keeps only what the app calls.
package com.im360.player;

import android.media.MediaPlayer;
import android.view.View;

import com.im360.scene.BasicScene;

import java.io.File;
import java.io.IOException;

public class Player {
    public enum ViewMode { STANDARD, SIDE_BY_SIDE_3D }

    private final MediaPlayer _mediaPlayer = new MediaPlayer();
    private final BasicScene _scene;
    IPlayerDelegate _delegate;
    private ViewMode _viewMode;
    private boolean _paused = false;

    Player(View view) {
        _scene = new BasicScene(_mediaPlayer, view);
    }

    public void setPlayerDelegate(IPlayerDelegate delegate) {
        _delegate = delegate;
    }

    public BasicScene getScene() {
        return _scene;
    }

    /** Starts playing the file; false when it does not exist or can't be opened. */
    public boolean loadMedia(String path) {
        if (!new File(path).exists()) {
            return false;
        }
        try {
            _mediaPlayer.setDataSource(path);
            _mediaPlayer.prepare();
        } catch (IOException e) {
            return false;
        }
        _mediaPlayer.start();
        return true;
    }

    public void setViewMode(ViewMode viewMode) {
        _viewMode = viewMode;
    }

    public ViewMode getViewMode() {
        return _viewMode;
    }

    public void pause() {
        if (_mediaPlayer.isPlaying()) {
            _mediaPlayer.pause();
            _paused = true;
        }
    }

    void resume() {
        if (_paused) {
            _paused = false;
            _mediaPlayer.start();
        }
    }

    void stop() {
        _mediaPlayer.stop();
    }

    void release() {
        // As on a device, a released player reports no completion, not even after an error.
        _mediaPlayer.setOnCompletionListener(null);
        _mediaPlayer.release();
    }
}
