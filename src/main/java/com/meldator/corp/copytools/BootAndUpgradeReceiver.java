/*
 * Reacts to device boot and to this app's package being replaced. If the "activated" preference is
 * set, it re-arms the service alarm. After an upgrade it also stores a "was_updated" flag in the
 * default shared preferences for later reading.
 */
package com.meldator.corp.copytools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootAndUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isBootCompleted = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        boolean isUpdated = Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());

        // start service after boot completed or after an upgrade
        if (isBootCompleted || isUpdated) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            if (pref.getBoolean("activated", false)) {
                AlarmServiceStarter.scheduleAlarm(context);
            }

            if(isUpdated) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("was_updated", true);
                // commit writes synchronously, so the flag is stored before onReceive returns.
                editor.commit();
            }

        }
    }

}
