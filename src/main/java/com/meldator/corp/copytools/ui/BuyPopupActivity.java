/*
 * Shows the purchase popup from BaseLicenseActivity over an empty full-screen layout, passing the
 * source_screen extra. The activity closes as soon as the license check reports, on Back, or on a
 * touch outside. All of these exits go through finish, which hands the copied_text and copy_mode
 * extras to CommonUtils.copyText when started_from_popup is set.
 */
package com.meldator.corp.copytools.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldator.corp.copytools.licensing.BaseLicenseActivity;
import com.meldator.corp.copytools.utils.CommonUtils;

public class BuyPopupActivity extends BaseLicenseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout parent = new RelativeLayout(this);
        setContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setFinishOnTouchOutside(true);

        showBuyPopup(getSourceScreen(), true);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onLicenseChecked(boolean premium) {
        finish();
    }

    private boolean isStartedFromPopup() {
        return getIntent().getBooleanExtra("started_from_popup", false);
    }

    private String getSourceScreen() {
        return getIntent().getStringExtra("source_screen");
    }

    @Override
    public void finish() {
        if (isStartedFromPopup()) {
            CommonUtils.copyText(this, getIntent().getStringExtra("copied_text"), getIntent().getStringExtra("copy_mode"));
        }
        super.finish();
    }
}
