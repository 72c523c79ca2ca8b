/*
 * Lets the user choose where three calculation inputs come from (height, temperature and
 * pressure), plus a rise/set switch. Each input has a radio group, and the chosen option is stored
 * in PrayerPrefs as a mode string. Picking a non-manual button stores its mode at once, but
 * picking manual stores it only when isPro() is true. The manual button also has a click handler:
 * for pro users it stores the manual mode and opens a numeric input dialog, and for everyone else
 * it shows a purchase prompt whose buttons re-check the button for the stored mode. onResume
 * re-selects each group from its stored mode with the group listener removed, then puts the
 * listener back.
 */
package com.galveto.visualqiblah;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galveto.visualqiblah.utils.DeviceSupport;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Every setting goes through PrayerPrefs, using context and isPro() from BaseActivity. Each mode
 * string written here must match a case label in the switches that read it back, otherwise no
 * button is re-checked for that mode.
 */
public class AdvancedCalculationsActivity extends BaseActivity {
    private MiqatApplication miqatApp;

    /**
     * The buttons of each group are looked up once in onCreate and compared by id in the selection
     * handlers, so these fields must be set before any group listener is attached.
     */
    private RadioGroup heightGroup;
    private AppCompatRadioButton heightDefaultButton;
    private AppCompatRadioButton heightGpsButton;
    private AppCompatRadioButton heightManualButton;

    private RadioGroup temperatureGroup;
    private AppCompatRadioButton temperatureDefaultButton;
    private AppCompatRadioButton temperatureAmbientButton;
    private AppCompatRadioButton temperatureBatteryButton;
    private AppCompatRadioButton temperatureManualButton;

    private RadioGroup pressureGroup;
    private AppCompatRadioButton pressureDefaultButton;
    private AppCompatRadioButton pressureBarometricButton;
    private AppCompatRadioButton pressureManualButton;

    // Temperature
    private void restoreTemperatureSelection(DialogInterface dialog, int which) {
        // Cancel handler of the temperature purchase prompt. It re-checks the button for the
        // stored mode so the group stops showing manual, then closes the dialog. The group
        // listener is still attached, so check() runs onTemperatureSelectionChanged, which writes
        // the same mode back.
        switch (PrayerPrefs.getTemperatureMode(context)) {
            case "default_temperature":
                temperatureGroup.check(temperatureDefaultButton.getId());
                break;
            case "ambient_temperature":
                temperatureGroup.check(temperatureAmbientButton.getId());
                break;
            case "battery_temperature":
                temperatureGroup.check(temperatureBatteryButton.getId());
                break;
            case "manual_temperature":
                temperatureGroup.check(temperatureManualButton.getId());
                break;
        }
        dialog.cancel();
    }

    private void purchaseAndRestoreTemperature(DialogInterface dialog, int which) {
        // Positive handler of the same prompt: it restores the selection in the same way, then
        // starts the in-app purchase. The manual mode is not stored here.
        switch (PrayerPrefs.getTemperatureMode(context)) {
            case "default_temperature":
                temperatureGroup.check(temperatureDefaultButton.getId());
                break;
            case "ambient_temperature":
                temperatureGroup.check(temperatureAmbientButton.getId());
                break;
            case "battery_temperature":
                temperatureGroup.check(temperatureBatteryButton.getId());
                break;
            case "manual_temperature":
                temperatureGroup.check(temperatureManualButton.getId());
                break;
        }
        purchase("visual_qiblah_pro", "inapp");
    }

    private void setDefaultTemperature(DialogInterface dialog, int which) {
        // Default button of the manual temperature dialog: stores 20.0, the same fallback
        // saveTemperature uses. The mode stays manual because onTemperatureClicked stored it
        // before the dialog opened.
        PrayerPrefs.setTemperature(context, 20.0);
    }

    /**
     * OK handler of the manual temperature dialog. For example, "18,5" becomes "18.5" and is
     * stored as 18.5.
     */
    private void saveTemperature(EditText editText, DialogInterface dialog, int which) {
        // A comma decimal separator reads as a point. Empty input, or a lone point, falls back to
        // the 20.0 default instead of reaching parseDouble.
        String text = editText.getText().toString().replace(',', '.');
        if (text.replace(".", "").equals("")) {
            PrayerPrefs.setTemperature(context,  20.0);
        } else {
            PrayerPrefs.setTemperature(context, Double.parseDouble(text));
        }
    }

