// Stand-in for Amazon GameCircle's LeaderboardsClient (not the SDK's code): keeps each leaderboard's
// submitted score in memory and records the overlay as shown.
package com.amazon.ags.api.leaderboards;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient
{
    public final Map<String, Long> scores = new HashMap<>();
    public boolean overlayShown;

    public void submitScore(String leaderboardId, long score, Object... userData)
    {
        scores.put(leaderboardId, score);
    }

    public void showLeaderboardsOverlay()
    {
        overlayShown = true;
    }
}
