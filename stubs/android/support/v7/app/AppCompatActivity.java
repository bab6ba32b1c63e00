// Stand-in for the Android support library's AppCompatActivity: a platform Activity with the custom retained-instance hook.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
