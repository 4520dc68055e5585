// Stand-in for Google Play services' Status (not the library's code): the status code of an answer.
package com.google.android.gms.common.api;

public class Status
{
    private final int mStatusCode;

    public Status(int statusCode)
    {
        mStatusCode = statusCode;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }
}
