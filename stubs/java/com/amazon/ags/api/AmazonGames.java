// Stand-in for Amazon GameCircle's AmazonGames (not the SDK's code): the service's clients.
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;

public interface AmazonGames
{
    LeaderboardsClient getLeaderboardsClient();

    AchievementsClient getAchievementsClient();
}
