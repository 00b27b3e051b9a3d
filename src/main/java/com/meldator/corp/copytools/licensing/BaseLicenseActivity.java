/*
 * Base activity that decides whether the user has the full app and caches that answer in default
 * shared preferences under "is_full_user" and "check_time". checkLicense reuses a cached answer
 * younger than three days; otherwise it builds the checker once and starts it. Results come back
 * through c, d and e, which all go to handleLicenseResult. That method saves or falls back, then
 * posts onLicenseChecked to the handler. Subclasses implement onLicenseChecked and can use the buy
 * popup and store listing helpers.
 */
package com.meldator.corp.copytools.licensing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;
import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.e;
import com.google.android.vending.licensing.l;

public abstract class BaseLicenseActivity extends AppCompatActivity implements e {

    /**
     * In-memory result, false until a check or the cache sets it.
     */
    private Boolean licensed = false;

    private Handler handler;
    private d mChecker;

    /**
     * With default true, a device with no stored value counts as a full user.
     */
    public static boolean isFullUser(Context context) {
        return isFullUser(context, true);
    }

    public static boolean isFullUser(Context context, boolean defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("is_full_user", defaultValue);
    }

    /**
     * Storing check_time here is what lets checkLicense skip the remote check for the next three
     * days.
     */
    private void saveLicenseStatus(boolean isFullUser, String offerRef) {
        licensed = isFullUser;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putBoolean("is_full_user", isFullUser);
        prefEditor.putString("full_user_offer_ref", offerRef);
        prefEditor.putLong("check_time", System.currentTimeMillis());
        prefEditor.apply();
    }

    /**
     * check_time then reads as 0, so the next checkLicense always runs the full check.
     */
    public static void clearCheckTime(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.remove("check_time");
        prefEditor.apply();
    }

    public boolean isLicensed() {
        return licensed;
    }

    protected void checkLicense() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing time reads as 0, making duration the whole current epoch time, far past three
        // days, so the check runs.
        long checkDate = sharedPreferences.getLong("check_time", 0);
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - checkDate;
        // The window is 259,200,000 ms. A check_time in the future gives a negative duration,
        // which also forces a new check.
        if (duration > 0 && duration < 1000 * 60 * 60 * 24 * 3) {
            // less than 3 days elapsed, do not check again and consider it's the same status
            licensed = isFullUser(this, true);
            Log.d("copytools", "Checking licence status from preferences : " + licensed);
            onLicenseChecked(true);
            return;
        }

        // Built lazily on the first uncached check and reused by later calls.
        if (mChecker == null) {
            final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            final String deviceId = androidId;
            mChecker = new d(this, new l(this,
                    new com.google.android.vending.licensing.a_2(
                            BaseLicenseActivity.obfuscationSalt, getPackageName(), deviceId)),
                    // This is your public licensing key that you could find on your publisher account.
                    "YOUR_BASE64_LICENSE_PUBLIC_KEY");
        }

        // The handler binds to the thread calling checkLicense. handleLicenseResult posts to it,
        // so a check must have started here before any result callback arrives.
        if (handler == null) {
            handler = new Handler();
        }

        mChecker.a(this);
    }

    public void openMarketListing(String source) {
        CommonUtils.sendEvent(getApplication(), "BUY_ACTIONS", "BUY_FROM_" + source);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Cancelling the dialog finishes the activity only when finishOnCancel is true; the buy button
     * opens the store listing.
     */
    public void showBuyPopup(final String source, final boolean finishOnCancel) {
        CommonUtils.sendEvent(getApplication(), "BUY_ACTIONS", "BUYPOPUP_FROM_" + source);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.buy_popup_title)
                .setMessage(R.string.buy_popup_message)
                .setPositiveButton(R.string.buy_popup_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openMarketListing(source);
                        dialog.dismiss();
                    }
                })
                .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (finishOnCancel) {
                    finish();
                }
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();

        alert.show();
    }

    protected abstract void onLicenseChecked(boolean isAllowed);

    private void handleLicenseResult(final boolean allowed, int errorCode) {
        boolean checkSucceeded = true;
        // For code 291 the stored value is used, falling back to allowed when none exists. Nothing
        // is saved, so check_time is not refreshed and the next checkLicense checks again.
        if (errorCode == 291) {
            // Revert to the value stored in preferences
            licensed = isFullUser(this, allowed);
            Log.d("copytools", "Failed checking license status from play store, reverting to preferences : " + licensed);
            checkSucceeded = false;
        } else {
            Log.d("copytools", "Licence verification success : " + allowed);
            // Any other code is taken as a definite answer and cached with a new check_time.
            saveLicenseStatus(allowed, "full_app_ecplus");
        }

        final boolean finalCheckSucceeded = checkSucceeded;
        // Posting moves the toast and the subclass callback onto the handler's thread.
        handler.post(new Runnable() {
            public void run() {
                // The warning appears only on a definite denial, not on the 291 fallback.
                if (finalCheckSucceeded && !allowed) {
                    Toast.makeText(BaseLicenseActivity.this, "Error during license verification: did you buy the app through the Play Store ?", Toast.LENGTH_SHORT).show();
                }
                onLicenseChecked(finalCheckSucceeded);
            }
        });
    }

    private static final byte[] obfuscationSalt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};

    @Override
    public void c(int reason) {
        handleLicenseResult(true, reason);
    }

    @Override
    public void d(int reason) {
        handleLicenseResult(false, reason);
    }

    @Override
    public void e(int errorCode) {
        Log.d("copytools", "Error while checking licensing status: " + errorCode);
        // Code 561 is not 291, so an error is cached as not a full user.
        handleLicenseResult(false, 561);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Present only if checkLicense reached the uncached path.
        if (mChecker != null) {
            mChecker.a();
        }
    }
}
