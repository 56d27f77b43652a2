// Stand-in for the Android support library's FragmentActivity (stubs/, see README): only its
// custom non-configuration instance, kept across a configuration change by the framework.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
