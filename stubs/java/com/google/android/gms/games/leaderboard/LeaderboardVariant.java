// Stand-in for Google Play games' LeaderboardVariant (not the library's code): the time span and
// collection of a leaderboard view. The stand-in keeps a single all-time public board.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant
{
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
}
