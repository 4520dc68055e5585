// Stand-in for an outside start hook (com.zenbevio.nx.b, not its code): it takes the activity and
// does nothing more.
package com.zenbevio.nx;

import android.app.Activity;

public class b
{
    public static void r(Activity activity)
    {
    }
}
