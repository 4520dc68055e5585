// Stand-in for Amazon GameCircle's AmazonGamesStatus (not the SDK's code): why the service is not ready.
package com.amazon.ags.api;

public enum AmazonGamesStatus
{
    CANNOT_AUTHORIZE,
    CANNOT_BIND,
    NOT_AUTHENTICATED,
    NOT_AUTHORIZED,
    SERVICE_NOT_OPTED_IN
}
