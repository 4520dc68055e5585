// Stand-in for the Google Play licensing library's LicenseChecker (not the library's code). No
// licence server can be reached here, so every check is refused with Policy.RETRY on the main
// thread, as the library does when the server is unreachable. No key, setting or date passes it.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        mHandler.post(() -> callback.dontAllow(Policy.RETRY));
    }

    /** Opens the application's page in the store, where a licence can be got. */
    public void followLastLicensingUrl(Context context)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
