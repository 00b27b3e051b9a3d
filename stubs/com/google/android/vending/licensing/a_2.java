// Stand-in for the Play licensing library's obfuscator of stored policy data. The stand-in
// policy (class l) stores nothing, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class a_2 {

    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}
