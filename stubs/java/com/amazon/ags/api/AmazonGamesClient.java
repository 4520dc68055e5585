// Stand-in for Amazon GameCircle's AmazonGamesClient (not the SDK's code). The service is always
// ready here: initialize reports it through the callback on the main thread. Its clients keep
// submitted scores and progress in memory and record overlays as shown.
package com.amazon.ags.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames
{
    private static AmazonGamesClient sInstance;
    private final LeaderboardsClient mLeaderboards = new LeaderboardsClient();
    private final AchievementsClient mAchievements = new AchievementsClient();

    public static AmazonGamesClient initialize(Application application, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features)
    {
        sInstance = new AmazonGamesClient();
        new Handler(Looper.getMainLooper()).post(() -> callback.onServiceReady());
        return sInstance;
    }

    /** The client the last initialize returned. */
    public static AmazonGamesClient getInstance()
    {
        return sInstance;
    }

    public LeaderboardsClient getLeaderboardsClient()
    {
        return mLeaderboards;
    }

    public AchievementsClient getAchievementsClient()
    {
        return mAchievements;
    }
}
