/*
 * Lets the user set custom Fajr and Isha criteria, each either as an angle or as an interval in
 * minutes, and saves them. onResume reads the saved pair, checks the matching radio button while
 * the group has no listener, then fills each field and sets its keyboard type. The mode listeners
 * change the keyboard type when the user switches mode later. onOk checks both fields, saves each
 * value as an angle string or an "N min" string, makes the custom method the active calculation
 * method and closes the screen. The text watchers clear a field's error once it holds a positive
 * number.
 */
package com.galveto.visualqiblah;

import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galveto.visualqiblah.utils.DeviceSupport;

/**
 * 
 * This activity class is responsible for showing/controlling radio buttons and text fields inside the fajr/isha calculation
 * window
 * 
 *
 */
public class FajrIshaCriteriaActivity extends BaseActivity {
	private EditText fajrInput;
	private EditText ishaInput;
	private RadioGroup fajrGroup;
	private RadioGroup ishaGroup;
	/**
	 * These buttons' ids are compared with each group's checked id to tell which mode is active
	 * for each prayer.
	 */
	private AppCompatRadioButton fajrAngleButton;
	private AppCompatRadioButton fajrIntervalButton;
	private AppCompatRadioButton ishaAngleButton;
	private AppCompatRadioButton ishaIntervalButton;

	/**
	 * Fajr Radio button listener for showing/manipulating fajr calculation  buttons
	 */
	private void bindFajrListener() {
		// Bound only after onResume has made its own check, so restoring the saved mode does not
		// call onFajrModeChanged.
		fajrGroup.setOnCheckedChangeListener((group, checkedId) ->
				onFajrModeChanged(group, checkedId)
		);
	}
	/**
	 * 	Isha Radio button listener for showing/manipulating isha calculation  buttons
	 */

