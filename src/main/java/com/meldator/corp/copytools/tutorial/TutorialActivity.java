/*
 * Walks the user through a four-page tutorial in a ViewPager, and lets them grant the
 * screen-overlay permission on page 1 and accessibility access on page 3 without leaving it.
 * updateViewsForPage decides which of the page indicator, the settings panel and the done panel
 * are visible. It runs on creation, on every page selection and after returning from either
 * settings screen. Request code 1 pairs with the overlay settings launched on page 1, and request
 * code 0 pairs with the accessibility settings launched on page 3. onActivityResult turns a
 * confirmed grant into the matching feature preference, and the current page survives recreation
 * through the SAVED_POSITION key.
 */
package com.meldator.corp.copytools.tutorial;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.meldator.corp.copytools.ui.viewpagerindicator.CirclePageIndicator;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;

public class TutorialActivity extends FragmentActivity {
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private View donePanel;
    private View settingsPanel;

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saved so that onCreate can reopen the same tutorial page after the activity is
        // recreated.
        state.putInt("SAVED_POSITION", viewPager.getCurrentItem());
        super.onSaveInstanceState(state);
    }

    /**
     * On Android M and later, page 1 shows the settings panel and hides the indicator until
     * overlays can be drawn. Page 3 always hides the indicator and shows either the settings panel
     * or, once accessibility_activated is true, the done panel. Every other page, and page 1 below
     * M, shows only the indicator. On page 1 the done panel is left as it was.
     */
    private void updateViewsForPage(int position) {
        if (position == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean overlayGranted = CommonUtils.canDrawOverlays(this);
            settingsPanel.setVisibility(overlayGranted ? View.GONE : View.VISIBLE);
            pageIndicator.setVisibility(overlayGranted ? View.VISIBLE : View.GONE);
        } else if (position == 3) {
            pageIndicator.setVisibility(View.GONE);

            boolean accessibilityActivated = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("accessibility_activated", false);

            settingsPanel.setVisibility(accessibilityActivated ? View.GONE : View.VISIBLE);
            donePanel.setVisibility(accessibilityActivated ? View.VISIBLE : View.GONE);
        } else {
            pageIndicator.setVisibility(View.VISIBLE);
            donePanel.setVisibility(View.GONE);
            settingsPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.TutorialTheme);
        setContentView(R.layout.tutorial_activity);

        // A fresh start with no saved state opens the first page.
        int lastPosition = 0;
        if (savedInstanceState != null) {
            lastPosition = savedInstanceState.getInt("SAVED_POSITION", 0);
        }

        Button doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Moves forward one page, and on the last page (3) closes the tutorial instead.
        Button quitButton = (Button) findViewById(R.id.quit_button);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() == 3) {
                    finish();
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });

        Button activateButton = (Button) findViewById(R.id.activate_button);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only pages 1 and 3 have an action; on any other page the button does nothing.
                int page = viewPager.getCurrentItem();
                if (page == 3) {
                    AlertDialog alertDialog = new AlertDialog.Builder(TutorialActivity.this, R.style.TutorialAlertDialogTheme)
                        .setTitle(R.string.main_pref_paste_popup_dialog_title)
                        .setMessage(R.string.main_pref_paste_popup_dialog_text)
                        .setPositiveButton(R.string.main_pref_paste_popup_dialog_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 0 routes the return to the accessibility branch of
                                // onActivityResult, which re-checks the stored state.
                                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                startActivityForResult(intent, 0);
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true)
                        .create();
                    alertDialog.show();
                } else if (page == 1) {
                    AlertDialog alertDialog = new AlertDialog.Builder(TutorialActivity.this, R.style.TutorialAlertDialogTheme)
                        .setTitle(R.string.copy_popup_pref_check_overlay_popup_title)
                        .setMessage(R.string.copy_popup_pref_check_overlay_popup_description)
                        .setPositiveButton(R.string.main_pref_paste_popup_dialog_button, new DialogInterface.OnClickListener() {
                            // The overlay settings action needs API level M. Request code 1 routes
                            // the return to the overlay branch of onActivityResult.
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 1);
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true)
                        .create();
                    alertDialog.show();
                }
            }
        });

        donePanel = findViewById(R.id.done_panel);
        settingsPanel = findViewById(R.id.settings_panel);

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(lastPosition);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateViewsForPage(position);
            }

            // While a swipe is in progress, the first WebView found in the hierarchy is switched
            // to a hardware layer, and it goes back to a software layer once the pager is idle.
            // The null check covers the case where no WebView is found.
            @Override
            public void onPageScrollStateChanged(int state) {
                WebView webView = (WebView) findViewById(R.id.webview);
                if (webView != null) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                    } else {
                        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                    }
                }
            }
        });

        // This call is needed because the initial or restored page was set before the indicator
        // listener existed, so onPageSelected never reported it.
        updateViewsForPage(lastPosition);
    }

    @Override
    public void onBackPressed() {
        // Back moves to the previous page; only on the first page does it leave the tutorial.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. The stored accessibility flag or the live overlay permission
        // is re-read instead, and the panels are refreshed for the current page.
        switch (requestCode) {
            case 0:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                // accessibility_activated is only read here. When it is already true,
                // paste_menu_activated is switched on as well.
                boolean accessibilityActivated = prefs.getBoolean("accessibility_activated", false);
                if (accessibilityActivated) {
                    prefs.edit().putBoolean("paste_menu_activated", true).apply();
                }

                updateViewsForPage(viewPager.getCurrentItem());
                break;
            case 1:
                // prefs is declared in the case 0 branch, but a switch body is one scope, so it is
                // assigned here before use. copy_popup_activated is only set when the overlay
                // grant is confirmed on M or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CommonUtils.canDrawOverlays(this)) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putBoolean("copy_popup_activated", true).apply();
                }

                updateViewsForPage(viewPager.getCurrentItem());
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * FragmentPagerAdapter asks getItem only for a position whose fragment the fragment manager
     * does not already hold, so each page is normally built once.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {

        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // There are four pages, 0 to 3. The activity's hard-coded checks for pages 1 and 3
            // depend on this count.
            return 4;
        }
    }
}
