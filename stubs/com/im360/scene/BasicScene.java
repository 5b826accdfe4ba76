// Stand-in for the com.im360 360-degree video renderer SDK, which no registry serves. It draws
// nothing: it plays through android.media.MediaPlayer and keeps only what the app calls.
package com.im360.scene;

import android.media.MediaPlayer;
import android.view.View;

import com.im360.event.Event;
import com.im360.event.EventListener;
import com.im360.math.Ray3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The scene around one media player: its clock, the screen's projection, nodes, camera and taps. */
public class BasicScene {
    private final MediaPlayer _mediaPlayer;
    private final View _view;
    private final Camera _camera = new Camera();
    private final List<Node> _children = new ArrayList<Node>();
    private final List<EventListener> _listeners = new ArrayList<EventListener>();
    private String _projection;

    public BasicScene(MediaPlayer mediaPlayer, View view) {
        _mediaPlayer = mediaPlayer;
        _view = view;
    }

    /** Keeps the projection ("eq" or "pl") that the metadata names. */
    public void buildScreenFromMeta(String meta) {
        try {
            _projection = new JSONObject(meta).getString("proj");
        } catch (JSONException e) {
            _projection = null;
        }
    }

    public String getProjection() {
        return _projection;
    }

    /** The media player's events reach the listeners set below; there is nothing more to register. */
    public void registerMediaEvents() {
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        _mediaPlayer.setOnBufferingUpdateListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        _mediaPlayer.setOnInfoListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        _mediaPlayer.setOnErrorListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        _mediaPlayer.setOnCompletionListener(listener);
    }

    /** An index below 0 adds the node last. */
    public void addChild(Node node, int index) {
        _children.add(index < 0 ? _children.size() : index, node);
    }

    public Camera getCamera() {
        return _camera;
    }

    /** Seeks to the given second. */
    public void setTime(int time) {
        _mediaPlayer.seekTo(time * 1000);
    }

    /** The screen lies straight ahead, so the camera faces it turned by the given offset. */
    public void pointCameraAtScreen(float x, float y, float z) {
        _camera.setRotation(x, y, z);
    }

    public boolean getPaused() {
        return !_mediaPlayer.isPlaying();
    }

    /** The playback position in seconds. */
    public float getTime() {
        return _mediaPlayer.getCurrentPosition() / 1000f;
    }

    /** The media's length in seconds. */
    public float getDuration() {
        return _mediaPlayer.getDuration() / 1000f;
    }

    public void addEventListener(EventListener listener) {
        _listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        _listeners.remove(listener);
    }

    /** Hands an event to each listener. */
    public void dispatchEvent(Event event) {
        for (EventListener listener : new ArrayList<EventListener>(_listeners)) {
            listener.handleEvent(event);
        }
    }

    /** The ray from the camera through a pixel of the view. */
    public Ray3 getRayFromScreen(float x, float y) {
        float width = _view.getWidth(), height = _view.getHeight();
        double halfHeight = Math.tan(Math.toRadians(_camera._fov) / 2);
        return new Ray3(new float[3], _camera.toScene((2 * x / width - 1) * halfHeight * width / height,
                (1 - 2 * y / height) * halfHeight, -1));
    }

    /** The nearest node in front of the ray's origin whose position lies within half its size of the ray. */
    public Node hitTest(Ray3 ray) {
        Node nearest = null;
        float nearestAlong = Float.MAX_VALUE;
        for (Node child : _children) {
            float dx = child._position[0] - ray.origin[0];
            float dy = child._position[1] - ray.origin[1];
            float dz = child._position[2] - ray.origin[2];
            float along = dx * ray.direction[0] + dy * ray.direction[1] + dz * ray.direction[2];
            float offSquared = dx * dx + dy * dy + dz * dz - along * along;
            if (along > 0 && along < nearestAlong && offSquared <= child._size * child._size / 4) {
                nearest = child;
                nearestAlong = along;
            }
        }
        return nearest;
    }
}
