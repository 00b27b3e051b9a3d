package com.meldator.corp.copytools;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application. It holds the one analytics tracker of the process, through which
 * CommonUtils sends its events, screen views and timings.
 */
public class MainApplication extends Application {

    private final Tracker tracker = new Tracker();

    public Tracker getDefaultTracker() {
        return tracker;
    }
}
