// Stand-in for the com.im360 360-degree video renderer SDK, which no registry serves. It draws
// nothing: it plays through android.media.MediaPlayer and keeps only what the app calls.
package com.im360.scene;

/**
 * A camera at the origin. Rotation is in degrees: x pitch (positive looks up), y yaw (positive
 * turns left), z roll. At rotation 0 the view's centre looks along -Z, with +X right and +Y up.
 */
public class Camera {
    float _fov = 90;
    private float _rotationX, _rotationY, _rotationZ;

    /** Vertical field of view in degrees. */
    public void setFov(float fov) {
        _fov = fov;
    }

    public void setRotation(float x, float y, float z) {
        _rotationX = x;
        _rotationY = y;
        _rotationZ = z;
    }

    /** Nothing is drawn, so there are no eyes to offset. */
    public void setMixingOffsetFlags(int flags) {
    }

    /** A direction seen from the camera as a unit direction in the scene: roll, then pitch, then yaw. */
    float[] toScene(double x, double y, double z) {
        double roll = Math.toRadians(_rotationZ), pitch = Math.toRadians(_rotationX), yaw = Math.toRadians(_rotationY);
        double x1 = x * Math.cos(roll) - y * Math.sin(roll);
        double y1 = x * Math.sin(roll) + y * Math.cos(roll);
        double y2 = y1 * Math.cos(pitch) - z * Math.sin(pitch);
        double z2 = y1 * Math.sin(pitch) + z * Math.cos(pitch);
        double x3 = x1 * Math.cos(yaw) + z2 * Math.sin(yaw);
        double z3 = -x1 * Math.sin(yaw) + z2 * Math.cos(yaw);
        double length = Math.sqrt(x3 * x3 + y2 * y2 + z3 * z3);
        return new float[]{(float) (x3 / length), (float) (y2 / length), (float) (z3 / length)};
    }
}
