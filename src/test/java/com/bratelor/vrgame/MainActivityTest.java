/*
 * Checks how MainActivity prepares the clips on startup. With no expansion file it must not crash.
 * On a first start it unpacks every archive entry into the PerfectHyde folder under a progress
 * dialog, then restarts itself. On a later start it goes full screen and opens PlayerActivity.
 * Each test writes a real zip where MainActivity looks for it. Most tests then let the unpacking
 * thread run and pump the main looper until the expected dialog appears.
 */
package com.bratelor.vrgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Nine entries, so the unpack dialog's maximum and final progress are both 9. content() gives
     * s1.mp4 bulk data and gives every other entry its own name as bytes.
     */
    private static final String[] ENTRIES = {"s1.mp4", "s2.mp4", "e1.mp4", "e2.mp4", "e3.mp4", "e4.mp4", "e5.mp4", "pixel.png", "v1.txt"};
    private final File storage = Environment.getExternalStorageDirectory();
    private final File folder = new File(storage, "PerfectHyde");
    /**
     * idleFor on this shadow moves the main looper's clock forward, so delayed posts such as the
     * restart run without real waiting.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Test
    public void firstStartUnpacksEveryEntryAndRestarts() throws Exception {
        putExpansionFile();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForDialog("All Set! Restarting & Thank You For Your Patience!");

        for (String name : ENTRIES) {
            assertArrayEquals(name, content(name), Files.readAllBytes(new File(folder, name).toPath()));
        }
        // Index 0 is the first dialog shown, the unpack progress dialog, which is no longer the
        // latest once the final message appears.
        ProgressDialog unpack = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Unpacking Videos ...", shadowOf(unpack).getTitle().toString());
        assertEquals(9, unpack.getMax());
        assertEquals(9, unpack.getProgress());
        assertFalse(unpack.isShowing());

        // The test expects the restart within three seconds of the final message, not at once.
        looper.idleFor(3, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void folderWithoutVersionFileIsClearedBeforeUnpacking() throws Exception {
        putExpansionFile();
        File stale = new File(folder, "old.mp4");
        folder.mkdirs();
        stale.createNewFile();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForDialog("All Set! Restarting & Thank You For Your Patience!");

        assertFalse(stale.exists());
        // Exactly nine names, so the stale file was removed rather than left beside the new
        // entries.
        assertEquals(ENTRIES.length, folder.list().length);
    }

    @Test
    public void laterStartOpensTheStoryFullScreen() throws Exception {
        putExpansionFile();
        // The folder already holds every entry, v1.txt among them, so the test expects no
        // unpacking and a direct launch of the player.
        folder.mkdirs();
        for (String name : ENTRIES) {
            Files.write(new File(folder, name).toPath(), content(name));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The mask ignores any other visibility flags the activity may set.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);

        looper.idleFor(3, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(folder, "s1.mp4").getPath(), next.getStringExtra("mediaFile"));
        // View mode "3", which PlayerActivityTest maps to the "pl" projection in STANDARD mode.
        assertEquals("3", next.getStringExtra("extraVM"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingExpansionFileCrashesNothingAndAFailedEntryIsNotKept() throws Exception {
        // A one-element array, because the lambda can only capture an effectively final variable
        // but must record the exception.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Gives any background thread time to fail before the looper runs what it posted.
            Thread.sleep(1000);
            looper.idle();
            assertNull(crash[0]);
        } finally {
            // Restores the old handler so later tests see normal crash handling.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        // A damaged download: s1.mp4, the first entry, starts with an invalid deflate block.
        File expansionFile = putExpansionFile();
        byte[] obb = Files.readAllBytes(expansionFile.toPath());
        // A zip local header is 30 bytes, then the name, then the extra field; their lengths sit
        // at offsets 26 and 28, and only the low byte is read. For s1.mp4 that is 30 + 6 + 0 = 36,
        // the first compressed byte.
        obb[30 + (obb[26] & 0xff) + (obb[28] & 0xff)] = (byte) 0xff;
        Files.write(expansionFile.toPath(), obb);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForDialog("All Set! Restarting & Thank You For Your Patience!");

        assertFalse(new File(folder, "s1.mp4").exists());
        // 9 - 1 = 8: every other entry is still unpacked, and the partly written s1.mp4 is gone.
        assertEquals(ENTRIES.length - 1, folder.list().length);
    }

    /** Puts the expansion file where Google Play puts it. */
    private File putExpansionFile() throws IOException {
        // The name follows main.<version>.<package>.obb, with main version 1.
        File obb = new File(storage, "Android/obb/com.bratelor.vrgame/main.1.com.bratelor.vrgame.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (String name : ENTRIES) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(content(name));
            }
        }
        return obb;
    }

    /** s1.mp4 spans more than two 4096-byte chunks, with bytes that differ from chunk to chunk. */
    private static byte[] content(String name) {
        if (!name.equals("s1.mp4")) {
            return name.getBytes();
        }
        // 10000 bytes is two full 4096-byte chunks plus 1808. Because 251 does not divide 4096,
        // the second chunk starts with 4096 % 251 = 80 instead of 0.
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i % 251);
        }
        return bytes;
    }

    /** Lets the unpacking thread run until the dialog with this message shows. */
    private void waitForDialog(String message) throws InterruptedException {
        // Up to 200 rounds of 50 ms, so about ten seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            // A real sleep lets the unpacking thread progress, and idle() then runs what it posted
            // to the main thread.
            Thread.sleep(50);
            looper.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof ProgressDialog && dialog.isShowing()
                    && message.equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                return;
            }
        }
        throw new AssertionError("no dialog " + message);
    }
}
