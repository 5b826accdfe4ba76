// Stand-in for the com.im360 360-degree video renderer SDK, which no registry serves. It draws
// nothing: it plays through android.media.MediaPlayer and keeps only what the app calls.
package com.im360.math;

public class Ray3 {
    public float[] origin;
    public float[] direction;

    public Ray3(float[] origin, float[] direction) {
        this.origin = origin;
        this.direction = direction;
    }
}
