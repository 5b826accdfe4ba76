// Stand-in for the com.im360 360-degree video renderer SDK, which no registry serves. It draws
// nothing: it plays through android.media.MediaPlayer and keeps only what the app calls.
package com.im360.scene;

/** A square of the given size at a position; its texture is not drawn. */
public class PlaneNode extends Node {
    public PlaneNode(String texturePath, float[] position, float size, Node.ProjectionMode projectionMode, int flags) {
        super(position, size);
    }
}
