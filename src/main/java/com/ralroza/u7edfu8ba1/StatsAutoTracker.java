package com.ralroza.u7edfu8ba1;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 页面自动统计：每个 Activity 回到前台时按 Stats.alias 的 key 记一次 "page.*"。
 */
class StatsAutoTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        String[] a = Stats.resolveAlias(activity.getClass());
        if (a != null) Stats.autoTrackPage(activity, a[0], a[1]);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
