// Stand-in for the Google Play licensing library's ServerManagedPolicy (not the library's code). No
// server response ever arrives, so the policy has nothing to keep and grants nothing.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
