// Stand-in for the com.im360 360-degree video renderer SDK, which no registry serves. It draws
// nothing: it plays through android.media.MediaPlayer and keeps only what the app calls.
package com.im360.scene;

public class Node {
    public enum ProjectionMode { PROJECTION_VIEWPLANE }

    final float[] _position;
    final float _size;

    Node(float[] position, float size) {
        _position = position;
        _size = size;
    }
}
