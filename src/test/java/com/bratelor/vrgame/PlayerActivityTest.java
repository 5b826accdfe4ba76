/*
 * Drives PlayerActivity through empty clip files and Robolectric's shadow MediaPlayer. Every clip
 * reports a 60-second length unless a test changes the shared info field. The tests check the
 * screen built for each view mode, the loading dialog, and the wake lock and pause across
 * lifecycle changes. They also check the chain s1 → s2 → ending → s2 and which taps open an
 * ending. Time moves by idling the main looper. tick() also lets the activity's own timer run.
 * look() and tap() aim the camera and touch the view's centre.
 */
package com.bratelor.vrgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.im360.player.IM360View;
import com.im360.player.Player;
import com.im360.scene.BasicScene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /** Where the five tap targets of s2 lie, for e1.mp4 to e5.mp4. */
    private static final float[][] TARGETS = {{6.36f, -6.49f, -4.17f}, {4.88f, -6.38f, -5.95f},
            {2.84f, -3.46f, -8.94f}, {-0.96f, -3.81f, -9.2f}, {7.95f, -5.71f, 2.03f}};
    /**
     * Ends with a slash, so clip names are appended directly.
     */
    private final String folder = Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/";
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Duration 60000 ms. It is a field, not a constant, because tests change it or replace it
     * before opening a player.
     */
    private ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);

    @Before
    public void putClips() throws IOException {
        new File(folder).mkdirs();
        for (String name : new String[]{"s1.mp4", "s2.mp4", "e1.mp4", "e2.mp4", "e3.mp4", "e4.mp4", "e5.mp4"}) {
            new File(folder + name).createNewFile();
        }
        // The lambda reads the field on each call, so reassigning info affects players opened
        // afterwards.
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
    }

    @Test
    public void playBuildsTheScreenForTheViewModeAndHoldsTheWakeLockWhileResumed() {
        // Each row is extraVM, the expected projection, then the expected Player.ViewMode.
        String[][] modes = {{"1", "eq", "STANDARD"}, {"2", "eq", "SIDE_BY_SIDE_3D"}, {"3", "pl", "STANDARD"}, {"4", "pl", "SIDE_BY_SIDE_3D"}};
        // After the loop this holds the last player, opened in mode "4".
        ActivityController<PlayerActivity> controller = null;
        for (String[] mode : modes) {
            controller = open(clip("s1.mp4", mode[0]));
            assertEquals(mode[1], scene(controller.get()).getProjection());
            assertEquals(Player.ViewMode.valueOf(mode[2]), view(controller.get()).getPlayer().getViewMode());
        }
        BasicScene scene = scene(controller.get());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(scene.getPaused());
        assertTrue(wakeLock.isHeld());
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, controller.get().getWindow().getDecorView().getSystemUiVisibility() & hidden);

        controller.pause().resume(); // a system dialog over the player
        // A full stop, unlike the pause above, is expected to pause the scene and release the wake
        // lock.
        controller.pause().stop();
        assertTrue(scene.getPaused());
        assertFalse(wakeLock.isHeld());
        controller.restart().resume();
        assertFalse(scene.getPaused());
        assertTrue(wakeLock.isHeld());
    }

    @Test
    public void loadingDialogShowsUntilPlaybackHasADuration() throws Exception {
        // At 1000 ms the player reports that buffering has started.
        info.scheduleInfoAtOffset(1000, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        info.duration = 0; // the length is not known yet
        open(clip("s1.mp4", "3"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading...", shadowOf(dialog).getMessage().toString());

        // Moving one second reaches the buffering event, and tick() lets the timer update the
        // message.
        looper.idleFor(1, TimeUnit.SECONDS);
        tick();
        assertTrue(dialog.isShowing());
        assertEquals("Buffering...", shadowOf(dialog).getMessage().toString());

        // Once a length is known, the next timer tick is expected to dismiss the dialog.
        info.duration = 60000;
        tick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void clipsChainIntoS2AndS2EndsOnTheEndingImage() throws Exception {
        PlayerActivity s1 = open(clip("s1.mp4", "3")).get();
        // Sixty seconds reaches the end of the 60000 ms clip and fires completion.
        looper.idleFor(60, TimeUnit.SECONDS);
        Intent next = shadowOf(s1).getNextStartedActivity();
        assertEquals(folder + "s2.mp4", next.getStringExtra("mediaFile"));
        assertEquals("1", next.getStringExtra("extraVM"));
        // Coming from s1 there is no position to restore.
        assertFalse(next.hasExtra("time"));
        assertTrue(s1.isFinishing());

        // An ending opened with a time in s2 returns to s2 with that time when it finishes.
        PlayerActivity e1 = open(clip("e1.mp4", "3").putExtra("time", 52.4f)).get();
        looper.idleFor(60, TimeUnit.SECONDS);
        next = shadowOf(e1).getNextStartedActivity();
        assertEquals(folder + "s2.mp4", next.getStringExtra("mediaFile"));
        assertEquals("1", next.getStringExtra("extraVM"));
        assertEquals(52.4f, next.getFloatExtra("time", 0), 0);

        PlayerActivity s2 = open(next).get();
        // BasicScene.setTime seeks in whole seconds, so the check allows half a second around 53
        // rather than 52.4.
        assertEquals(53f, scene(s2).getTime(), 0.5f);
        tick();
        // Starting near 53 s, seven more seconds reach the 60-second end, where the ending image
        // shows.
        looper.idleFor(7, TimeUnit.SECONDS);
        ImageView cross = s2.findViewById(R.id.cross);
        assertEquals(View.VISIBLE, cross.getVisibility());
        assertEquals(R.drawable.ending, shadowOf(cross.getDrawable()).getCreatedFromResId());
        look(s2, TARGETS[0]);
        tap(s2);
        // Once the ending image shows, a tap on a target starts nothing.
        assertNull(shadowOf(s2).getNextStartedActivity());
    }

    @Test
    public void tapBeforeFortySecondsOrBesideTheTargetsStartsNothing() throws Exception {
        PlayerActivity s2 = open(clip("s2.mp4", "1")).get();
        // Thirty seconds, before the forty-second point.
        looper.idleFor(30, TimeUnit.SECONDS);
        tick();
        look(s2, TARGETS[0]);
        tap(s2);
        // 30 + 11 = 41 s, now past forty.
        looper.idleFor(11, TimeUnit.SECONDS);
        tick();
        // Pitch 20 looks upward. Every target has a negative y, so look() aims each one below the
        // horizon, and this ray misses them all.
        scene(s2).getCamera().setRotation(20, 0, 0);
        tap(s2);
        assertNull(shadowOf(s2).getNextStartedActivity());
    }

    @Test
    public void tapOnATargetAfterFortySecondsOpensItsEnding() throws Exception {
        for (int n = 1; n <= 5; n++) {
            PlayerActivity s2 = open(clip("s2.mp4", "1")).get();
            // Forty-one seconds puts the tap just after the forty-second point.
            looper.idleFor(41, TimeUnit.SECONDS);
            tick();
            look(s2, TARGETS[n - 1]);
            tap(s2);
            Intent next = shadowOf(s2).getNextStartedActivity();
            assertEquals(folder + "e" + n + ".mp4", next.getStringExtra("mediaFile"));
            assertEquals("3", next.getStringExtra("extraVM"));
            // The ending gets s2's position at the tap, so returning resumes there.
            assertEquals(scene(s2).getTime(), next.getFloatExtra("time", 0), 0);
            assertTrue(s2.isFinishing());
        }
    }

    @Test
    public void backFromAnEndingReopensS2AndFromS2Closes() {
        PlayerActivity e2 = open(clip("e2.mp4", "3").putExtra("time", 52.4f)).get();
        e2.onBackPressed();
        Intent next = shadowOf(e2).getNextStartedActivity();
        assertEquals(folder + "s2.mp4", next.getStringExtra("mediaFile"));
        assertEquals("1", next.getStringExtra("extraVM"));
        assertEquals(52.4f, next.getFloatExtra("time", 0), 0);
        assertTrue(e2.isFinishing());

        PlayerActivity s2 = open(clip("s2.mp4", "1")).get();
        s2.onBackPressed();
        assertTrue(s2.isFinishing());
        assertNull(shadowOf(s2).getNextStartedActivity());
    }

    @Test
    public void missingFileAndFatalErrorsCloseThePlayerOtherErrorsRestartTheStream() {
        // putClips never creates none.mp4, so loadMedia fails and the player closes.
        assertTrue(open(clip("none.mp4", "3")).get().isFinishing());
        for (int what : new int[]{MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_UNKNOWN}) {
            // A fresh info is needed so an error scheduled in an earlier round does not carry
            // over.
            info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(1000, what, 0);
            PlayerActivity s1 = open(clip("s1.mp4", "3")).get();
            looper.idleFor(1, TimeUnit.SECONDS);
            assertTrue(s1.isFinishing());
            assertNull(shadowOf(s1).getNextStartedActivity());
        }
        info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_IO, 0);
        PlayerActivity s1 = open(clip("s1.mp4", "3")).get();
        looper.idleFor(1, TimeUnit.SECONDS);
        // An I/O error is expected to restart the stream, leaving the player open and playing.
        assertFalse(s1.isFinishing());
        assertFalse(scene(s1).getPaused());
    }

    /** The intent that MainActivity and PlayerActivity send for a clip. */
    private Intent clip(String name, String viewMode) {
        return new Intent().putExtra("mediaFile", folder + name).putExtra("extraVM", viewMode);
    }

    private static ActivityController<PlayerActivity> open(Intent intent) {
        // Window focus is given because the immersive flags are checked after it.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().windowFocusChanged(true);
    }

    private static IM360View view(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the content view's first child is a group whose first child is the IM360View.
        return (IM360View) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static BasicScene scene(Activity activity) {
        return view(activity).getPlayer().getScene();
    }

    /** Lets the activity's timer tick. */
    private void tick() throws InterruptedException {
        // A real sleep lets the timer fire, and idle() then runs what it posted.
        Thread.sleep(1000);
        looper.idle();
    }

    /** Turns the camera as a head would, so that the view's centre looks at the point. */
    private static void look(Activity activity, float[] point) {
        // Pitch is asin(y/d) and yaw is atan2(-x, -z); the camera faces -z at zero rotation. For
        // TARGETS[2], d ≈ 10.0, so pitch ≈ -20.2° and yaw ≈ -17.6°.
        double distance = Math.sqrt(point[0] * point[0] + point[1] * point[1] + point[2] * point[2]);
        scene(activity).getCamera().setRotation((float) Math.toDegrees(Math.asin(point[1] / distance)),
                (float) Math.toDegrees(Math.atan2(-point[0], -point[2])), 0);
    }

    /** Taps the centre of the view. */
    private static void tap(Activity activity) {
        View view = view(activity);
        long now = SystemClock.uptimeMillis();
        // The centre pixel maps to the ray straight along the camera's view.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // IM360View turns only ACTION_UP into a TapEvent; the down event completes the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
