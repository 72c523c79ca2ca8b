/*
 * Builds the app's dialog fragments: three alert dialogs that share one title-and-message builder,
 * and a date picker. Each fragment builds its dialog in onCreateDialog. A value a dialog needs
 * later, such as the location request code, travels in the arguments Bundle rather than a field,
 * so it survives the fragment being recreated. The settings button and the date picker report back
 * to the hosting activity, not to the fragment.
 */
package com.galveto.visualqiblah.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.galveto.visualqiblah.R;

import java.util.Calendar;

/** The app's shared dialogs. */
public final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * Takes the fragment's activity as the dialog's context, so it may only be called while the
     * fragment is attached, as it is during onCreateDialog.
     */
    private static AlertDialog.Builder builder(DialogFragment f, int titleRes, int messageRes) {
        return new AlertDialog.Builder(f.getActivity()).setTitle(titleRes).setMessage(messageRes);
    }

    /** Offers the system location settings; the activity gets onActivityResult with the request code. */
    public static class LocationSettingsDialog extends DialogFragment {

        /**
         * The request code is stored under "requestCode" and read back only when the positive
         * button is pressed.
         */
        public static LocationSettingsDialog newInstance(int requestCode) {
            LocationSettingsDialog dialog = new LocationSettingsDialog();
            Bundle args = new Bundle();
            args.putInt("requestCode", requestCode);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The settings screen is started from the activity, not the fragment, so the
            // activity's onActivityResult gets the stored code. Cancel only dismisses.
            return builder(this, R.string.location_settings_dialog_title, R.string.location_settings_dialog_message)
                    .setPositiveButton(R.string.location_settings_dialog_open, (d, w) -> getActivity().startActivityForResult(
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), getArguments().getInt("requestCode")))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }

    /** How to calibrate the compass (figure-eight motion). */
    public static class CompassCalibrationDialog extends DialogFragment {

        /**
         * Takes no arguments: the dialog's text comes entirely from string resources.
         */
        public static CompassCalibrationDialog newInstance() {
            return new CompassCalibrationDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return builder(this, R.string.compass_calibration_dialog_title, R.string.compass_calibration_dialog_message)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
    }

    /** How to use the map without a compass: align it with streets or landmarks around you. */
    public static class MapAlignmentDialog extends DialogFragment {

        public static MapAlignmentDialog newInstance() {
            return new MapAlignmentDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return builder(this, R.string.map_alignment_dialog_title, R.string.map_alignment_dialog_message)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
    }

    /** A date picker set to today; the hosting activity is its OnDateSetListener. */
    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            // The cast requires the hosting activity to implement OnDateSetListener, or creating
            // the dialog throws ClassCastException. Calendar's zero-based month is what
            // DatePickerDialog expects.
            return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
    }
}
