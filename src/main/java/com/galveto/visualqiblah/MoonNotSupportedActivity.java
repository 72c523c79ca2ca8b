/*
 * Placeholder navigation screen for the moon tab that shows a fixed layout and has nothing to
 * refresh. It takes part in the shared ActivityCounter, so the sensor tracker runs while any
 * counted screen is started.
 */
package com.galveto.visualqiblah;

import android.os.Bundle;
import android.view.View;

public class MoonNotSupportedActivity extends BaseNavigationActivity {

    @Override
    int getNavigationItemId() {
        return R.id.navigation_moon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTheme.apply(0);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // No other activity of the app was started yet
        if (ActivityCounter.count == 0) {
            sensorTracker.start();
        }
        ActivityCounter.increment();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Decrementing before the check lets the last screen to stop see zero and stop the
        // tracker.
        ActivityCounter.decrement();
        if (ActivityCounter.count == 0) {
                sensorTracker.stop();
        }
    }
    @Override
    protected int getLayoutId() {
        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return R.layout.activity_moon_not_supported;
    }

    @Override
    void refreshLocation() {

    }

    @Override
    void refreshOrientation() {

    }

    @Override
    void refreshDisplay() {

    }
}
