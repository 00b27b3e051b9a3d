/*
 * Shows the clipboard history as a floating popup sized to the screen, and copies clips when they
 * are tapped, long-tapped or batch-copied from the menu. onCreate computes the popup size and
 * margins, reads the paste-menu and copy-popup preferences and restarts the loader. The click
 * handlers pick a save mode through resolveSaveMode, copy through the base class and finish.
 * Copied text is held in pendingText and broadcast locally from onPause, once the activity is
 * leaving. Analytics events go through onActionRequested.
 */
package com.meldator.corp.copytools.clipboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;

public class ClipboardPopupActivity extends ClipboardActivity {

    /**
     * Zero until onCreate sets it to 2 dp; fixSnackbarLayout applies whichever value is current at
     * that moment.
     */
    private int bottomMargin = 0;
    private boolean pasteMenuEnabled;
    private boolean copyPopupEnabled;
    /**
     * Set by a copy callback and consumed once in onPause; null means there is nothing to
     * broadcast.
     */
    private String pendingText;

    @Override
    protected void fixSnackbarLayout(final Snackbar snackbar) {
        super.fixSnackbarLayout(snackbar);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = bottomMargin;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Assigned before super.onCreate so both values are already in place while the base
        // class's onCreate runs.
        layoutId = R.layout.clipboard_history_dialog;
        swipeMargin = CommonUtils.dpToPx(this, 2);

        super.onCreate(savedInstanceState);

        // Any click delivered to the root view closes the popup.
        findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getWindow().setWindowAnimations(0);

        LinearLayout view = (LinearLayout) findViewById(R.id.popupView);

        int width = CommonUtils.getScreenWidth(getWindowManager());
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Fallback of 75 px, replaced by the platform's status_bar_height dimension whenever that
        // resource exists.
        int statusBarHeight = 25 * 3;
        if (statusBarHeightId > 0) { // Sometimes there is no such resource
            statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
        }
        int height = CommonUtils.getScreenHeight(getWindowManager()) - statusBarHeight;

        int maxHeight = CommonUtils.dpToPx(this, 600);
        int maxWidth = CommonUtils.dpToPx(this, 400);
        int minMargin = CommonUtils.dpToPx(this, 15);

        // Width is 90% of the screen, capped at 400 dp. For example, at 1080 px wide and density
        // 3: min(1200, 972) = 972, and marginTop = min(45, 54) = 45.
        int layoutWidth = Math.min(maxWidth, (int) Math.round(width * 0.9));
        int marginTop = Math.min(minMargin, (width - layoutWidth) / 2);

        // On screens taller than the 600 dp cap, the top margin centres the capped popup instead:
        // at density 3 with height 2000 px and a cap of 1800 px it becomes max(45, 100) = 100.
        if (height > maxHeight) {
            marginTop = Math.max(minMargin, (height - maxHeight) / 2);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = layoutWidth;
        params.topMargin = marginTop;

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        // The window spans the full width from the top, and its height plus the top margin equals
        // the usable height computed above.
        layoutParams.height = height - marginTop;
        layoutParams.gravity = Gravity.TOP;

        bottomMargin = CommonUtils.dpToPx(this, 2);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Counts as enabled only on API 18 or later with the preference set; it decides the menu
        // item's look and which copies show a toast.
        pasteMenuEnabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                preferences.getBoolean("paste_menu_activated", false));

        copyPopupEnabled = preferences.getBoolean("copy_popup_activated", true);

        CommonUtils.sendScreenView(getApplication(), "PASTE_POPUP");

        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.paste_popup_menu, menu);

        // Without the paste menu, the paste item is relabelled as a batch copy with a copy icon.
        if (!pasteMenuEnabled) {
            MenuItem item = menu.findItem(R.id.action_paste);
            item.setIcon(R.drawable.ic_content_copy_white_24dp);
            item.setTitle(R.string.menu_batch_copy);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_paste) {
            final String action = resolveSaveMode("CLICK");
            copyClips(getAdapter().getSelectedItems(), action, new ResultCallback() {
                @Override
                public void onResult(String copied) {

                    pendingText = copied;

                    // A toast appears only when the paste menu is off and either the save mode is
                    // ec_bypass or the copy popup is disabled.
                    if (!pasteMenuEnabled && ("ec_bypass".equals(action)
                            || !copyPopupEnabled)) {
                        Toast.makeText(getApplicationContext(), R.string.clipboard_old_apis_copy_notif,
                                Toast.LENGTH_SHORT).show();
                    }

                    onActionRequested("ACTION_BATCH_COPY");
                    finish();
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns ec_dont_save only when the stored mode equals requestedAction and that action is a
     * long click or the paste menu is off; every other case gives ec_bypass. For example, stored
     * CLICK with the paste menu on gives ec_bypass for a click, while stored LONGCLICK gives
     * ec_dont_save for a long click.
     */
    private String resolveSaveMode(String requestedAction) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String saveMode = preferences.getString("copy_popup_from_notif", "CLICK");

        String action = "ec_bypass";

        if (saveMode.equals(requestedAction) && // if the configured action matches...
                ("LONGCLICK".equals(requestedAction) // ... when long clicking
                        || !pasteMenuEnabled)) { // ...or when paste menu is disabled
            action = "ec_dont_save";
        }

        return action;
    }

    @Override
    public void onClipClicked(int position, Clip clip) {

        final String action = resolveSaveMode("CLICK");

        copyClip(clip, action, new ResultCallback() {
            @Override
            public void onResult(String copied) {

                pendingText = copied;

                onActionRequested("ACTION_COPY");

                if (!pasteMenuEnabled && ("ec_bypass".equals(action)
                    || !copyPopupEnabled)) {
                    Toast.makeText(getApplicationContext(), R.string.clipboard_old_apis_copy_notif,
                            Toast.LENGTH_SHORT).show();
                }

                finish();
            }
        });
    }

    @Override
    public void onClipLongClicked(int position, Clip clip) {
        final String action = resolveSaveMode("LONGCLICK");
        // Long clicks copy only when the stored mode is LONGCLICK, since every other mode resolves
        // to ec_bypass here.
        if (!"ec_bypass".equals(action)) {
            copyClip(clip, action, new ResultCallback() {
                @Override
                public void onResult(String copied) {
                    onActionRequested("ACTION_COPY");
                    finish();
                }
            });
        }
    }

    @Override
    public void onTagSelected(Tag tag) {

    }

    @Override
    public void onActionRequested(String action) {
        CommonUtils.sendEvent(getApplication(), "PASTE_POPUP_ACTIONS", "PASTE_POPUP_" + action);
    }

    @Override
    protected void onLicenseChecked(boolean equals) {
        super.onLicenseChecked(equals);

        Button button = (Button) findViewById(R.id.buy_full_app);
        // The buy button is hidden when the app is licensed or the check reported false; otherwise
        // a tap opens the market listing.
        if (isLicensed() || !equals) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarketListing("PASTE_POPUP");
                }
            });
        }
    }

    @Override
    protected void onPause() {

        // The text goes into a final local before pendingText is cleared, because the runnable
        // reads it 150 ms later; clearing makes each copy broadcast at most once.
        if (pendingText != null) {
            final String text = pendingText;
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("EASYCOPY_PASTE");
                    intent.putExtra("PASTE_CATEGORY", "PASTE_POPUP_ACTIONS");
                    intent.putExtra("PASTE_PREFIX", "PASTE_POPUP_");
                    intent.putExtra("PASTE_TEXT", text);

                    android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }, 150);

            pendingText = null;
        }

        super.onPause();
    }
}
