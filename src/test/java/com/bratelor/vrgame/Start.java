package com.bratelor.vrgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a phone's launcher would, with Robolectric as the host:
 * mvn -q test -Dtest=Start -Dobb=PATH [-Dclip=SECONDS]. It does the device's part: puts the
 * expansion file where Google Play puts it, gives every clip a length, opens MainActivity and each
 * activity that the shown one starts, and steps the clock until the ending image shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final ShadowLooper _looper = shadowOf(Looper.getMainLooper());
    private Dialog _dialog;
    private CharSequence _message;

    @Test
    public void start() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File obb = new File(storage, "Android/obb/com.bratelor.vrgame/main.1.com.bratelor.vrgame.obb");
        obb.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("obb")).toPath(), obb.toPath());
        int clip = Integer.getInteger("clip", 60) * 1000;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(clip, 0));
        ActivityController<? extends Activity> shown = open(MainActivity.class, null);
        for (int second = 0; second < 300 && !endingShown(shown.get()); second++) {
            step();
            Intent next = shadowOf(shown.get()).getNextStartedActivity();
            if (next != null) {
                System.out.println("started " + next.getComponent().getShortClassName() + " " + next.getExtras());
                shown.pause().stop().destroy();
                shown = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            _looper.idleFor(1, TimeUnit.SECONDS);
            printDialog();
        }
        System.out.println(endingShown(shown.get()) ? "ending image shown" : "no ending image");
        for (File file : new File(storage, "PerfectHyde").listFiles()) {
            System.out.println("PerfectHyde/" + file.getName() + " " + file.length() + " bytes");
        }
    }

    /** Creates and resumes an activity, lets the threads it starts post their work, then shows it. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> type, Intent intent)
            throws InterruptedException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent)
                .create().start().postCreate(null).resume();
        step();
        return controller.visible().topActivityResumed(true).windowFocusChanged(true);
    }

    /** Lets the app's own threads and timers run, then runs what they posted, one task at a time. */
    private void step() throws InterruptedException {
        Thread.sleep(100);
        while (!_looper.isIdle()) {
            _looper.runOneTask();
            printDialog();
        }
    }

    private void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProgressDialog && dialog.isShowing()) {
            CharSequence message = shadowOf((ProgressDialog) dialog).getMessage();
            if (dialog != _dialog || !message.equals(_message)) {
                System.out.println("dialog: " + message);
                _dialog = dialog;
                _message = message;
            }
        }
    }

    private static boolean endingShown(Activity activity) {
        ImageView cross = activity.findViewById(R.id.cross);
        return cross != null && cross.getVisibility() == View.VISIBLE && cross.getDrawable() != null
                && shadowOf(cross.getDrawable()).getCreatedFromResId() == R.drawable.ending;
    }
}
