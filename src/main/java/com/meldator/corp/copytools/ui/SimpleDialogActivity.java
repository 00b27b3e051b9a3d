/*
 * Hosts one dialog, chosen by the dialog_to_show extra, over an empty full-screen layout. Only
 * value 0, the changelog, is handled; any other value shows nothing. The changelog is built with
 * shouldFinishActivity true, so its buttons close this activity too. The exits shown all go
 * through finish, which copies copied_text again with the copy mode ec_dont_save when
 * started_from_popup is set.
 */
package com.meldator.corp.copytools.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldator.corp.copytools.utils.CommonUtils;

public class SimpleDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);

        RelativeLayout parent = new RelativeLayout(this);
        setContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = null;

        switch (getIntent().getIntExtra("dialog_to_show", 0)) {
            case 0:
                dialog = ChangelogDialog.createDialog(this, true);
                break;
        }
        if (dialog != null) {
            dialog.show();
        }
    }

    private boolean isStartedFromPopup() {
        return getIntent().getBooleanExtra("started_from_popup", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 ends the activity on return; other request codes are ignored.
        if (requestCode == 0) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        if (isStartedFromPopup()) {
            CommonUtils.copyText(this, getIntent().getStringExtra("copied_text"), "ec_dont_save");
        }
        super.finish();
    }
}
