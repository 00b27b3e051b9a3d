// Stand-in for the Play licensing library's licence checker, playing the licence server's part:
// it always refuses. Every check ends in the callback's d(int) with the not-licensed reason 561.
package com.google.android.vending.licensing;

import android.content.Context;

public class d {

    private static final int NOT_LICENSED = 561;

    public d(Context context, l policy, String publicKey) {
    }

    /** Starts a licence check; the answer is always "not licensed". */
    public void a(e callback) {
        callback.d(NOT_LICENSED);
    }

    /** Called from the activity's onDestroy; nothing to release. */
    public void a() {
    }
}
