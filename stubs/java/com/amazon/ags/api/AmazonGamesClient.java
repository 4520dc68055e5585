// Stand-in for Amazon GameCircle's AmazonGamesClient (not the SDK's code). No Amazon server is
// called: initialize reports the service ready when the device has an active connected network and
// not ready with NOT_AUTHENTICATED otherwise, through the callback on the main thread. Its clients
// keep submitted scores and progress in memory and record overlays as shown.
package com.amazon.ags.api;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames
{
    private final LeaderboardsClient mLeaderboards = new LeaderboardsClient();
    private final AchievementsClient mAchievements = new AchievementsClient();

    public static AmazonGamesClient initialize(Application application, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features)
    {
        NetworkInfo info = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = info != null && info.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online)
                callback.onServiceReady();
            else
                callback.onServiceNotReady(AmazonGamesStatus.NOT_AUTHENTICATED);
        });
        return new AmazonGamesClient();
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
