// Stand-in for Amazon GameCircle's AmazonGamesCallback (not the SDK's code): told whether the service is ready.
package com.amazon.ags.api;

public interface AmazonGamesCallback
{
    void onServiceReady();

    void onServiceNotReady(AmazonGamesStatus status);
}
