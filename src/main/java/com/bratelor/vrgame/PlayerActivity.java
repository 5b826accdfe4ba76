/*
 * Plays one 360-degree video file in full-screen landscape and chains clips by path into a small
 * branching story. onCreate reads the file path, view mode and start time from the intent and
 * shows a loading dialog; onPlayerInitialized then loads the media, builds the screen and wires
 * the media listeners. A half-second timer drives the state changes on the UI thread. It hides the
 * dialog once playback runs and, on the s2 clip, arms five tap targets after 40 on the scene
 * clock. A tap on a target, the end of a clip or the back key closes this activity and starts a
 * fresh PlayerActivity with the next path, mode and time.
 */
package com.bratelor.vrgame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.im360.Config;
import com.im360.event.Event;
import com.im360.event.EventListener;
import com.im360.event.IEventResponder;
import com.im360.event.TapEvent;
import com.im360.math.Ray3;
import com.im360.player.IM360View;
import com.im360.player.IPlayerDelegate;
import com.im360.player.Player;
import com.im360.scene.BasicScene;
import com.im360.scene.Node;
import com.im360.scene.PlaneNode;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the player delegate, which receives init, render and destroy callbacks, and as the event
 * responder that receives taps once _listener is added to the scene.
 */
public class PlayerActivity extends Activity implements IPlayerDelegate, IEventResponder {
    private FrameLayout _mainLayout;
    private Player _player;
    private IM360View _imview = null;
    private ProgressDialog _progressDialog;
    private Bundle _extras = null;
    private Timer _updateTimer;
    /**
     * Created in onCreate, acquired in onResume and released in onStop.
     */
    PowerManager.WakeLock _wakeLock;
    private long _screenTouchStartedAtTime = 0;
    private int _screenStartedTouchX = 0;
    private int _screenStartedTouchY = 0;
    private boolean showDebug = false;
    /**
     * Path of the clip being played; the hub, branch and ending logic all compare it against fixed
     * paths under the external storage directory.
     */
    private String _mediaFile = "";
    private String _extraMeta=null;
    private String _extraFov=null;
    private String _extraVM=null;
    /**
     * Chooses projection and view mode: 1 is standard with the "eq" meta, 2 is side-by-side 3D
     * with "eq", 3 is standard with "pl", 4 is side-by-side 3D with "pl"; any other value builds
     * no screen and sets no view mode.
     */
    private int _vmode = 1;

    /**
     * Scene time handed in through the "time" extra; for s2 it is the seek point, for a branch
     * clip it is carried back to s2 when the clip ends.
     */
    private float _stime = 0.0f;

    /**
     * True from startProgress until the first timer tick that sees playback running, so the
     * loading dialog is dismissed exactly once.
     */
    private boolean _startedProgressOnLoad = false;

    private Timer timer = null;
    private BasicScene scene;
    private EventListener _listener = null;
    private View _cross;
    private ImageView cross;
    private String _texturePath = "";
    /**
     * Scene-space centres of the five tap targets on s2; a tap matches a target when its projected
     * point lies within 1 unit of the centre on every axis.
     */
    private float[] position1 = new float[]{6.36f,-6.49f,-4.17f};
    private float[] position2 = new float[]{4.88f,-6.38f,-5.95f};
    private float[] position3 = new float[]{2.84f,-3.46f,-8.94f};
    private float[] position4 = new float[]{-0.96f,-3.81f,-9.2f};
    private float[] position5 = new float[]{7.95f,-5.71f,2.03f};
    /**
     * Set once when s2 passes 40 on the scene clock; taps are ignored before then, and the flag
     * also stops the listener being added twice.
     */
    private boolean _targetsLive = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            // Hiding Navigation Bar for Android Devices with Android 4.4 or Above.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Immersive sticky mode can still be left when the user swipes; when the
                // fullscreen bit comes back cleared, the same flags are applied again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });

        _extras = getIntent().getExtras();

        if (_extras != null) {
            _mediaFile = _extras.getString("mediaFile");
            _extraVM = _extras.getString("extraVM");
            // Bundle.getFloat returns 0.0f when the key is absent, which onPlayerInitialized reads
            // as "no seek".
            _stime = _extras.getFloat("time");
            if (_extraVM!=null && !_extraVM.isEmpty()) {
                try {
                    // A non-numeric value such as "x" falls back to mode 1, the same as an absent
                    // or empty extra.
                    _vmode = Integer.parseInt(_extraVM);
                } catch (Exception e) {
                    _vmode = 1;
                }
            }

        }

