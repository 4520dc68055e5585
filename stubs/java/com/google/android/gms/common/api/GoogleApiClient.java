// Stand-in for Google Play services' GoogleApiClient (not the library's code). No Google server is
// called: connect() signs in a local player when the device has an active connected network and
// fails with NETWORK_ERROR otherwise, answering on the main thread as the library does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    public GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect()
    {
        NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = info != null && info.isConnected();
        mConnecting = true;
        mHandler.post(() -> {
            // a disconnect() made before the answer arrives cancels it
            if (!mConnecting)
                return;
            mConnecting = false;
            mConnected = online;
            if (online)
                mCallbacks.onConnected(null);
            else
                mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
        });
    }

    public void disconnect()
    {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected()
    {
        return mConnected;
    }
}
