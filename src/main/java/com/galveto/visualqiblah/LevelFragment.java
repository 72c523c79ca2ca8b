/*
 * Shows the device's pitch and roll, rounded to whole degrees, in a single TextView. It registers
 * with the application's sensor helper in onResume and unregisters in onPause, so readings arrive
 * only while the fragment is resumed.
 */
package com.galveto.visualqiblah;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galveto.visualqiblah.callbacks.OrientationCallbacks;

/** How level the device is held (the engine's pitch and roll), while shown. */
public class LevelFragment extends Fragment implements OrientationCallbacks.OrientationListener {
    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code and kept in text, which each later reading updates.
        return text = new TextView(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MiqatApplication) getActivity().getApplication()).getSensorHelper().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MiqatApplication) getActivity().getApplication()).getSensorHelper().removeListener(this);
    }

    @Override
    public void onAlignmentChanged(float azimuth, float pitch, float roll) {
        // Azimuth is ignored; Math.round turns the float degrees into whole numbers for the
        // level_reading format.
        text.setText(getString(R.string.level_reading, Math.round(pitch), Math.round(roll)));
    }
}
