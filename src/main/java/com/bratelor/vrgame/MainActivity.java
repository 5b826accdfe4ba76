/*
 * Launch screen that unpacks the app's videos from its main expansion zip into a folder on
 * external storage, then hands one of them to the player, keeping the window in immersive
 * fullscreen throughout. onCreate starts a worker thread that clears the folder when its version
 * marker file is missing, reads the zip's entry names and copies each entry not yet on disk
 * through createFile, posting progress to a static unpack dialog on the UI thread. When that pass
 * extracted something and saw filecount entries, the activity shows a short loading dialog and
 * restarts itself. In parallel, onCreate checks whether the folder already holds exactly filecount
 * files, the marker among them, and if so opens PlayerActivity after three seconds.
 */
package com.bratelor.vrgame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.im360.Config;
import com.im360.util.LibraryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
    /**
     * Set once the current pass meets its first missing entry, so the unpack dialog is shown only
     * once, and required for the final restart.
     */
    private boolean update = false;
    /**
     * Counts every entry visited by the worker, present or extracted; written on the worker thread
     * and read by the UI-thread progress updates.
     */
    private int fcount = 0;
    /**
     * Expected file count: the unpack dialog's maximum, the entry count that triggers the restart,
     * and the folder size that lets onCreate go straight to the player.
     */
    private int filecount = 9;
    /**
     * Entry names of the expansion zip, filled by the worker; stays empty when the zip cannot be
     * opened.
     */
    private String[] filename = new String[0];
    private String line = null;
    private static ProgressDialog _unpackDialog;
    private static ProgressDialog _progressDialog;
    /**
     * Returns true unconditionally, so the loading dialog at the end of unpacking is always shown.
     */
    public static boolean isActivityVisible() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive-sticky flag exists only from KitKat on, and the flags are set again
        // whenever the window regains focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    static {
        // Runs once when the class is loaded, before any instance is created.
        LibraryUtil.loadLibs();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature request has to come before any content is set on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Final so that the anonymous listener below can use it.
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener(){
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Re-enter immersive mode once the system bars become visible again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });

        // The marker's presence is one of the conditions for going straight to the player below.
        final File versionfile = new File(Environment.getExternalStorageDirectory().getPath()+"/PerfectHyde/v1.txt");

        // Reading the zip and copying the videos happen off the UI thread; every dialog change is
        // posted back with runOnUiThread.
        Thread thread=new Thread(){
            public void run() {
                File imfolder = new File(Environment.getExternalStorageDirectory().getPath()+"/PerfectHyde/");
                if(!imfolder.isDirectory()) {
                    imfolder.mkdirs();
                } else {
                    // Without the version marker the folder content is outdated: clear it.
                    File verfile = new File(Environment.getExternalStorageDirectory().getPath()+"/PerfectHyde/v1.txt");
                    if(!verfile.exists()) {
                        try {
                            File file =new File(Environment.getExternalStorageDirectory().getPath()+"/PerfectHyde/");
                            // If the folder cannot be listed, myFiles is null and the resulting
                            // exception is swallowed by the catch; subdirectories that are not
                            // empty are not removed by delete.
                            String[] myFiles = file.list();
                            for (int i = 0; i < myFiles.length; i++) {
                                File myFile = new File(file, myFiles[i]);
                                myFile.delete();
                            }
                        } catch(Exception e) {}
                    }
                }

                try {
                    // This opens main expansion file version 1, with no patch file. Any failure is
                    // swallowed, which leaves filename empty, so nothing is extracted.
                    ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(MainActivity.this, 1, 0);

                    ZipResourceFile.ZipEntryRO[] zip = expansionFile.getAllEntries();
                    int zipfilecount = zip.length;
                    filename = new String[zipfilecount];

                    for (int i = 0; i < zipfilecount; i++) {
                       filename[i] = zip[i].mFileName;
                    }
                }
                catch (Exception e) {}

                // Reset at the start of each pass, because the fields belong to the activity
                // instance, not to the thread.
                fcount = 0;
                update = false;

                // Extract every expansion file entry that is not yet on external storage.
                for (final String file : filename) {
                     // Whether an entry counts as done depends only on the file existing, not on
                     // its size or content.
                     File videoname = new File(Environment.getExternalStorageDirectory().getPath()+"/PerfectHyde/"+file);
                     if(!videoname.exists()) {
                            if(!update) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The dialog field is static: a dismissed dialog, e.g. one
                                        // of an earlier activity instance in the same process,
                                        // is replaced by a new one.
                                        if (_unpackDialog == null || !_unpackDialog.isShowing()) {
                                            unpackProgress();
                                        }
                                    }
                                });
                            }
                            update = true;
                                   try {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (_unpackDialog != null && _unpackDialog.isShowing()) {
                                                    _unpackDialog.setMessage("Unpacking Video File \""+file+"\" To \""+Environment.getExternalStorageDirectory().getPath()+"/PerfectHyde/\", Please Be Patient...");
                                                    // Progress is the 1-based position of the current
                                                    // entry among all entries, as read when the UI
                                                    // thread runs this: with the first three of nine
                                                    // present, the fourth shows 4 of 9.
                                                    _unpackDialog.setProgress(fcount + 1);
                                                }
                                            }
                                        });
                                        // Reopens the expansion zip for each entry and blocks this
                                        // thread until the copy ends.
                                        createFile(file);
                                     }
                                     catch (Exception e) {
                                         // A failed entry leaves no partial file behind, so the
                                         // next start extracts it again.
                                         videoname.delete();
                                     }
                                 }
                            // Incremented for every entry, whether it already existed, was
                            // extracted or failed, so after the loop it equals the number of
                            // entries.
                            fcount++;
                     }

                     // Checked once after the loop: nine entries with two of them missing gives
                     // update true and fcount 9, so the restart runs. With nothing missing, update
                     // stays false and onCreate's own check opens the player.
                     if(update && fcount == filecount) {
                            runOnUiThread(new Runnable() {
                                             public void run() {
                                                  if (_unpackDialog != null && _unpackDialog.isShowing()) {
                                                     _unpackDialog.dismiss();
                                                  }
                                                  if (isActivityVisible()) {
                                                     startProgress();
                                                }
                                                if (_progressDialog != null && _progressDialog.isShowing()) {
                                                   _progressDialog.setMessage("All Set! Restarting & Thank You For Your Patience!");
                                                }
                                                // Created on the UI thread, so the delayed restart
                                                // runs on the main looper.
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                     public void run() {
                                                        if (_progressDialog != null && _progressDialog.isShowing()) {
                                                            _progressDialog.dismiss();
                                                        }
                                                // The new instance finds every entry on disk, shows
                                                // no unpack dialog and takes the direct path to the
                                                // player.
                                                finish();
                                                Config.saveDefaultOrientation(getWindow());
                                                Intent intentMain = new Intent();
                                                intentMain.setClass(getApplicationContext(), MainActivity.class);
                                                startActivity(intentMain);
                                                                }
                                                        }, 3000);
                                                    }
                                            });
                                        }
                                     }
        };
        thread.start();

        // On a first run this folder may not exist yet, since the worker may not have created it;
        // listFiles then returns null.
        File folder = new File(Environment.getExternalStorageDirectory().getPath()+"/PerfectHyde/");
        // Accepts every name, so the listing equals a plain listFiles().
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return true;
            }
        };
        File[] files = folder.listFiles(filter);

        // All files already unpacked: start the player directly.
        if(files != null && versionfile.exists() && files.length == filecount) {
           // The version marker sits in the same folder and counts toward filecount, e.g. the
           // marker plus eight other files.
           Handler handler = new Handler();
           handler.postDelayed(new Runnable() {
                 public void run() {
                        Config.saveDefaultOrientation(getWindow());
                        Intent intentVideo = new Intent();
                        intentVideo.setClass(MainActivity.this, PlayerActivity.class);
                        // The player gets the absolute path of s1.mp4 inside the unpacked folder.
                        intentVideo.putExtra("mediaFile", Environment.getExternalStorageDirectory().getPath()+"/PerfectHyde/s1.mp4");
                        intentVideo.putExtra("extraVM", "3");
                        startActivity(intentVideo);
                        // Finishing removes this activity, so backing out of the player does not
                        // return here.
                        finish();
                    }
           }, 3000);
       }
    }
    /**
     * Copies one named entry of the main expansion zip, version 1 with no patch, to the same name
     * inside the unpack folder. An entry name with a directory part needs that directory to exist,
     * or the FileOutputStream constructor throws.
     */
    public void createFile(String outputFile) throws IOException {
          ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, 1, 0);
          InputStream inputStream = expansionFile.getInputStream(outputFile);
          OutputStream outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/PerfectHyde/" + outputFile);
          // Data moves in 4096-byte chunks, so a video is never held in memory as a whole.
          byte[] largeBuffer = new byte[4096];
          int bytesRead = 0;
          try {
          // read returns -1 at the end of the stream, which stops the loop.
          while ((bytesRead = inputStream.read(largeBuffer)) > 0) {
               if (largeBuffer.length == bytesRead) {
                  outputStream.write(largeBuffer);
             }
             else {
                 // A short read is copied into an array of exactly bytesRead bytes so that stale
                 // bytes past it are not written: a read of 1000 bytes writes 1000, not 4096.
                 final byte[] shortBuffer = new byte[bytesRead];
                 System.arraycopy(largeBuffer, 0, shortBuffer, 0, bytesRead);
                 outputStream.write(shortBuffer);
             }
         }
          } finally {
         // Closing in finally releases both streams even when a read or write throws; the
         // exception still reaches the caller.
         inputStream.close();
         outputStream.flush();
         outputStream.close();
          }
    }

    /**
     * Must run on the UI thread; the worker reaches it only through runOnUiThread.
     */
    private void unpackProgress() {
        _unpackDialog = new ProgressDialog(this);
        _unpackDialog.setTitle("Unpacking Videos ...");
        _unpackDialog.setMessage("Unpacking in progress ...");
        _unpackDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _unpackDialog.setProgress(0);
        // The bar's maximum is filecount, matching the 1-based progress values posted by the
        // worker.
        _unpackDialog.setMax(filecount);
        _unpackDialog.setCancelable(false);
        _unpackDialog.show();

        // Back dismisses the dialog while unpacking goes on; the worker's later updates then find
        // it not showing and skip it, and the pass never shows it again.
        _unpackDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    _unpackDialog.dismiss();
                }
                // Returning true consumes every key event, so no key reaches the activity while
                // the dialog is up.
                return true;
            }
        });
    }

    private void startProgress() {
        // An indeterminate spinner that cannot be cancelled, so the cancel listener is never
        // reached through cancelling.
        _progressDialog = ProgressDialog.show(this, "", "Loading...", true, false, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        _progressDialog.setCancelable(false);
        _progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    _progressDialog.dismiss();
                }
                // Consumes every key, so Back only closes the dialog and the delayed restart still
                // runs.
                return true;
            }
        });
    }
}
