package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

/**
 * Stand-in for play-services-places' PlaceAutocomplete (not served): the intent that opens the
 * place picker, and the reading of its result. The picker's result intent carries the Place under
 * EXTRA_PLACE (RESULT_OK), or a Status under EXTRA_STATUS (RESULT_ERROR).
 */
public final class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2, RESULT_ERROR = 2;
    public static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE",
            EXTRA_PLACE = "place", EXTRA_STATUS = "status";

    private PlaceAutocomplete() {
    }

    public static Place getPlace(Context context, Intent intent) {
        return (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    public static Status getStatus(Context context, Intent intent) {
        Status status = intent.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : new Status(CommonStatusCodes.INTERNAL_ERROR);
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION).setPackage("com.google.android.gms").putExtra("mode", mode);
        }
    }
}
