/*
 * Tests the launchers that pass a piece of text on to outside apps: dial, maps, search, SMS,
 * email, share, calendar, browser, and custom ones keyed as a name, "|" and a package. The first
 * test launches each launcher and reads the Intent Robolectric recorded, first with no app able to
 * handle it, then after one fake activity has been registered for every needed intent filter. The
 * second checks which launchers are offered for a given text and in what order, and how stored
 * order, disabled keys and custom launchers change that list once LauncherRegistry is reset or
 * told that a preference changed.
 */
package com.meldator.corp.copytools.launcher;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.copytools.launcher.custom.CustomLaunchers;
import com.meldator.corp.easycopyplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static final String TEXT = "Call +1 555 0100 or see www.example.com";
    private static final String HANDLER = "com.example.handler";

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the next activity the application started, or null when the launcher started none.
     */
    private Intent launch(String key, String text) {
        LauncherRegistry.getLauncher(app, key).launch(app, text, false);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Each filter gets CATEGORY_DEFAULT because implicit intents passed to startActivity only
     * resolve to activities whose filters include that category.
     */
    private static IntentFilter filter(String action, String scheme, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        return filter;
    }

    private List<String> keys(String text) {
        return TestSupport.keys(LauncherRegistry.getOrderedLaunchersFor(app, text));
    }

    @Test
    public void eachLauncherStartsItsIntentOrToastsWithoutAnApp() throws Exception {
        // Stores two custom launchers for the handler package; their keys are launched at the end
        // of this test.
        CustomLaunchers.saveLaunchers(app, new HashSet<>(Arrays.asList("MYSHARE|" + HANDLER, "MYOPEN|" + HANDLER)));
        // Nothing resolves the dial intent yet, so no activity starts and the no-package toast is
        // shown instead.
        assertNull(launch("DIAL", TEXT));
        assertEquals(app.getString(R.string.error_no_package_found), ShadowToast.getTextOfLatestToast());

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName handler = new ComponentName(HANDLER, HANDLER + ".Main");
        // One component answers every filter below, so each launcher finds a target; the MAIN
        // filter with the LAUNCHER category is the one the custom open launcher needs.
        pm.addActivityIfNotPresent(handler);
        IntentFilter main = filter(Intent.ACTION_MAIN, null, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        for (IntentFilter filter : new IntentFilter[]{filter(Intent.ACTION_VIEW, "tel", null), filter(Intent.ACTION_VIEW, "geo", null),
                filter(Intent.ACTION_VIEW, "http", null), filter(Intent.ACTION_WEB_SEARCH, null, null),
                filter(Intent.ACTION_SENDTO, "sms", null), filter(Intent.ACTION_SENDTO, "mailto", null),
                filter(Intent.ACTION_CHOOSER, null, null), filter(Intent.ACTION_INSERT, "content", null),
                filter(Intent.ACTION_SEND, null, "text/plain"), main}) {
            pm.addIntentFilterForActivity(handler, filter);
        }

        // DIAL picks the phone number out of the text and URI-encodes it, so the "+" and the
        // spaces survive in the tel: URI.
        assertEquals(Uri.parse("tel:" + Uri.encode("+1 555 0100")), launch("DIAL", TEXT).getData());
        // MAPS sends the whole text as the query of a geo:0,0 URI.
        assertEquals("geo:0,0?q=" + TEXT, Uri.decode(launch("MAPS", TEXT).getDataString()));
        assertEquals(TEXT, launch("SEARCH", TEXT).getStringExtra(SearchManager.QUERY));
        Intent sms = launch("SMS", TEXT);
        assertEquals(Arrays.asList("sms:", TEXT), Arrays.asList(sms.getDataString(), sms.getStringExtra("sms_body")));
        Intent email = launch("EMAIL", TEXT);
        assertEquals("mailto:", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(TEXT + "\n\n"));
        // SHARE wraps a plain-text ACTION_SEND inside a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent share = launch("SHARE", TEXT).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", TEXT), Arrays.asList(share.getAction(), share.getType(), share.getStringExtra(Intent.EXTRA_TEXT)));
        Intent calendar = launch("CALENDAR", TEXT);
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals(TEXT, calendar.getStringExtra("title"));
        // BROWSER picks the web address out of the text and adds the http scheme it lacked.
        assertEquals("http://www.example.com", launch("BROWSER", TEXT).getDataString());
        // The custom share launcher addresses the text to the named package only.
        Intent customShare = launch("MYSHARE|" + HANDLER, TEXT);
        assertEquals(Arrays.asList(HANDLER, TEXT), Arrays.asList(customShare.getPackage(), customShare.getStringExtra(Intent.EXTRA_TEXT)));
        // The custom open launcher starts the package's launcher activity by explicit component.
        assertEquals(handler, launch("MYOPEN|" + HANDLER, TEXT).getComponent());
    }

    @Test
    public void matchingLaunchersComeFirstInTheStoredOrder() {
        // Launchers that match the text lead: a number puts DIAL and SMS in front, a web address
        // puts BROWSER in front; DIAL is left out for the address and BROWSER for the number.
        assertEquals(Arrays.asList("DIAL", "SMS", "MAPS", "SEARCH", "EMAIL", "SHARE", "CALENDAR"), keys(" +1 555 0100 "));
        assertEquals(Arrays.asList("BROWSER", "MAPS", "SEARCH", "SMS", "EMAIL", "SHARE", "CALENDAR"), keys("www.example.com"));

        // launchers_order is a "#"-separated list of keys; SEARCH and the custom open launcher are
        // switched off by a false boolean stored under their own key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("launchers_order", "SHARE#EMAIL#MYOPEN|" + HANDLER + "#DIAL")
                .putBoolean("SEARCH", false).putBoolean("MYOPEN|" + HANDLER, false)
                .putStringSet("CUSTOM_LAUNCHERS", new HashSet<>(Arrays.asList("MYSHARE|" + HANDLER, "MYOPEN|" + HANDLER))).commit();
        // reset drops the registry's cached state, so the new preferences are read on the next
        // lookup.
        LauncherRegistry.reset();
        // EMAIL matches the address and moves ahead of SHARE despite the stored order; SEARCH and
        // the disabled custom launcher are gone, and the keys not in the stored order follow it,
        // with the custom share launcher last.
        assertEquals(Arrays.asList("EMAIL", "SHARE", "MAPS", "SMS", "CALENDAR", "BROWSER", "MYSHARE|" + HANDLER), keys("bob@example.com"));
        // A disabled launcher cannot be fetched by its key at all.
        assertNull(LauncherRegistry.getLauncher(app, "MYOPEN|" + HANDLER));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("copy_popup_auto_order", false).putBoolean("copy_popup_activated", true).commit();
        // onPreferenceChanged is called by hand for each key, as a preference listener would be;
        // with copy_popup_auto_order off, the next assert shows the list keeping the stored order,
        // SHARE before EMAIL.
        LauncherRegistry.onPreferenceChanged(app, prefs, "copy_popup_auto_order");
        LauncherRegistry.onPreferenceChanged(app, prefs, "copy_popup_activated");
        assertEquals(Arrays.asList("SHARE", "EMAIL", "MAPS", "SMS", "CALENDAR", "BROWSER", "MYSHARE|" + HANDLER), keys("bob@example.com"));
    }
}
