// Stand-in for Google Play games' GamesStatusCodes (not the library's code).
package com.google.android.gms.games;

public final class GamesStatusCodes
{
    public static final int STATUS_OK = 0;
    /** The client is not signed in; sign in again before asking. */
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
}
