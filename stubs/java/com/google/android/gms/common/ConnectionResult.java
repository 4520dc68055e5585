// Stand-in for Google Play services' ConnectionResult (not the library's code): why a client could
// not connect, and the screen that can resolve it when there is one.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult
{
    public static final int NETWORK_ERROR = 7;

    private final int mStatusCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int statusCode, PendingIntent resolution)
    {
        mStatusCode = statusCode;
        mResolution = resolution;
    }

    public boolean hasResolution()
    {
        return mResolution != null;
    }

    /** Starts the resolving screen; its result comes back to the activity's onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        // With no resolution this throws; Play services' ConnectionResult does nothing then.
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{statusCode=" + (mStatusCode == NETWORK_ERROR ? "NETWORK_ERROR" : String.valueOf(mStatusCode))
                + ", resolution=" + mResolution + "}";
    }
}
