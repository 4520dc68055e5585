/*
 * Wraps one GoogleApiClient whose connection callbacks come back to this helper, which forwards
 * each outcome to a single listener. setup must run before onStart, onStop, isSignedIn or any
 * sign-in call, because those use the client and listener it stores. The connect-on-start flag is
 * the shared switch: beginUserInitiatedSignIn turns it on and connects, and signOut turns it off
 * and disconnects, so the next onStart follows the user's last choice.
 */
package com.BelvoNix.BeyondYnth;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to Play Games through a GoogleApiClient and tells its GameHelperListener how
 * it went. While connect-on-start is on, onStart signs in; onStop disconnects. A failure that has a
 * resolution is resolved through an activity result with BeyondYnth.RC_RESOLVE (a RESULT_OK
 * result signs in again); any other failure is kept as the sign-in error and reported.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * onConnected and fail call these methods, and neither call passes the error; getSignInError
     * returns it.
     */
    public interface GameHelperListener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    // Play Games is the only client this helper builds.
    public static final int CLIENT_GAMES = 1;

    private Activity mActivity;
    private GoogleApiClient mClient;
    private GameHelperListener mListener;
    private boolean mConnectOnStart = true;
    private boolean mDebugLog = false;
    private ConnectionResult mConnectionResult = null;
    /**
     * Set only by fail and cleared by each connect, so hasSignInError describes the latest
     * attempt.
     */
    private ConnectionResult mSignInError = null;

    public GameHelper(Activity activity, int clientsToUse)
    {
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled)
    {
        mDebugLog = enabled;
    }

    public void setup(GameHelperListener listener)
    {
        mListener = listener;
        mClient = new GoogleApiClient(mActivity, this, this);
    }

    public void onStart(Activity activity)
    {
        // The activity is replaced so that a later resolution starts from the current one.
        mActivity = activity;
        if (mConnectOnStart)
            connect();
    }

    public void onStop()
    {
        mClient.disconnect();
    }

    public boolean isSignedIn()
    {
        return mClient.isConnected();
    }

    public void disconnect()
    {
        mClient.disconnect();
    }

    public void setConnectOnStart(boolean connectOnStart)
    {
        mConnectOnStart = connectOnStart;
    }

    public boolean hasSignInError()
    {
        return mSignInError != null;
    }

    public ConnectionResult getSignInError()
    {
        return mSignInError;
    }

    public GoogleApiClient getApiClient()
    {
        return mClient;
    }

    public void beginUserInitiatedSignIn()
    {
        mConnectOnStart = true;
        connect();
    }

    public void signOut()
    {
        mConnectOnStart = false;
        mClient.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with any other request code are left to the activity.
        if (requestCode != BeyondYnth.RC_RESOLVE)
            return;
        // RESULT_OK means the problem was resolved, so sign-in is retried; any other code, such as
        // a cancel, reports the failure that onConnectionFailed stored.
        if (resultCode == Activity.RESULT_OK)
            connect();
        else
            fail(mConnectionResult);
    }

    private void connect()
    {
        // Clearing the error first keeps an old error from showing while the new attempt runs.
        mSignInError = null;
        mClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        debugLog("signed in");
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Stored before the resolution starts, so onActivityResult can still report this failure
        // if the user cancels.
        mConnectionResult = result;
        if (result.hasResolution())
        {
            try
            {
                result.startResolutionForResult(mActivity, BeyondYnth.RC_RESOLVE);
                // The outcome now arrives through onActivityResult, so the listener is not told
                // yet.
                return;
            }
            catch (IntentSender.SendIntentException e)
            {
                // Falls through and reports the failure as if it had no resolution.
                debugLog("resolution failed: " + e);
            }
        }
        fail(result);
    }

    private void fail(ConnectionResult result)
    {
        mSignInError = result;
        debugLog("sign-in failed: " + result);
        mListener.onSignInFailed();
    }

    private void debugLog(String message)
    {
        if (mDebugLog)
            Log.d("GameHelper", message);
    }
}
