// Stand-in for Google Play games' LeaderboardScore (not the library's code): a score's rank on its board.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore
{
    private final long mRank;

    public LeaderboardScore(long rank)
    {
        mRank = rank;
    }

    public long getRank()
    {
        return mRank;
    }
}
