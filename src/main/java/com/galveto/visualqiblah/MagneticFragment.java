/*
 * Shows the entry of the magnetic_field_states array that matches the compass accuracy code. It
 * starts on the no-reading entry. It registers with the application's accuracy helper in onResume
 * and removes itself in onPause, so updates reach it only while the fragment is resumed.
 */
package com.galveto.visualqiblah;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galveto.visualqiblah.callbacks.AccuracyCallbacks;

/** The state of the magnetic field the compass reads (the engine's accuracy code), while shown. */
public class MagneticFragment extends Fragment implements AccuracyCallbacks.AccuracyListener {
    private TextView text;
    private String[] states;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        states = getResources().getStringArray(R.array.magnetic_field_states);
        // Index 3 is the no-reading state, shown until the first accuracy callback arrives.
        text.setText(states[3]);
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MiqatApplication) getActivity().getApplication()).getAccuracyHelper().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MiqatApplication) getActivity().getApplication()).getAccuracyHelper().removeListener(this);
    }

    /** Codes 0 unreliable, 1 good, 2 low or interference, 3 no reading. */
    @Override
    public void onAccuracyChanged(float heading, int accuracy, int status) {
        // The accuracy code indexes the array directly, so it must stay within the array's length;
        // heading and status are unused.
        text.setText(states[accuracy]);
    }
}
