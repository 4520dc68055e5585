// Stand-in for Google Play games' Leaderboards API (not the library's code). Each score submitted
// while signed in is kept in memory as an entry of its board (higher is better). The player's score
// is the last one they submitted, ranked 1 + the number of kept scores above it. The leaderboards
// screen is an intent.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards
{
    public interface SubmitScoreResult extends Result
    {
    }

    public interface LoadPlayerScoreResult extends Result
    {
        LeaderboardScore getScore();
    }

    private final Map<String, List<Long>> mScores = new HashMap<>();
    private final Map<String, Long> mPlayerScores = new HashMap<>();

    public Intent getAllLeaderboardsIntent(GoogleApiClient client)
    {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
    {
        if (client.isConnected())
        {
            mScores.computeIfAbsent(leaderboardId, k -> new ArrayList<>()).add(score);
            // Here the player's score is the last submitted, and their own earlier higher scores
            // rank above it; Play Games keeps each player's best only.
            mPlayerScores.put(leaderboardId, score);
        }
        final Status status = status(client);
        return new PendingResult<SubmitScoreResult>(() -> status);
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
    {
        final Status status = status(client);
        final Long score = mPlayerScores.get(leaderboardId);
        final LeaderboardScore entry = score == null ? null
                : new LeaderboardScore(1 + mScores.get(leaderboardId).stream().filter(s -> s > score).count());
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult()
        {
            public Status getStatus()
            {
                return status;
            }

            public LeaderboardScore getScore()
            {
                return entry;
            }
        });
    }

    private static Status status(GoogleApiClient client)
    {
        return new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
    }
}
