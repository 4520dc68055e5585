// Stand-in for Amazon GameCircle's AmazonGamesFeature (not the SDK's code): the services a game asks for.
package com.amazon.ags.api;

public enum AmazonGamesFeature
{
    Achievements,
    Leaderboards
}
