// Stand-in for the Google Play licensing library's Policy (not the library's code): the reasons a
// check reports. RETRY means the licence server could not be reached.
package com.google.android.vending.licensing;

public interface Policy
{
    int NOT_LICENSED = 1;
    int RETRY = 2;
}
