/*
 * Runs a native game inside a full-screen, landscape GLSurfaceView and exposes static methods that
 * the native side calls to reach Android services: immersive UI, MOGA controller input, vibration,
 * URL opening, network checks, Amazon GameCircle, Google Play Games and a license check. onCreate
 * stores the activity in the static _instance and the application context in context, so every
 * static entry point depends on onCreate having run; most of them post their work to the UI thread
 * with runOnUiThread. The lifecycle callbacks feed doPause and doResume, which use the static
 * mPaused flag to pause or restart the GL view and audio once per transition and notify the native
 * layer on the GL thread. Results travel back to native code through nativeGPGLogin,
 * nativeGPGRankReceived and nativeGameCircleReady.
 */
package com.BelvoNix.BeyondYnth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.bda.controller.Controller;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zenbevio.nx.b;

import java.util.EnumSet;

public class BeyondYnth
        extends Activity
        implements GameHelper.GameHelperListener
{
    private static final boolean USE_GPG = true;
    private static final boolean USE_HOCKEYAPP = false;
    // Hides the status and navigation bars; set at start and again after the volume panel.
    private static final int IMMERSIVE_UI_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    // Client used to sign in with Google APIs
    private static GameHelper gameHelper = null;

    // Request codes we use when invoking an external activity
    final static int RC_RESOLVE = 5000;
    /**
     * Request code shared by the achievements and leaderboards screens, so onActivityResult can
     * spot a reconnect-required result from either one.
     */
    final static int RC_GPGDIALOG = 5001;

    /**
     * Created in onCreate; ixriliaSetup and ixriliaStartConnectionProcess dereference it without a
     * null check, so they need onCreate to have run.
     */
    private static BYIxriliaSupport _ixriliaSupport;

    /**
     * Runs when the class is initialized, so the library is loaded before any native method
     * declared here can be called.
     */
    static
    {
        // load the native game library
        System.loadLibrary("beyondynth");
    }

    public static void logStoreButtonClicked()
    {
    }

    public static void logLevelComplete(String level, int score)
    {
    }

    /**
     * Holds the application context, not the activity. getAppContext and BYhasNetworkConnection
     * read it, and the latter returns false while it is still null.
     */
    private static Context context;
    /**
     * Set in onCreate and never cleared. Each static entry point calls methods on it directly, so
     * a call made before onCreate throws a NullPointerException.
     */
    public static BeyondYnth _instance;
    public GLSurfaceView mGLView;
    public Controller mogaController = null;
    private BYMogaListener _mogaListener = null;

    /**
     * Masks out the size bits of screenLayout, so only the xlarge size class, or any larger value,
     * counts as a tablet; large screens return false.
     */
    public static boolean isTablet()
    {
        int size = _instance.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isTV()
    {
        UiModeManager umm = (UiModeManager) _instance.getSystemService(Context.UI_MODE_SERVICE);

        if (umm == null)
            return false;

        return umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * The manufacturer match ignores case, but the "AFT" model prefix is matched case-sensitively,
     * and both must hold.
     */
    public static boolean isAmazonBox()
    {
        if(Build.MANUFACTURER.equalsIgnoreCase("Amazon") && Build.MODEL.startsWith("AFT"))
            return true;
        return false;
    }


    public static boolean isMotorola()
    {
        if(Build.MANUFACTURER.equalsIgnoreCase("motorola"))
            return true;
        return false;
    }

    /**
     * Converts the monotonic nanosecond clock to seconds as a double; for example 2,500,000,000 ns
     * becomes 2.5. The value only makes sense as a difference between two calls.
     */
    public static double getNanoTime()
    {
        return (double)System.nanoTime() / 1000000000.0;
    }

    public static void ixriliaSetup()
    {
        // Native callers may run on the GL thread, so the Ixrilia setup is posted to the UI
        // thread. Every other static entry point that touches views or services follows the same
        // pattern.
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                _ixriliaSupport.openSetup();
            }
        });
    }

    public static void ixriliaStartConnectionProcess()
    {
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                _ixriliaSupport.startConnectionProcess();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        b.r(this);

        super.onCreate(savedInstanceState);
        // Must come before GPGSetup below, which passes _instance to GameHelper, and before native
        // code can call any static entry point.
        _instance = this;
        this.context = getApplicationContext();

        // request full screen and landscape
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // initialize a pointer to the java GLSurfaceView
        mGLView = new BYGLSurfaceView(this);
        // requestWindowFeature is called earlier because Android only accepts window feature
        // requests before the content view is set.
        setContentView(mGLView);
        // Makes the hardware volume keys adjust the music stream even when no sound is playing at
        // that moment.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        _vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        _ixriliaSupport = new BYIxriliaSupport();

        // The listener is bound to a Handler created here on the UI thread, so controller events
        // arrive on that thread. onDestroy undoes this with cleanup and exit.
        mogaController = Controller.getInstance(this);
        mogaController.init();
        mogaController.setListener(_mogaListener = new BYMogaListener(), new Handler());

        mLicenseCheckerCallback = new LVLLicenseCheckerCallback();

        // Try to use more data here. ANDROID_ID is a single point of attack.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        mLicenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(LVL_SALT, getPackageName(), deviceId)), LVL_BASE64_PUBLIC_KEY);  // Your public licensing key.

        // handler used to show the license dialog
        lvlHandler = new Handler();

        // check for LVL
        if(USE_LVL)
        {
            // onResume calls doCheck as well, so a license check runs at creation and again on
            // every resume.
            doCheck();
        }


        // Creates the GameHelper only if the static field is null, which after a restart depends
        // on onDestroy having cleared it.
        GPGSetup();

    }

    @Override
    protected void onDestroy()
    {
        // terminate moga
        if (_mogaListener != null)
            _mogaListener.cleanup();
        _mogaListener = null;
        if(mogaController != null)
            mogaController.exit();
        mogaController = null;

        super.onDestroy();

        // Clearing the static helper lets the next onCreate build a fresh one bound to the new
        // activity, instead of keeping a reference to this destroyed one.
        if(gameHelper != null)
        {
            gameHelper = null;
        }

    }

    /**
     * If the window does not have focus yet, the resume work is deferred; onWindowFocusChanged
     * runs doResume once focus arrives and clears the waiting flag.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (hasWindowFocus ())
            doResume();
        else
            mWaitingForResumeOnWindowFocus = true;

        if(mogaController != null)
            mogaController.onResume();


        //request immersive mode on api19+
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
         {


            View contentView = findViewById(android.R.id.content);
            // Hide the status and navigation bars.
            contentView.setSystemUiVisibility(IMMERSIVE_UI_FLAGS);
        }

        doCheck();
    }

    /**
     * On API 19 and above, Back finishes the activity, and a volume key schedules the immersive
     * flags to be reapplied 500 ms later. Both cases still fall through to super.onKeyDown, so the
     * volume still changes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if ((keyCode == KeyEvent.KEYCODE_BACK))
            {
                finish();
            }
            else if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
            {
                immersiveHandler.postDelayed(resetImmersive, 500); // try to reset the layout
            }

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Applies the flags to the decor view, whereas onResume applies them to the content view.
     */
    private Runnable resetImmersive = new Runnable()
    {
        public void run()
        {
            BeyondYnth.this.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_UI_FLAGS);
        }
    };

    /**
     * Constructed along with the activity on the main thread, so resetImmersive runs on the UI
     * thread, where setting system UI visibility must happen.
     */
    private Handler immersiveHandler = new Handler();


    /**
     * Tells the native layer the sign-in state as it stands right now; later changes reach native
     * code through onSignInSucceeded and onSignInFailed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if(gameHelper != null)
        {
            gameHelper.onStart(this);
            nativeGPGLogin(gameHelper.isSignedIn());
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if(gameHelper != null)
            gameHelper.onStop();

    }
    /**
     * Finishes a resume that onResume deferred. Gaining focus without a pending resume does
     * nothing.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mWaitingForResumeOnWindowFocus)
        {
            doResume();
            mWaitingForResumeOnWindowFocus = false;
        }
    }

    /**
     * The controller is paused before doPause, and doPause itself does nothing if the game is
     * already paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if(mogaController != null)
            mogaController.onPause();
        doPause();

    }

    // FLAGS TO MAKE SURE WE DON'T DO THE ACTIVITY STARTUP MORE THAN ONCE, BASICALLY
    private static boolean mPaused = false;
    private static boolean mWaitingForResumeOnWindowFocus = false;
    /**
     * Pauses the GL view, interrupts Y2AudioPlayer, pauses Y2SoundManagerAndroid, and queues
     * nativeOnPause on the GL thread. Because mPaused is static, a second pause without a resume
     * in between is ignored, and so is a pause that outlives an activity recreation.
     */
    private void doPause()
    {
        if (!mPaused)
        {
            mPaused = true;
            mGLView.onPause();
            Y2AudioPlayer.interruptAll();


        // Suspend the sound system.
            Y2SoundManagerAndroid.pauseAll();
            // notify the native layer
                    _instance.mGLView.queueEvent(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            nativeOnPause();
                        }
                    });

        }
    }

    /**
     * Mirror of doPause. Since mPaused starts false, the first resume after launch does nothing,
     * and only a resume that follows a doPause restarts the GL view, audio and native state.
     */
    private void doResume()
    {
        if (mPaused)
        {
            mPaused = false;
            mGLView.onResume();
            Y2AudioPlayer.resumeAll();

            // Resume the sound system.
            Y2SoundManagerAndroid.resumeAll();
            _instance.mGLView.queueEvent(new Runnable()
            {
               @Override
                public void run()
                {
                    nativeOnResume();
                }
            });

        }
    }


    /**
     * Any result while no helper exists is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if(gameHelper != null)
        {
            // A reconnect-required result from the Games screens disconnects the helper, turns off
            // auto-connect on the next onStart, and reports the player as logged out to native
            // code. Every other result goes to the helper so it can finish a sign-in resolution.
            if(requestCode == RC_GPGDIALOG && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
            {
                gameHelper.disconnect();
                gameHelper.setConnectOnStart(false);
                nativeGPGLogin(false);
            }
            else
            {
                gameHelper.onActivityResult(requestCode, resultCode, intent);
            }
        }

    }

    /**
     * Implemented in the native library loaded by the static block; the pause and resume calls are
     * only made from runnables queued on the GL thread.
     */
    private static native void nativeOnPause();
    private static native void nativeOnResume();
    private static native void nativeGameCircleReady(boolean ready);

    public static Context getAppContext()
    {
        return BeyondYnth.context;
    }

    /**
     * Ends the process at once, with no onPause, onStop or onDestroy, so nothing that relies on
     * those callbacks runs.
     */
    public static void BYterminate()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    private static Vibrator _vibrator;

    /**
     * Returns true whenever getSystemService returned a Vibrator in onCreate; false before
     * onCreate runs.
     */
    public static boolean canVibrate()
    {
        if(_vibrator != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Posts a fixed 250 ms vibration to the UI thread and quietly does nothing if no Vibrator was
     * obtained.
     */
    public static void vibrate()
    {
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if( _vibrator != null )
                    _vibrator.vibrate( 250 );
            }
        });
    }


    /**
     * Runs on the UI thread through initializeGameCircle. Readiness is reported later and
     * asynchronously through agsGameCallback, not by this call returning.
     */
    public void __initializeGameCircle()
    {
        EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(
                AmazonGamesFeature.Achievements,
                AmazonGamesFeature.Leaderboards);
        _agsClient = AmazonGamesClient.initialize(getApplication(), agsGameCallback, myGameFeatures);
    }

    public static void initializeGameCircle()
    {
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                _instance.__initializeGameCircle();
            }
        });
    }
    /**
     * Set only by onServiceReady and never reset; the two posting methods below return early until
     * it is true.
     */
    private static boolean _gameCircleInitialized = false;

    /**
     * Calls made before GameCircle is ready are dropped, not queued, so a score posted early is
     * lost.
     */
    public static void GCLeaderboardPostScore(final String lid, final int score)
    {
        if(!_gameCircleInitialized)
            return;
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                LeaderboardsClient lbClient = _agsClient.getLeaderboardsClient();
                lbClient.submitScore(lid, score, "");
            }
        });
    }

    /**
     * Progress is passed through as a float percentage, unlike the Google Play path, which takes
     * an int step count.
     */
    public static void GCAchievementUpdateProgression(final String aid, final float pctComplete)
    {
        if(!_gameCircleInitialized)
            return;
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.v("BY", "GC ACHIEVEMENT PROGRESS" + aid + " : " + pctComplete);
                AchievementsClient aClient = _agsClient.getAchievementsClient();
                aClient.updateProgress(aid, pctComplete, "");
            }
        });
    }

    /**
     * Reads _agsClient directly, without checking _gameCircleInitialized.
     */
    public static void GCOpenLeaderboards()
    {
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                LeaderboardsClient lbClient = _agsClient.getLeaderboardsClient();
                lbClient.showLeaderboardsOverlay();
            }
        });
    }

    public static void GCOpenAchievements()
    {
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AchievementsClient aClient = _agsClient.getAchievementsClient();
                aClient.showAchievementsOverlay();
            }
        });
    }

    private static AmazonGames _agsClient = null;
    /**
     * Reports readiness to native code in both cases; on failure it also logs the status.
     */
    AmazonGamesCallback agsGameCallback = new AmazonGamesCallback()
    {
        @Override
        public void onServiceReady() {
            _gameCircleInitialized = true;
            nativeGameCircleReady(true);
        }

        @Override
        public void onServiceNotReady(AmazonGamesStatus status) {
            // See AmazonGamesStatus enumerator for different status values
            nativeGameCircleReady(false);
            // Statuses not listed here log nothing.
            switch (status) {
                case CANNOT_AUTHORIZE:
                    Log.v("BY", "GC CANNOT_AUTHORIZE");
                    break;
                case CANNOT_BIND:
                    Log.v("BY", "GC CANNOT_BIND");
                    break;
                case NOT_AUTHENTICATED:
                    Log.v("BY", "GC NOT_AUTHENTICATED");
                    break;
                case NOT_AUTHORIZED:
                    Log.v("BY", "GC NOT_AUTHORIZED");
                    break;
                case SERVICE_NOT_OPTED_IN:
                    Log.v("BY", "GC SERVICE_NOT_OPTED_IN");
                    break;
            }
        }
    };

    //GPG START

    private static native void nativeGPGLogin(boolean login);
    /**
     * Receives the player's all-time public rank after GPGRequestRank succeeds.
     */
    private static native void nativeGPGRankReceived(String lid, int rank);

    /**
     * Depends on _instance, so it can only run after onCreate; repeat calls do nothing while a
     * helper exists.
     */
    public static void GPGSetup()
    {
        if(gameHelper == null) {
            // Create the Google API Client with access to Games
            gameHelper = new GameHelper(_instance, GameHelper.CLIENT_GAMES);

            gameHelper.enableDebugLog(true);
            gameHelper.setup(_instance);
        }
    }

    /**
     * Called by GameHelper through the GameHelperListener interface, and also after a
     * user-initiated sign-in started from GPGSetOnline.
     */
    public void onSignInSucceeded()
    {
        nativeGPGLogin(true);
    }

    /**
     * Logs the error when the helper has one, and always tells native code the player is logged
     * out.
     */
    public void onSignInFailed()
    {
        if (gameHelper != null)
        {
            Log.v("BY", "GPG sign-in failed.");
            if(gameHelper.hasSignInError())
            {
                Log.v("BY", gameHelper.getSignInError().toString());
            }
        }
        nativeGPGLogin(false);
    }

    /**
     * Opens the achievements screen only when signed in; otherwise the request is silently
     * ignored. The result comes back with RC_GPGDIALOG.
     */
    public static void GPGOpenAchievements()
    {
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(gameHelper != null && gameHelper.isSignedIn()) {
                    _instance.startActivityForResult(Games.Achievements.getAchievementsIntent(gameHelper.getApiClient()), RC_GPGDIALOG);
                }
            }
        });
    }

    public static void GPGOpenLeaderboards()
    {
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(gameHelper != null && gameHelper.isSignedIn()) {
                    _instance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(gameHelper.getApiClient()), RC_GPGDIALOG);
                }
            }
        });
    }

    /**
     * Returns the current connection state with no network call; false while no helper exists.
     */
    public static boolean GPGIsOnline()
    {
        if(gameHelper != null) {
            return gameHelper.isSignedIn();
        }
        return false;
    }

    /**
     * Does nothing when no helper exists or when the requested state already holds; for example,
     * online=true while signed in returns at once. Otherwise it starts an interactive sign-in or
     * signs out.
     */
    public static void GPGSetOnline(final boolean online)
    {
        if(gameHelper == null)
            return;

        if(online == gameHelper.isSignedIn())
            return;

        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(online)
                {
                    gameHelper.beginUserInitiatedSignIn();
                }
                else
                {
                    gameHelper.signOut();
                    // Created inside a runnable on the UI thread, so the delayed logout notice to
                    // native code runs on that thread about 500 ms after signOut.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            nativeGPGLogin(false);
                        }
                    }, 500);
                }

            }
        });
    }

    /**
     * The value goes to setSteps as an absolute step count, not as an increment; the call is
     * dropped when not signed in.
     */
    public static void GPGAchievementUpdateProgression(final String aid, final int pctComplete)
    {
        if(gameHelper != null && gameHelper.isSignedIn())
        {
            _instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Games.Achievements.setSteps(gameHelper.getApiClient(), aid, pctComplete);
                }
            });
        }
    }

    /**
     * Submits the score at once, and on a STATUS_OK result chains into GPGRequestRank, so native
     * code receives the new rank through nativeGPGRankReceived.
     */
    public static void GPGLeaderboardPostScore(final String lid, final int score)
    {
        if(gameHelper != null && gameHelper.isSignedIn())
        {
            _instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    PendingResult<Leaderboards.SubmitScoreResult> result = Games.Leaderboards.submitScoreImmediate(gameHelper.getApiClient(), lid, score);
                    result.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
                    {
                        @Override
                        public void onResult(Leaderboards.SubmitScoreResult result)
                        {
                            if (result != null)
                            {
                                // Failed submissions and null results end here without a rank
                                // request or any notice to native code.
                                if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
                                {
                                    BeyondYnth.GPGRequestRank(lid);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Loads the current player's all-time public score entry and sends its rank to native code;
     * failures are silently ignored.
     */
    public static void GPGRequestRank(final String lid)
    {
        if(gameHelper != null && gameHelper.isSignedIn())
        {
            _instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    PendingResult<Leaderboards.LoadPlayerScoreResult> result = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(gameHelper.getApiClient(), lid, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);
                    result.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>()
                    {
                        @Override
                        public void onResult(Leaderboards.LoadPlayerScoreResult result)
                        {
                            if (result != null)
                            {
                                if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
                                {
                                    // The rank arrives as a long and is cast down to an int for
                                    // the native callback.
                                    long rank = result.getScore().getRank();
                                    nativeGPGRankReceived(lid, (int)rank);
                                }
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * If the URL has a v query parameter, for example a query of v=abc, it first tries a
     * vnd.youtube:abc intent and falls back to opening the original URL. Any other URL opens
     * directly with ACTION_VIEW.
     */
    private void __openURL(String url)
    {
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("v");

        if(id != null && !id.isEmpty())
        {

            Intent vidIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
            // The YouTube intent is only started after the query confirms some activity can handle
            // it, which is why that branch has no ActivityNotFoundException handler.
            if(getPackageManager().queryIntentActivities(vidIntent, PackageManager.MATCH_DEFAULT_ONLY).size()==0)
            {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    startActivity(webIntent);
                }
                catch (ActivityNotFoundException ex)
                {
                    Log.w("BY", "Activity for intent not found");
                }
            }
            else
                startActivity(vidIntent);
        }
        else
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
            try
            {
                startActivity(webIntent);
            }
            catch (ActivityNotFoundException ex)
            {
                Log.w("BY", "Activity for intent not found");
            }
        }
    }

    /**
     * Reports whether the active network is connected at the moment of the call; false when there
     * is no context, no ConnectivityManager or no active network.
     */
    public static boolean BYhasNetworkConnection()
    {
        if(context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm == null)
            return false;

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Posts to the UI thread because __openURL starts activities.
     */
    public static void openURL(final String urlString)
    {
        _instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                _instance.__openURL(urlString);
            }
        });
    }


//LICENSING CALLBACK BELOW

    private static final String LVL_BASE64_PUBLIC_KEY = "YOUR_LVL_BASE64_PUBLIC_KEY";
    /**
     * Gates doCheck and the check in onCreate; the LicenseChecker itself is built whether or not
     * this is set.
     */
    public static final boolean USE_LVL = true;

    private static final byte[] LVL_SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };


    /**
     * Written only by the license callback, which replies asynchronously, so it stays false until
     * the first allow arrives.
     */
    public boolean LVL_ACCESS = false;
    private LicenseChecker mLicenseChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    Handler lvlHandler;

    /**
     * Its methods read isFinishing, showDialog and the other members of the enclosing activity,
     * and every branch returns early once the activity is finishing.
     */
    private class LVLLicenseCheckerCallback implements LicenseCheckerCallback
    {
        public void allow(int reason)
        {
            LVL_ACCESS = true;
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        }

        /**
         * A RETRY reason shows the retry dialog. Any other denial sends the user straight to the
         * licensing URL supplied with the last response.
         */
        public void dontAllow(int reason)
        {
            LVL_ACCESS = false;
            if (isFinishing())
            {
                // Don't update UI if Activity is finishing.
                return;
            }
            // If the reason received from the policy is RETRY, it was probably
            // due to a loss of connection with the service, so we should give the
            // user a chance to retry. So show a dialog to retry.
            displayDialog(reason == Policy.RETRY);
        }

        /**
         * Application errors are only logged; neither LVL_ACCESS nor the UI changes.
         */
        public void applicationError(int errorCode)
        {
            if (isFinishing())
            {
                // Don't update UI if Activity is finishing.
                return;
            }
            Log.d("BY","LVL Application Error:"+errorCode);
        }

    }

    /**
     * Each call starts a new asynchronous check, and its answer comes back through
     * LVLLicenseCheckerCallback.
     */
    private void doCheck()
    {
        if(USE_LVL)
        {
            mLicenseChecker.checkAccess(mLicenseCheckerCallback);
        }

    }

    /**
     * The only dialog id used; onCreateDialog treats it as the retry variant.
     */
    private static final int DIALOG_BYID = 1;
    /**
     * Both branches hand their UI work to the main thread: lvlHandler was created in onCreate, and
     * the other branch uses runOnUiThread.
     */
    private void displayDialog(boolean showRetry)
    {
        if(showRetry)
        {
            lvlHandler.post(new Runnable() {
                public void run() {
                    showDialog(DIALOG_BYID);
                }
            });

        }
        else
        {
            BeyondYnth._instance.runOnUiThread(new Runnable() {

                public void run() {
                    mLicenseChecker.followLastLicensingUrl(BeyondYnth.this);
                }
            });
        }


    }

    private void displayResult(String result)
    {

    }

    /**
     * The message and the positive button depend on whether id equals DIALOG_BYID. Because
     * displayDialog only shows that id, the dialog shown offers Retry, which calls doCheck again,
     * plus Exit.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final boolean bRetry = id == DIALOG_BYID;
        // Not cancelable, so Back cannot close it; the user has to pick one of its buttons.
        return new AlertDialog.Builder(this)
                .setTitle("Application not licensed")
                .setMessage(bRetry ? "Unable to validate license. Check to see if a network connection is available." :
                        "Beyond Ynth is not licensed to run on this device.")
                .setPositiveButton(bRetry ? "Retry" : "Restore Access",
                        new DialogInterface.OnClickListener() {
                            boolean mRetry = bRetry;
                            public void onClick(DialogInterface dialog, int which) {
                                // Don't explicitly dismiss the dialog here. The system automatically dismisses the dialog
                                // when the user taps one of the buttons. If we dismiss it,
                                // then show isn't called again and the next dialog will be blank.
                                if (mRetry) {
                                    doCheck();
                                } else
                                    mLicenseChecker.followLastLicensingUrl(BeyondYnth.this);
                            }
                        })
                .setNegativeButton("Exit",
                        new DialogInterface.OnClickListener() {
                            // Finishes only this activity; the process stays alive.
                            public void onClick(DialogInterface dialog, int which) {
                                BeyondYnth.this.finish();
                            }
                        })
                .setCancelable(false)
                .create();
    }

    public static int load_texture(String s)
    {
        return 0;
    }



}
