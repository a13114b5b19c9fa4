// Stand-in for the runtime base class of the tool that produced com.ralroza.main: an Activity with
// the two members main.java uses; it lays nothing out by itself.
package i.app;

import android.app.Activity;
import android.view.View;

public class iActivity extends Activity {
    public void _$_viewAutomaticSettingEvent(Activity activity, View rootView) {
    }

    protected void __layoutIsLoaded(Activity activity, View rootView) {
    }
}
