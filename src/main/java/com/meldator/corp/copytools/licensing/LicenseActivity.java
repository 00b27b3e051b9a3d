/*
 * Concrete licensing activity that ignores the license check result.
 */
package com.meldator.corp.copytools.licensing;

public class LicenseActivity extends BaseLicenseActivity {
    @Override
    protected void onLicenseChecked(boolean isLicensed) {

    }
}
