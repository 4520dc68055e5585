// Stand-in for Google Play games' Achievements API (not the library's code): keeps each incremental
// achievement's steps in memory; the achievements screen is an intent.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Achievements
{
    public final Map<String, Integer> steps = new HashMap<>();

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    /** Sets the achievement to at least numSteps steps; steps never go down. */
    public void setSteps(GoogleApiClient client, String id, int numSteps)
    {
        steps.merge(id, numSteps, Math::max);
    }
}
