// Stand-in for the Google Play licensing library's AESObfuscator (not the library's code). The
// stand-in caches no licence responses, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
