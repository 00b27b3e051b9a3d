/*
 * Hosts the settings fragments in one container, with a toolbar whose Up button follows the
 * fragment back stack. onCreate picks the fragment to show from saved state or a go_to_fragment
 * extra, falling back to the main settings fragment. Preference changes are dispatched to alarm
 * scheduling, local broadcasts or the launcher registry. finish requests a backup and, when the
 * activity was opened from the popup, passes on the text carried by the intent. Permission results
 * are forwarded to a lazily created PermissionHelper.
 */
package com.meldator.corp.copytools.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.meldator.corp.copytools.AlarmServiceStarter;
import com.meldator.corp.copytools.launcher.LauncherRegistry;
import com.meldator.corp.copytools.settings.main.MainSettingsFragment;
import com.meldator.corp.copytools.settings.blacklist.BlacklistFragment;
import com.meldator.corp.copytools.settings.customlaunchers.CustomLauncherChooserFragment;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.copytools.utils.PermissionHelper;
import com.meldator.corp.easycopyplus.R;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener,
            SharedPreferences.OnSharedPreferenceChangeListener, PermissionHelper.PermissionHelperHost {

    private PermissionHelper permissionRequester;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fragment in the container is saved under current_fragment so onCreate can restore it
        // after recreation.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            getFragmentManager().putFragment(outState, "current_fragment", fragment);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets isStartedFromPopup and finish read the extras of the
        // newest launch.
        setIntent(intent);
    }

    private boolean isStartedFromPopup() {
        return getIntent().getBooleanExtra("started_from_popup", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getFragmentManager().addOnBackStackChangedListener(this);

        // proper toolbar settings
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            setSupportActionBar(toolbar);
        } catch (Throwable e) {}

        // With readAgain false the XML defaults are applied only once, leaving values already set
        // untouched.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Called once directly so the Up button reflects the starting state, including a launch
        // from the popup with an empty back stack.
        onBackStackChanged();

        Fragment fragment = null;
        String fragmentTag = "main_fragment";

        if (savedInstanceState != null) {
            fragment = getFragmentManager().getFragment(savedInstanceState, "current_fragment");
            if (fragment != null) {
                fragmentTag = fragment.getTag();
            }
        }

        Bundle bundle = getIntent().getExtras();
        String requestedTag = bundle != null ? bundle.getString("go_to_fragment") : null;
        // A requested tag overrides the restored fragment: an existing fragment with that tag is
        // reused, otherwise createFragment builds one. For an unknown tag createFragment returns
        // null, so MainSettingsFragment is shown under the requested tag.
        if (requestedTag != null) {
            fragmentTag = requestedTag;
            fragment = getFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment == null) {
                fragment = createFragment(fragmentTag);
            }
        }

        if (fragment == null) {
            fragment = new MainSettingsFragment();
        }

        // commitAllowingStateLoss lets the transaction run even after the state has been saved.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment, fragmentTag).commitAllowingStateLoss();
    }

    private Fragment createFragment(String fragmentTag) {
        if ("BLACKLIST_SETTINGS_FRAGMENT_TAG".equals(fragmentTag)) {
            return new BlacklistFragment();
        } else if ("CUSTOM_LAUNCHERS_FRAGMENT_TAG".equals(fragmentTag)) {
            return new CustomLauncherChooserFragment();
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Three keys get direct handling; every other key is passed to LauncherRegistry.
        if ("activated".equals(key)) {
            boolean activated = prefs.getBoolean(key, false);
            if (activated) {
                AlarmServiceStarter.scheduleAlarm(this);
            } else {
                AlarmServiceStarter.cancelAlarm(this);
            }
        } else if ("foreground_activated".equals(key)) {
            AlarmServiceStarter.startService(this);
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("EASYCOPY_UPDATE_FOREGROUND"));
        } else if ("paste_menu_activated".equals(key)) {
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("EASYCOPY_UPDATE_PASTEFN"));
        } else {
            LauncherRegistry.onPreferenceChanged(this, prefs, key);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops a fragment off the back stack and only leaves the activity once the
        // stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Asks the backup service to back up this package's data on every exit.
        BackupManager.dataChanged(getPackageName());

        // Popup launches carry copied_text and copy_mode, which are handed to CommonUtils.copyText
        // as the activity closes.
        if (isStartedFromPopup()) {
            CommonUtils.copyText(getApplicationContext(), getIntent().getStringExtra("copied_text"), getIntent().getStringExtra("copy_mode"));
        }

        super.finish();
    }

    @Override
    public void onBackStackChanged() {
        boolean canGoBack = getFragmentManager().getBackStackEntryCount() > 0 || isStartedFromPopup();
        getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack);
    }

    public void trackMainAction(String action) {
        CommonUtils.sendEvent(getApplication(), "MAIN_ACTIONS", action);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getPermissionHelper().onPermissionResult(requestCode, grantResults);
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        // Created on first use and reused for later permission requests and results.
        if (permissionRequester == null) {
            permissionRequester = new PermissionHelper(this);
        }

        return permissionRequester;
    }
}