    /**
     * Reads the group's current checked button instead of the checkedId argument, and each if
     * matches at most one button. For a non-pro user the manual case stores nothing, so the saved
     * mode stays as it was while the click handler shows the purchase prompt.
     */
    private void onTemperatureSelectionChanged(RadioGroup radioGroup, int checkedId) {
        RadioButton radioButton = findViewById(temperatureGroup.getCheckedRadioButtonId());
        if (radioButton.getId() == temperatureDefaultButton.getId()) {
            PrayerPrefs.setTemperatureMode(context, "default_temperature");
        }
        if (radioButton.getId() == temperatureAmbientButton.getId()) {
            PrayerPrefs.setTemperatureMode(context, "ambient_temperature");
        }
        if (radioButton.getId() == temperatureBatteryButton.getId()) {
            PrayerPrefs.setTemperatureMode(context, "battery_temperature");
        }
        if (radioButton.getId() == temperatureManualButton.getId()) {
            // verify pro purchase
            if (isPro()) {
                PrayerPrefs.setTemperatureMode(context, "manual_temperature");
            }
        }
    }

    /**
     * Runs on every click of the manual temperature button, even if it is already checked. A pro
     * user gets the mode stored at once and a dialog for a value in Celsius, and anyone else gets
     * the purchase confirmation.
     */
    private void onTemperatureClicked(View view) {
        AlertDialog.Builder builder;
        if (isPro()) {
            // user purchased pro
            PrayerPrefs.setTemperatureMode(context, "manual_temperature");
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pref_temperature_manual) + " (" + getString(R.string.celsius) + ")");
            builder.setMessage(R.string.pref_temperature_manual_summary);

            // The field is prefilled with the stored temperature and takes digits and a decimal
            // point. It sits in a vertical LinearLayout so that 24 dp of side padding can be added
            // around it.
            final EditText editText = new EditText(context);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setText(String.valueOf(PrayerPrefs.getTemperature(context)));
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(editText);
            int padding = DeviceSupport.dpToPx(24, context);
            layout.setPadding(padding, 0, padding, 0);
            builder.setView(layout);

