// Stand-in for Google Play games' GamesActivityResultCodes (not the library's code): results the
// games screens return.
package com.google.android.gms.games;

public final class GamesActivityResultCodes
{
    /** The player signed out on the screen; the game must sign in again. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
