/*
 * Subclass of iActivity whose view-setup callback forwards to __layoutIsLoaded; the two public
 * fields both refer to this same instance.
 */
package com.ralroza;

import android.app.Activity;
import android.view.View;

import i.app.iActivity;

public class main extends iActivity {
    public final main lei = this;
    public final main 类 = this;
    
    @Override
    public void _$_viewAutomaticSettingEvent(Activity activity, View rootView) {
        __layoutIsLoaded(activity, rootView);
    }
    
    private void _$_viewAutomaticSettingEvent() {
        _$_viewAutomaticSettingEvent(this,null);
    }
    
}
