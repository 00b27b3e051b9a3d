// Stand-in for the Play licensing library's server-managed policy. The stand-in checker
// (class d) always refuses, so the policy keeps nothing.
package com.google.android.vending.licensing;

import android.content.Context;

public class l {

    public l(Context context, a_2 obfuscator) {
    }
}
