// Stand-in for the Play licensing library's checker callback: c = allow, d = don't allow,
// e = application error, each with its reason code.
package com.google.android.vending.licensing;

public interface e {

    void c(int reason);

    void d(int reason);

    void e(int errorCode);
}
