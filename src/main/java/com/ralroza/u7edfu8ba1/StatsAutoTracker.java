package com.ralroza.u7edfu8ba1;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Counts each resumed Activity as a page view under the key Stats.alias gave its class. */
class StatsAutoTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        String[] alias = Stats.resolveAlias(activity.getClass());
        if (alias != null) Stats.autoTrackPage(activity, alias[0], alias[1]);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
