// Stand-in for Amazon GameCircle's AchievementsClient (not the SDK's code): keeps each achievement's
// progress (percent) in memory and records the overlay as shown.
package com.amazon.ags.api.achievements;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient
{
    public final Map<String, Float> progress = new HashMap<>();
    public boolean overlayShown;

    public void updateProgress(String achievementId, float percentComplete, Object... userData)
    {
        progress.put(achievementId, percentComplete);
    }

    public void showAchievementsOverlay()
    {
        overlayShown = true;
    }
}