	private void bindIshaListener() {
		ishaGroup.setOnCheckedChangeListener((group, checkedId) ->
				onIshaModeChanged(group, checkedId)
		);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_fajr_isha_criteria;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setupToolbar(toolbar);

		fajrGroup = (RadioGroup) findViewById(R.id.radioGroupFajr);
		fajrAngleButton = (AppCompatRadioButton) findViewById(R.id.rbFajrAngle);
		fajrIntervalButton = (AppCompatRadioButton) findViewById(R.id.rbFajrInterval);
		fajrInput = (EditText) findViewById(R.id.inputFajrCriteria);
		fajrInput.addTextChangedListener(new TextWatcher() {

			// The error is cleared only when the field holds more than dots and parses above zero.
			// For example, "0" keeps the error, and "." is skipped before Double.valueOf is
			// reached.
			@Override
			public void afterTextChanged(Editable s) {
				// if the text is changed then remove the error
				if(!fajrInput.getText().toString().replace(".", "").equals("")
						&& !(Double.valueOf(fajrInput.getText().toString())<=0.0)) {
					fajrInput.setError(null);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}});

		ishaGroup = (RadioGroup) findViewById(R.id.radioGroupIsha);
		ishaAngleButton = (AppCompatRadioButton) findViewById(R.id.rbIshaAngle);
		ishaIntervalButton = (AppCompatRadioButton) findViewById(R.id.rbIshaInterval);
		ishaInput = (EditText) findViewById(R.id.inputIshaCriteria);
		ishaInput.addTextChangedListener(new TextWatcher() {

			// Same rule as the Fajr watcher, applied to the Isha field.
			@Override
			public void afterTextChanged(Editable s) {
				// if the text is changed then remove the error
				if(!ishaInput.getText().toString().replace(".", "").equals("") 
						&& !(Double.valueOf(ishaInput.getText().toString())<=0.0)) {
					ishaInput.setError(null);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}});

		((Button)findViewById(R.id.btnOK)).setOnClickListener((view) -> onOk(view));

		((Button)findViewById(R.id.btnCancel)).setOnClickListener((view) -> onCancel(view));

	}

	/**
	 * on ok triggered by user
	 * @param view
	 */
	private void onOk(View view) {

		//ensure that both edits are filled
		if(fajrInput.getText().toString().replace(".", "").equals("")
				|| ishaInput.getText().toString().replace(".", "").equals("")) {

			// Each empty field gets its own error, so both can be flagged by one tap.
			if(fajrInput.getText().toString().replace(".", "").equals(""))
				fajrInput.setError(getResources().getString(R.string.custom_fajr_criteria));

			if(ishaInput.getText().toString().replace(".", "").equals(""))
				ishaInput.setError(getResources().getString(R.string.custom_isha_criteria));

			// Returns before any parsing, so Double.valueOf is never called on an empty field or
			// on a lone decimal point.
			return;
		}


		//check range for fajr value
		RadioButton fajrButton = (RadioButton) findViewById(fajrGroup.getCheckedRadioButtonId());

		// Angle mode accepts 12 to 20 inclusive, so 12 and 20 pass while 11.5 and 20.5 fail.
		if(fajrButton.getId()==fajrAngleButton.getId()) {

			if((Double.valueOf(fajrInput.getText().toString())>20)
					|| Double.valueOf(fajrInput.getText().toString())<12) {
				fajrInput.setError(getResources().getString(R.string.custom_criteria_angle_range_error));
				// Returning here leaves Isha unchecked until the Fajr value is in range.
				return;
			}

		}else if(fajrButton.getId()==fajrIntervalButton.getId()) {

			// Interval mode accepts values above 59 and up to 120, so 60 and 120 pass and 59
			// fails.
			if(Double.valueOf(fajrInput.getText().toString())>120
					|| Double.valueOf(fajrInput.getText().toString())<=59) {
				fajrInput.setError(getResources().getString(R.string.custom_criteria_interval_range_error));
				return;
			}
		}

		//check range for isha value
		RadioButton ishaButton = (RadioButton) findViewById(ishaGroup.getCheckedRadioButtonId());

		// Isha uses the same two ranges and is reached only after Fajr has passed.
		if(ishaButton.getId()==ishaAngleButton.getId()) {

			if((Double.valueOf(ishaInput.getText().toString())>20)
					|| Double.valueOf(ishaInput.getText().toString())<12) {
				ishaInput.setError(getResources().getString(R.string.custom_criteria_angle_range_error));
				return;
			}

		}else if(ishaButton.getId()==ishaIntervalButton.getId()) {

			if(Double.valueOf(ishaInput.getText().toString())>120
					|| Double.valueOf(ishaInput.getText().toString())<=59) {
				ishaInput.setError(getResources().getString(R.string.custom_criteria_interval_range_error));
				return;
			}
		}


		RadioButton rb = (RadioButton) findViewById(fajrGroup.getCheckedRadioButtonId());

		// "18" is kept if neither button matches. An angle is stored as the Double's string, so
		// input "18" becomes "18.0". An interval is cut to an int and given a suffix, so "90"
		// becomes "90 min".
		String fajrCriteria = "18";

		if(rb.getId()==fajrAngleButton.getId()) {
			fajrCriteria = String.valueOf(Double.valueOf(fajrInput.getText().toString()));
		}
		if(rb.getId()==fajrIntervalButton.getId()) {
			fajrCriteria = String.valueOf(((int)Double.valueOf(fajrInput.getText().toString()).doubleValue())+" min");
		}

		// Both values were checked above, so once this save runs the Isha save also runs.
		PrayerPrefs.saveFajrCriteria(context, fajrCriteria);

		rb = (RadioButton) findViewById(ishaGroup.getCheckedRadioButtonId());	

		String ishaCriteria = "18";

		if(rb.getId()==ishaAngleButton.getId()) {
			ishaCriteria = String.valueOf(Double.valueOf(ishaInput.getText().toString()));
		}

		if(rb.getId()==ishaIntervalButton.getId()) {
			ishaCriteria = String.valueOf(((int)Double.valueOf(ishaInput.getText().toString()).doubleValue())+" min");
		}

		PrayerPrefs.saveIshaCriteria(context, ishaCriteria);
		// Runs only after both criteria are stored, and makes the custom criteria the active
		// method.
		PrayerPrefs.setCalculationMethod(context, "custom_fajr_isha_criteria");

		// Closes the screen without setting a result.
		finish();

	}

	/**
	 * cancels the update
	 * @param view
	 */
	private void onCancel(View view) {

		finish();

	}
	/**
	 * on fajr switch mode
	 * @param group
	 * @param checkedId
	 */
	private void onFajrModeChanged(RadioGroup group, int checkedId) {

		// Reads the group's current checked button rather than checkedId. Angle mode allows
		// decimals, and interval mode allows whole numbers only.
		RadioButton rb = (RadioButton) findViewById(fajrGroup.getCheckedRadioButtonId());
		if(rb.getId()==fajrAngleButton.getId())
			fajrInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		if(rb.getId()==fajrIntervalButton.getId())
			fajrInput.setInputType(InputType.TYPE_CLASS_NUMBER);

	}

	/**
	 * on isha switch mode
	 * @param group
	 * @param checkedId
	 */
	private void onIshaModeChanged(RadioGroup group, int checkedId) {

		RadioButton rb = (RadioButton) findViewById(ishaGroup.getCheckedRadioButtonId());
		if(rb.getId()==ishaAngleButton.getId())
			ishaInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		if(rb.getId()==ishaIntervalButton.getId())
			ishaInput.setInputType(InputType.TYPE_CLASS_NUMBER);

	}


	@Override
	public void onResume() {
		super.onResume();
		// Index 0 holds the Fajr criterion and index 1 holds the Isha criterion, as used below.
		String[] settings = PrayerPrefs.getFajrIshaCriteria(context);

		//fajr
		fajrGroup.setOnCheckedChangeListener(null);
		// The saved string decides the mode through DeviceSupport.isIntervalCriteria. The listener
		// was removed on the line above, so this check does not trigger a mode change callback.
		fajrGroup.check((DeviceSupport.isIntervalCriteria(settings[0]) ? fajrIntervalButton
				: fajrAngleButton).getId());
		bindFajrListener();

		RadioButton rb = (RadioButton) findViewById(fajrGroup.getCheckedRadioButtonId());
		if(rb.getId()==fajrAngleButton.getId()) {
			// The angle is shown as a double, so a saved 18 appears as "18.0".
			fajrInput.setText(String.valueOf(DeviceSupport.getCriteriaValue(settings[0])));
			fajrInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		if(rb.getId()==fajrIntervalButton.getId()) {
			// The interval is cast to int so it shows, for example, "90" rather than "90.0", to
			// match the whole-number keyboard.
			fajrInput.setText(String.valueOf((int)DeviceSupport.getCriteriaValue(settings[0])));
			fajrInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		//isha
		ishaGroup.setOnCheckedChangeListener(null);
		// Same restore order as Fajr: the check is made while the group has no listener, then the
		// listener is rebound.
		ishaGroup.check((DeviceSupport.isIntervalCriteria(settings[1]) ? ishaIntervalButton
				: ishaAngleButton).getId());
		bindIshaListener();

		rb = (RadioButton) findViewById(ishaGroup.getCheckedRadioButtonId());
		if(rb.getId()==ishaAngleButton.getId()) {
			ishaInput.setText(String.valueOf(DeviceSupport.getCriteriaValue(settings[1])));
			ishaInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		if(rb.getId()==ishaIntervalButton.getId()) {
			// Whole-minute display for Isha interval mode, matching the Fajr branch.
			ishaInput.setText(String.valueOf((int)DeviceSupport.getCriteriaValue(settings[1])));
			ishaInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

}