            // OK parses the field through saveTemperature. The negative button is labelled as the
            // default value and resets to 20.0 instead of just cancelling.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveTemperature(editText, dialog, which));
            builder.setNegativeButton(getString(R.string.default_value), (dialog, which) -> setDefaultTemperature(dialog, which));
        } else {
            // prompt user
            builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.confirm_purchase);
            builder.setMessage(R.string.miqat_pro_desc);
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> purchaseAndRestoreTemperature(dialog, which));
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> restoreTemperatureSelection(dialog, which));
        }
        builder.show();
    }

    // Pressure
    private void restorePressureSelection(DialogInterface dialog, int which) {
        // Pressure version of the cancel handler. It re-selects with setChecked(true) on the
        // button itself, and inside a RadioGroup that unchecks the sibling and notifies the group
        // listener, just as check() does.
        switch (PrayerPrefs.getPressureMode(context)) {
            case "default_pressure":
                pressureDefaultButton.setChecked(true);
                break;
            case "barometer_pressure":
                pressureBarometricButton.setChecked(true);
                break;
            case "manual_pressure":
                pressureManualButton.setChecked(true);
                break;
        }
        dialog.cancel();
    }

    private void purchaseAndRestorePressure(DialogInterface dialog, int which) {
        // Restores the pressure selection the same way, then starts the in-app purchase without
        // storing the manual mode.
        switch (PrayerPrefs.getPressureMode(context)) {
            case "default_pressure":
                pressureDefaultButton.setChecked(true);
                break;
            case "barometer_pressure":
                pressureBarometricButton.setChecked(true);
                break;
            case "manual_pressure":
                pressureManualButton.setChecked(true);
                break;
        }
        purchase("visual_qiblah_pro", "inapp");
    }

    private void setDefaultPressure(DialogInterface dialog, int which) {
        // The default pressure is 1010.0 millibar, which is also the fallback in savePressure.
        PrayerPrefs.setPressure(context, 1010.0);
    }

    private void savePressure(EditText editText, DialogInterface dialog, int which) {
        // Same parsing as saveTemperature: "1013,25" is stored as 1013.25, and blank or point-only
        // input stores 1010.0.
        String text = editText.getText().toString().replace(',', '.');
        if (text.replace(".", "").equals("")) {
            PrayerPrefs.setPressure(context,  1010.0);
        } else {
            PrayerPrefs.setPressure(context, Double.parseDouble(text));
        }
    }

    private void onPressureSelectionChanged(RadioGroup radioGroup, int checkedId) {
        // Same rule as the temperature handler: default and barometer are stored at once, and
        // manual only for pro users.
        RadioButton radioButton = findViewById(pressureGroup.getCheckedRadioButtonId());
        if (radioButton.getId() == pressureDefaultButton.getId()) {
            PrayerPrefs.setPressureMode(context, "default_pressure");
        }
        if (radioButton.getId() == pressureBarometricButton.getId()) {
            PrayerPrefs.setPressureMode(context, "barometer_pressure");
        }
        if (radioButton.getId() == pressureManualButton.getId()) {
            // verify pro purchase
            if (isPro()) {
                PrayerPrefs.setPressureMode(context, "manual_pressure");
            }
        }
    }

    private void onPressureClicked(View view) {
        // Same flow as onTemperatureClicked, but the value is entered in millibar and the default
        // button writes 1010.0.
        AlertDialog.Builder builder;
        if (isPro()) {
            // user purchased pro
            PrayerPrefs.setPressureMode(context, "manual_pressure");
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pref_pressure_manual) + " (" + getString(R.string.millibar) + ")");
            builder.setMessage(R.string.pref_pressure_manual_summary);

            final EditText editText = new EditText(context);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setText(String.valueOf(PrayerPrefs.getPressure(context)));
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(editText);
            int padding = DeviceSupport.dpToPx(24, context);
            layout.setPadding(padding, 0, padding, 0);
            builder.setView(layout);

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> savePressure(editText, dialog, which));
            builder.setNegativeButton(getString(R.string.default_value), (dialog, which) -> setDefaultPressure(dialog, which));
        } else {
            // prompt user
            builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.confirm_purchase);
            builder.setMessage(R.string.miqat_pro_desc);
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> purchaseAndRestorePressure(dialog, which));
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> restorePressureSelection(dialog, which));
        }
        builder.show();
    }

    // Height
    private void restoreHeightSelection(DialogInterface dialog, int which) {
        // Height version of the restore. Manual is the last case, so falling out of the switch
        // needs no break.
        switch (PrayerPrefs.getHeightMode(context)) {
            case "default_height":
                heightGroup.check(heightDefaultButton.getId());
                break;
            case "gps_height":
                heightGroup.check(heightGpsButton.getId());
                break;
            case "manual_height":
                heightGroup.check(heightManualButton.getId());
        }
        dialog.cancel();
    }

    private void purchaseAndRestoreHeight(DialogInterface dialog, int which) {
        // Restores the height selection, then starts the in-app purchase without storing the
        // manual mode.
        switch (PrayerPrefs.getHeightMode(context)) {
            case "default_height":
                heightGroup.check(heightDefaultButton.getId());
                break;
            case "gps_height":
                heightGroup.check(heightGpsButton.getId());
                break;
            case "manual_height":
                heightGroup.check(heightManualButton.getId());
        }
        purchase("visual_qiblah_pro", "inapp");
    }

    private void setDefaultHeight(DialogInterface dialog, int which) {
        // The default height is 0.0 metres, which is also the fallback for blank input in
        // saveHeight.
        PrayerPrefs.setHeight(context, 0.0);
    }

    private void saveHeight(EditText editText, DialogInterface dialog, int which) {
        // Parses like the other save handlers, but rounds the value to two decimals before storing
        // it. For example, "123,456" becomes 123.456 and then 123.46 with HALF_UP.
        String text = editText.getText().toString().replace(',', '.');
        if (text.replace(".", "").equals("")) {
            PrayerPrefs.setHeight(context,  0.0);
        } else {
            double height = Double.parseDouble(text);
            // new BigDecimal(double) takes the exact binary value of the double, so the rounding
            // acts on that value and not on the typed digits.
            BigDecimal bd = new BigDecimal(height).setScale(2, RoundingMode.HALF_UP);
            double val = bd.doubleValue();
            PrayerPrefs.setHeight(context,  val);
        }
    }

    private void onHeightSelectionChanged(RadioGroup radioGroup, int checkedId) {
        // Default and GPS are stored at once, and manual only when isPro() is true.
        RadioButton radioButton = findViewById(heightGroup.getCheckedRadioButtonId());
        if (radioButton.getId() == heightDefaultButton.getId()) {
            PrayerPrefs.setHeightMode(context, "default_height");
        }
        if (radioButton.getId() == heightGpsButton.getId()) {
            PrayerPrefs.setHeightMode(context, "gps_height");
        }
        if (radioButton.getId() == heightManualButton.getId()) {
            // verify pro purchase
            if (isPro()) {
                PrayerPrefs.setHeightMode(context, "manual_height");
            }
        }
    }

    /**
     * Same flow as the other manual click handlers, with the value in metres and the default
     * button writing 0.0.
     */
    private void onHeightClicked(View view) {
        AlertDialog.Builder builder;
        if (isPro()) {
            // user purchased pro
            PrayerPrefs.setHeightMode(context, "manual_height");
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.pref_height_manual) + " (" + getString(R.string.meter) + ")");
            builder.setMessage(R.string.pref_height_manual_summary);

            final EditText editText = new EditText(context);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The prefilled text is the stored height rounded to two decimals the same way, so
            // 35.6789 is shown as 35.68.
            double height = PrayerPrefs.getHeight(context);
            BigDecimal bd = new BigDecimal(height).setScale(2, RoundingMode.HALF_UP);
            height = bd.doubleValue();
            editText.setText(String.valueOf(height));

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(editText);
            int padding = DeviceSupport.dpToPx(24, context);
            layout.setPadding(padding, 0, padding, 0);

            builder.setView(layout);

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveHeight(editText, dialog, which));
            builder.setNegativeButton(getString(R.string.default_value), (dialog, which) -> setDefaultHeight(dialog, which));
        } else {
            // prompt user
            builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.confirm_purchase);
            builder.setMessage(R.string.miqat_pro_desc);
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> purchaseAndRestoreHeight(dialog, which));
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> restoreHeightSelection(dialog, which));
        }
        builder.show();
    }

    /**
     * Writes the switch state straight to PrayerPrefs on every toggle.
     */
    private void onAffectRiseSetToggled(CompoundButton buttonView, boolean isChecked) {
        PrayerPrefs.setAffectRiseSet(context, isChecked);
    }

    /**
     * The attach methods let onResume remove a group listener while it re-checks the stored mode,
     * then reattach the same handler.
     */
    private void attachPressureListener() {
        pressureGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onPressureSelectionChanged(radioGroup, checkedId));
    }

    private void attachTemperatureListener() {
        temperatureGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onTemperatureSelectionChanged(radioGroup, checkedId));
    }

    private void attachHeightListener() {
        heightGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onHeightSelectionChanged(radioGroup, checkedId));
    }

    /**
     * Layout for this screen, which onCreate passes to setContentView.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_advanced_calculations;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Kept in a field for onResume, which reads the application's sensor-presence flags.
        miqatApp = (MiqatApplication) getApplicationContext();      // SingletonClass

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Affect Rise / Set
        SwitchCompat switchAffectRiseSet = findViewById(R.id.switchAdvancedCalculationsAffectRiseSet);
        // The switch is set from the stored flag before its listener is attached, so this initial
        // setChecked writes nothing back.
        switchAffectRiseSet.setChecked(PrayerPrefs.isAffectRiseSet(context));
        switchAffectRiseSet.setOnCheckedChangeListener((buttonView, isChecked) -> onAffectRiseSetToggled(buttonView, isChecked));

        // Height
        heightGroup = findViewById(R.id.radioGroupHeight);
        heightDefaultButton = findViewById(R.id.rbHeightDefault);
        heightGpsButton = findViewById(R.id.rbHeightGPS);
        heightManualButton = findViewById(R.id.rbHeightManual);
        final TextView txtHeightGps = findViewById(R.id.txtHeightGPS);
        final TextView txtHeightManual = findViewById(R.id.txtHeightManual);
        // The group listener handles selection changes, and the click listener below opens the
        // manual dialog. A tap on the manual button runs both.
        attachHeightListener();

        heightManualButton.setOnClickListener(this::onHeightClicked);

        // Temperature
        temperatureGroup = findViewById(R.id.radioGroupTemperature);
        temperatureDefaultButton = findViewById(R.id.rbTemperatureDefault);
        temperatureAmbientButton = findViewById(R.id.rbTemperatureAmbient);
        temperatureBatteryButton = findViewById(R.id.rbTemperatureBattery);
        temperatureManualButton = findViewById(R.id.rbTemperatureManual);
        attachTemperatureListener();

        temperatureManualButton.setOnClickListener(this::onTemperatureClicked);

        // Pressure
        pressureGroup = findViewById(R.id.radioGroupPressure);
        pressureDefaultButton = findViewById(R.id.rbPressureDefault);
        pressureBarometricButton = findViewById(R.id.rbPressureBarometric);
        pressureManualButton = findViewById(R.id.rbPressureManual);
        attachPressureListener();

        // Same wiring as the other manual buttons, written as a lambda instead of a method
        // reference.
        pressureManualButton.setOnClickListener((View v) -> {
            AdvancedCalculationsActivity.this.onPressureClicked(v);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // BEGIN Temperature
        if (!PrayerPrefs.isAmbientSensorAvailable(context)) {
            // no temperature sensor
            temperatureAmbientButton.setEnabled(false);
        }

        // The preference check above disables the ambient button. These application flags
        // separately make the ambient and barometric buttons unclickable and clear their activated
        // state. This code only ever turns them off.
        if (!miqatApp.ambientTemperaturePresent) {
            temperatureAmbientButton.setClickable(false);
            temperatureAmbientButton.setActivated(false);
        }

        if (!miqatApp.pressurePresent) {
            pressureBarometricButton.setClickable(false);
            pressureBarometricButton.setActivated(false);
        }

        // The listener is removed first so that check() only updates the UI and does not run
        // onHeightSelectionChanged, which would otherwise write the mode back on every resume. A
        // mode matching no case leaves the current selection as it is.
        heightGroup.setOnCheckedChangeListener(null);
        switch (PrayerPrefs.getHeightMode(context)) {
            case "default_height":
                heightGroup.check(heightDefaultButton.getId());
                break;
            case "gps_height":
                heightGroup.check(heightGpsButton.getId());
                break;
            case "manual_height":
                heightGroup.check(heightManualButton.getId());
                break;
        }
        attachHeightListener();

        // Temperature
        temperatureGroup.setOnCheckedChangeListener(null);
        switch (PrayerPrefs.getTemperatureMode(context)) {
            case "default_temperature":
                temperatureGroup.check(temperatureDefaultButton.getId());
                break;
            case "ambient_temperature":
                temperatureGroup.check(temperatureAmbientButton.getId());
                break;
            case "battery_temperature":
                temperatureGroup.check(temperatureBatteryButton.getId());
                break;
            case "manual_temperature":
                temperatureGroup.check(temperatureManualButton.getId());
                break;
        }
        attachTemperatureListener();
        // END Temperature

        // Pressure
        pressureGroup.setOnCheckedChangeListener(null);
        // Pressure is re-selected through the group's check() here, while restorePressureSelection
        // checks the button directly.
        switch (PrayerPrefs.getPressureMode(context)) {
            case "default_pressure":
                pressureGroup.check(pressureDefaultButton.getId());
                break;
            case "barometer_pressure":
                pressureGroup.check(pressureBarometricButton.getId());
                break;
            case "manual_pressure":
                pressureGroup.check(pressureManualButton.getId());
                break;
        }
        attachPressureListener();
    }
}
