// Stand-in for the Google Play licensing library's LicenseCheckerCallback (not the library's code):
// the answers a licence check gives.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
