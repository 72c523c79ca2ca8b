package com.galveto.visualqiblah;

import android.os.Bundle;
import android.view.View;

/**
 * A static notice screen. It joins the shared activity counter so sensorTracker runs while it is
 * visible.
 */
public class QiblahMapNotSupportedActivity extends BaseNavigationActivity {


    @Override
    int getNavigationItemId() {
        return R.id.navigation_qiblah_map;
    }

    @Override
    protected int getLayoutId() {
        // Make it fullscreen first
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
       return R.layout.activity_qiblah_map_not_supported;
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

        // The first started counted activity starts sensorTracker, so the check comes before
        // incrementing.
        if (ActivityCounter.count == 0) sensorTracker.start();
        ActivityCounter.increment();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityCounter.decrement();
        // The count is decremented first, and sensorTracker stops only when no counted activity
        // remains started.
        if (ActivityCounter.count == 0) sensorTracker.stop();
    }

    @Override
    void onLocationPermissionGranted() {

    }

    @Override
    void onCameraPermissionGranted() {

    }

    @Override
    void onLocationPermissionDenied() {

    }

}
