/*
 * Explains why the 3D qiblah view cannot run, naming the first capability the tracker lacks,
 * checked in the order OpenGL, compass, then rotation vector. onCreate looks up the image, label
 * and description views, and onResume fills them from sensorTracker's support flags. It also
 * counts itself in ActivityCounter, so sensorTracker runs while this screen is started.
 */
package com.galveto.visualqiblah;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Qiblah3DNotSupportedActivity extends BaseNavigationActivity {

    private ImageView imageView;
    private TextView labelView;
    private TextView descriptionView;

    @Override
    int getNavigationItemId() {
        return R.id.navigation_qiblah_3d;
    }

    @Override
    protected int getLayoutId() {
        // Make it fullscreen first
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        return R.layout.activity_qiblah_3d_not_supported;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageView = (ImageView) findViewById(R.id.section_image);
        labelView = (TextView) findViewById(R.id.section_label);
        descriptionView = (TextView) findViewById(R.id.section_desc);

        ActivityTheme.apply(0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first missing capability is shown; if all three are supported, the views keep
        // what the layout gives them.
        if (!sensorTracker.openGlSupported) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_opengles));
            labelView.setText(R.string.missing_opengl);
            descriptionView.setText(R.string.device_check_opengl_not_available);
        } else if (!sensorTracker.compassSupported) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_compass_outline));
            labelView.setText(R.string.missing_compass);
            descriptionView.setText(R.string.qibla_3d_missing_compass_not_supported);
        } else if (!sensorTracker.rotationVectorSupported) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_3d_rotation_white_24dp));
            labelView.setText(R.string.missing_rotation_vector);
            descriptionView.setText(R.string.qibla_3d_missing_rotation_vector_not_supported);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // This uses the shared start counter so sensorTracker runs while any counted activity is
        // started. The check comes before incrementing.
        if (ActivityCounter.count == 0) sensorTracker.start();
        ActivityCounter.increment();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityCounter.decrement();
        // sensorTracker stops only when this was the last started counted activity.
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