        // lock the screen so it doesn't turn off
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        _wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE), "Full Wake Lock");
        // A resume after a pause without a stop acquires it again; one release still frees it.
        _wakeLock.setReferenceCounted(false);

        _mainLayout = new FrameLayout(this);
        _imview = new IM360View(getApplicationContext());
        _mainLayout.addView(_imview);
        // The crosshair overlay layout is only added for s2, because the tap targets exist only
        // there.
        if (_mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4")) {
            _cross = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.cross, null);
            _mainLayout.addView(_cross);
        }
        setContentView(_mainLayout);

        // The delegate has to be set before the player finishes initializing, or
        // onPlayerInitialized would never arrive to load the media.
        _player = _imview.getPlayer();
        _player.setPlayerDelegate(this);
        _startedProgressOnLoad = true;
        startProgress();

        // Texture shared by all five target planes; it must be assigned here, before
        // onPlayerInitialized builds them.
        _texturePath = Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/pixel.png";
    }

    @Override
    public void onPlayerInitialized() {
        // All scene setup needs a BasicScene; any other scene type only logs and leaves scene
        // null, so the timer tick does nothing.
        if (_imview.getPlayer().getScene() instanceof BasicScene) {
            scene = (BasicScene)_imview.getPlayer().getScene();
            boolean loaderr = false;
            // A failed load closes the activity at once and skips the rest of the setup.
            if (!_imview.getPlayer().loadMedia(_mediaFile)) {
                loaderr = true;
                stopPlayingAndClose();
            }
            if (!loaderr) {
                if (_vmode==3 || _vmode==4) {
                    scene.buildScreenFromMeta("{\"proj\":\"pl\"}");
                }
                if (_vmode==1 || _vmode==2) {
                    if (_extraMeta != null && !_extraMeta.isEmpty()) {
                        scene.buildScreenFromMeta(_extraMeta);
                    } else {
                        scene.buildScreenFromMeta("{\"proj\":\"eq\"}");
                    }
                }
                // The media listeners below are defined as fields of this activity and are handed
                // to the scene only after a successful load.
                scene.registerMediaEvents();
                scene.setOnBufferingUpdateListener(OnBufferingUpdate);
                scene.setOnInfoListener(OnInfo);
                scene.setOnErrorListener(OnError);
                scene.setOnCompletionListener(OnCompletion);
                _listener = new EventListener();
                _listener.setEventResponder(this);
                // The five planes are added in the order of position1 to position5, matching the
                // hit boxes checked in onEvent.
                if (_mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4")) {
                    scene.addChild(new PlaneNode(_texturePath, position1, 1.0f, Node.ProjectionMode.PROJECTION_VIEWPLANE, 1), -1);
                    scene.addChild(new PlaneNode(_texturePath, position2, 1.0f, Node.ProjectionMode.PROJECTION_VIEWPLANE, 1), -1);
                    scene.addChild(new PlaneNode(_texturePath, position3, 1.0f, Node.ProjectionMode.PROJECTION_VIEWPLANE, 1), -1);
                    scene.addChild(new PlaneNode(_texturePath, position4, 1.0f, Node.ProjectionMode.PROJECTION_VIEWPLANE, 1), -1);
                    scene.addChild(new PlaneNode(_texturePath, position5, 1.0f, Node.ProjectionMode.PROJECTION_VIEWPLANE, 1), -1);
                }
                if (_extraFov!=null && !_extraFov.isEmpty()) {
                    scene.getCamera().setFov(Float.parseFloat(_extraFov));
                }
                // The update timer may already be running from onResume; startUpdateTimer creates
                // one only when the field is null.
                startUpdateTimer();
                if (_vmode==1 || _vmode==3) {
                    _imview.getPlayer().setViewMode(Player.ViewMode.STANDARD);
                }
                if (_vmode==2 || _vmode==4) {
                    _imview.getPlayer().setViewMode(Player.ViewMode.SIDE_BY_SIDE_3D);
                }

                // Only s2 resumes mid-clip, rounded up to a whole number: 41.2 seeks to 42, while
                // 0.0 leaves playback at the start.
                if (_stime!=0.0f && _mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4")) {
                    scene.setTime((int)Math.ceil(_stime));
                }

                // The camera is reset and pointed at the screen last, after the mode and seek, so
                // each clip opens facing the same way.
                scene.getCamera().setRotation(0, 0, 0);
                scene.getCamera().setMixingOffsetFlags(2);
                scene.pointCameraAtScreen(0, 0, 0);
            }
        } else {
            Log.d("Hey", "ERROR with getting scene");
        }
    }

    /**
     * A destroy from the player side closes the activity through the same path as a failed load.
     */
    @Override
    public void onPlayerDestroy() {
        stopPlayingAndClose();
    }

    @Override
    public void onPlayerRender() {

    }

    /**
     * The null check makes repeated calls from onResume and onPlayerInitialized harmless; onPause
     * and onStop cancel the timer and null the field so the next resume can build a new one, as a
     * cancelled java.util.Timer cannot be rescheduled.
     */
    private void startUpdateTimer() {
        if (_updateTimer == null) {
            _updateTimer = new Timer();
            // Runs with no initial delay and then every 500 ms on the Timer's background thread.
            _updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TimerMethod();
                }

            }, 0, 500);
        }
    }

    private void TimerMethod() {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.

        //We call the method that will work with the UI
        //through the runOnUiThread method.
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Runs on the UI thread every half second; it is the only place that hides the loading dialog
     * after the first load and the only place that arms the s2 targets.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            //This method runs in the same thread as the UI.
            if (scene != null) {
                // The dialog is dismissed only once the scene is unpaused and reports a positive
                // duration, which shows the media has loaded and is playing.
                if (!scene.getPaused()) {
                    if (scene.getDuration() > 0) {
                        if (_startedProgressOnLoad) {
                            if (_progressDialog != null && _progressDialog.isShowing()) {
                                _progressDialog.dismiss();
                            }
                            _startedProgressOnLoad = false;
                            // The view stays enabled from here on.
                            _imview.setEnabled(true);
                        }
                    }
                }
                if (_mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4")) {
                    float time = scene.getTime();
                    // Targets become live only after 40 on the scene clock. _targetsLive makes
                    // this block run once, so the event listener is registered only one time.
                    if (time > 40 && !_targetsLive) {
                        _targetsLive = true;
                        scene.addEventListener(_listener);
                        // The crosshair view is looked up here because it is only inflated for s2.
                        cross = (ImageView) findViewById(R.id.cross);
                        // This tick is already on the UI thread, so the posted runnable only
                        // queues the image swap to run after the tick returns.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cross.setImageResource(R.drawable.pixel);
                                cross.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Server-died and unknown errors close the activity and return false; any other error code
     * restarts the stream and reports the error as handled.
     */
    MediaPlayer.OnErrorListener OnError = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer videostream, int what, int extra) {
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                stopPlayingAndClose();
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                stopPlayingAndClose();
            } else {
                videostream.start();
                return true;
            }
            return false;
        }

    };

    MediaPlayer.OnBufferingUpdateListener OnBufferingUpdate = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    /**
     * Buffering messages only change a dialog that is already showing; if the dialog is null or
     * hidden, nothing happens.
     */
    MediaPlayer.OnInfoListener OnInfo = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (_progressDialog != null) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (_progressDialog != null && _progressDialog.isShowing()) {
                        _progressDialog.setMessage("Buffering...");
                        _progressDialog.show();
                    }
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (_progressDialog != null && _progressDialog.isShowing()) {
                        _progressDialog.dismiss();
                    }
                } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (_progressDialog != null && _progressDialog.isShowing()) {
                        _progressDialog.dismiss();
                    }
                }
            }
            // Returning false leaves the info event unhandled for any other listener.
            return false;
        }
    };

    /**
     * The end of a clip decides the next one: s1 goes on to s2 from its start, any other non-s2
     * clip returns to s2 at _stime, and the end of s2 shows the ending image instead of starting a
     * new activity.
     */
    MediaPlayer.OnCompletionListener OnCompletion = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (!_mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4")) {
                Config.saveDefaultOrientation(getWindow());
                Intent intentVideo = new Intent();
                intentVideo.setClass(getApplicationContext(), PlayerActivity.class);
                // s1 does not add "time", so the new activity reads 0.0 and s2 starts from the
                // beginning.
                if (_mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s1.mp4")) {
                    intentVideo.putExtra("mediaFile", Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4");
                }
                intentVideo.putExtra("extraVM", "1");
                // Branch clips carry their own start time back, so s2 resumes where the target was
                // tapped.
                if (!_mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s1.mp4")) {
                    intentVideo.putExtra("mediaFile", Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4");
                    intentVideo.putExtra("time", _stime);
                }
                // The current player is stopped and the activity finished before the next one is
                // started, so only one clip plays at a time.
                stopPlayingAndClose();
                startActivity(intentVideo);
            } else {
                // Removing the listener ends tap handling once s2 is over.
                scene.removeEventListener(_listener);
                cross = (ImageView) findViewById(R.id.cross);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cross.setImageResource(R.drawable.ending);
                        cross.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    /**
     * Turns a screen tap into a branch choice: the tap is cast as a ray, and only if the scene's
     * hit test finds a node is the point ten units along the ray checked against the target boxes.
     */
    @Override
    public void onEvent(Event event) {
        if (event instanceof TapEvent) {
            if (_imview.getPlayer().getScene() instanceof BasicScene) {
                TapEvent e = (TapEvent) event;
                BasicScene scene = (BasicScene) _imview.getPlayer().getScene();
                Ray3 ray = scene.getRayFromScreen(e.getScreenX(), e.getScreenY());
                // Point ten units along the ray from its origin, in the same space as position1 to
                // position5. With origin (0,0,0) and direction (0.64,-0.64,-0.41) it is
                // (6.4,-6.4,-4.1), which lies within 1 of position1 on every axis and so selects
                // e1.
                float[] position = new float[]{ray.origin[0]+ray.direction[0]*10,ray.origin[1]+ray.direction[1]*10,ray.origin[2]+ray.direction[2]*10};
                Node node = scene.hitTest(ray);

                if (node != null) {
                    if (_mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4")) {
                        if (_targetsLive) {
                            // The boxes are tested in order and the first match wins; a point on a
                            // box edge, such as exactly 7.36 on x for position1, is outside
                            // because the bounds are strict.
                            if (position[0] > position1[0]-1 && position[0] < position1[0]+1 && position[1] > position1[1]-1 && position[1] < position1[1]+1 && position[2] > position1[2]-1 && position[2] < position1[2]+1) {
                                // The time is read before stopPlayingAndClose tears the player
                                // down, then passed on as "time" and carried back to s2 when the
                                // branch clip ends.
                                float switchtime = scene.getTime();
                                stopPlayingAndClose();
                                Config.saveDefaultOrientation(getWindow());
                                Intent intentVideo = new Intent();
                                intentVideo.setClass(getApplicationContext(), PlayerActivity.class);
                                intentVideo.putExtra("mediaFile", Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/e1.mp4");
                                // Branch clips always play in mode 3.
                                intentVideo.putExtra("extraVM", "3");
                                intentVideo.putExtra("time", switchtime);
                                startActivity(intentVideo);
                            } else if (position[0] > position2[0]-1 && position[0] < position2[0]+1 && position[1] > position2[1]-1 && position[1] < position2[1]+1 && position[2] > position2[2]-1 && position[2] < position2[2]+1) {
                                float switchtime = scene.getTime();
                                stopPlayingAndClose();
                                Config.saveDefaultOrientation(getWindow());
                                Intent intentVideo = new Intent();
                                intentVideo.setClass(getApplicationContext(), PlayerActivity.class);
                                intentVideo.putExtra("mediaFile", Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/e2.mp4");
                                intentVideo.putExtra("extraVM", "3");
                                intentVideo.putExtra("time", switchtime);
                                startActivity(intentVideo);
                            } else if (position[0] > position3[0]-1 && position[0] < position3[0]+1 && position[1] > position3[1]-1 && position[1] < position3[1]+1 && position[2] > position3[2]-1 && position[2] < position3[2]+1) {
                                float switchtime = scene.getTime();
                                stopPlayingAndClose();
                                Config.saveDefaultOrientation(getWindow());
                                Intent intentVideo = new Intent();
                                intentVideo.setClass(getApplicationContext(), PlayerActivity.class);
                                intentVideo.putExtra("mediaFile", Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/e3.mp4");
                                intentVideo.putExtra("extraVM", "3");
                                intentVideo.putExtra("time", switchtime);
                                startActivity(intentVideo);
                            } else if (position[0] > position4[0]-1 && position[0] < position4[0]+1 && position[1] > position4[1]-1 && position[1] < position4[1]+1 && position[2] > position4[2]-1 && position[2] < position4[2]+1) {
                                float switchtime = scene.getTime();
                                stopPlayingAndClose();
                                Config.saveDefaultOrientation(getWindow());
                                Intent intentVideo = new Intent();
                                intentVideo.setClass(getApplicationContext(), PlayerActivity.class);
                                intentVideo.putExtra("mediaFile", Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/e4.mp4");
                                intentVideo.putExtra("extraVM", "3");
                                intentVideo.putExtra("time", switchtime);
                                startActivity(intentVideo);
                            } else if (position[0] > position5[0]-1 && position[0] < position5[0]+1 && position[1] > position5[1]-1 && position[1] < position5[1]+1 && position[2] > position5[2]-1 && position[2] < position5[2]+1) {
                                float switchtime = scene.getTime();
                                stopPlayingAndClose();
                                Config.saveDefaultOrientation(getWindow());
                                Intent intentVideo = new Intent();
                                intentVideo.setClass(getApplicationContext(), PlayerActivity.class);
                                intentVideo.putExtra("mediaFile", Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/e5.mp4");
                                intentVideo.putExtra("extraVM", "3");
                                intentVideo.putExtra("time", switchtime);
                                startActivity(intentVideo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The default back behaviour is never invoked: on s1 and s2 the activity just closes, and on
     * any other clip the user returns to s2 at the stored time.
     */
    @Override
    public void onBackPressed (){
        if (_mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s1.mp4") || _mediaFile.equals(Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4")) {
            stopPlayingAndClose();
        } else {
            Config.saveDefaultOrientation(getWindow());
            Intent intentVideo = new Intent();
            intentVideo.setClass(getApplicationContext(), PlayerActivity.class);
            intentVideo.putExtra("mediaFile", Environment.getExternalStorageDirectory().getPath() + "/PerfectHyde/s2.mp4");
            intentVideo.putExtra("extraVM", "1");
            intentVideo.putExtra("time", _stime);
            stopPlayingAndClose();
            startActivity(intentVideo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Resumes the view, takes the wake lock and restarts the half-second timer that onPause
     * stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (_imview != null) {
            _imview.resume();
        }

        if (_wakeLock != null) {
            _wakeLock.acquire();
        }

        startUpdateTimer();
    }

    /**
     * Stops the update timer and pauses the view, which lets the next onResume start a fresh
     * timer.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimer = null;
        }

        if (_imview != null) {
            _imview.pause();
        }
    }

    /**
     * Also pauses the player and releases the wake lock acquired in onResume; because the lock is
     * not reference counted, one release frees it however many resumes came before. Any exception
     * during this teardown is printed and swallowed.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (_updateTimer != null) {
                _updateTimer.cancel();
                _updateTimer = null;
            }
            if (_player != null) {
                _player.pause();
            }
            if (_wakeLock != null) {
                _wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the scene reference so a late timer tick finds null and does nothing, then stops the
     * view.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        scene = null;

        if (_imview != null) {
            _imview.stop();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Common exit path used by load failure, media errors, clip changes, the back key and the
     * loading dialog; it hides the dialog, stops and destroys the view and finishes the activity.
     * Any exception is swallowed so the caller can go on, for example to start the next activity.
     */
    public void stopPlayingAndClose() {
        try {
            if (_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
            if (_imview != null) {
                _imview.stop();
                _imview.destroy();
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            super.onDestroy();
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the indeterminate loading dialog; the fourth and fifth arguments make it indeterminate
     * and not cancelable, so the cancel listener never fires, and it goes away when the timer
     * tick, a buffering or render event or the back key dismisses it.
     */
    private void startProgress() {
        _progressDialog = ProgressDialog.show(this, "", "Loading...", true, false,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
        // The dialog window is marked not focusable.
        _progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        _progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back on the loading dialog abandons the load and closes the whole activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    _progressDialog.dismiss();
                    stopPlayingAndClose();
                }
                // Every key is reported as consumed, so no other key reaches the activity while
                // the dialog handles it.
                return true;
            }
        });
    }

}
