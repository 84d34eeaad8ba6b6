/*
 * Lets the user pick a race timer, either a countdown length or a time of day, and returns it in
 * milliseconds as an activity result under "Countdown" or "TimeOfDay". A spinner switches which
 * picker is shown. When the time-of-day feature isn't available from the application, a subscribe
 * panel appears instead, and onResume re-checks access so a purchase made in
 * PurchaseDialogActivity takes effect on return. onOk chooses its branch by which picker is
 * visible, stores the type and countdown in the activity's private preferences for next time, and
 * logs an analytics event when SailwearApp is ready.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.TimePicker;
import com.sybelia.sailwearlibrary.TimerPicker;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TimerSetupActivity extends AppCompatActivity {
	private FirebaseAnalytics analytics;
	private Spinner typeSpinner;
	private SpinnerSelectionListener typeSelectionListener;
	private TimerPicker countdownPicker;
	private TimePicker timeOfDayPicker;
	private LinearLayout timeOfDayLayout;

	/**
	 * Position 0 is the countdown and 1 is the time of day; any other position changes nothing.
	 */
	private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			if (pos == 0) {
				//Countdown Timer selected
				timeOfDayLayout.setVisibility(View.GONE);
				timeOfDayPicker.setVisibility(View.GONE);
				countdownPicker.setVisibility(View.VISIBLE);
			} else if (pos == 1) {
				//Time Of Day timer selected
				showTimeOfDayPicker();
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	}

	public void onCancel(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * The gap is truncated to whole hours, so the dialog appears only from 4 hours on. For
	 * example, 3 h 59 min gives 3 and returns at once, while 4 h 10 min gives 4 and asks first.
	 * Answering no leaves the screen open with nothing returned.
	 */
	private void confirmTimeOfDay(final long now, final long timeOfDayAt) {
		long timeOfDay = TimeUnit.MILLISECONDS.toHours(timeOfDayAt - now);
		if(timeOfDay > 3) {
			AlertDialog.Builder alert = new AlertDialog.Builder(TimerSetupActivity.this);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setTitle(R.string.timer_setup_too_long_alert_title);
			alert.setMessage(getString(R.string.timer_setup_too_long_alert_msg,
					timeOfDay));
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					returnTimeOfDay(timeOfDayAt);
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User did not want this timer
				}
			}).create().show();
		} else {
			//Time of day is ok
			returnTimeOfDay(timeOfDayAt);
		}
	}

	/**
	 * finish only schedules the close, so the analytics event after it is still logged.
	 */
	private void returnTimeOfDay(long timeOfDayAt) {
		Intent data = new Intent();
		data.putExtra("TimeOfDay", timeOfDayAt);
		setResult(Activity.RESULT_OK, data);
		finish();
		if (SailwearApp.isReady()) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Time Of Day");
			analytics.logEvent("timer_setup", bundle);
		}
	}

	/**
	 * Shows the time picker when hasAccessFrom2017 is true and the subscribe layout otherwise; the
	 * countdown picker is hidden in both cases.
	 */
	private void showTimeOfDayPicker() {
		countdownPicker.setVisibility(View.GONE);
		SailWearPhoneApplication app = SailWearPhoneApplication.getInstance();
		if (app.hasAccessFrom2017()) {
			timeOfDayLayout.setVisibility(View.GONE);
			timeOfDayPicker.setVisibility(View.VISIBLE);
		} else {
			timeOfDayPicker.setVisibility(View.GONE);
			timeOfDayLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_setup);
		analytics = FirebaseAnalytics.getInstance(this);

		typeSpinner = findViewById(R.id.spinnerTimers);
		typeSpinner.setOnItemSelectedListener(typeSelectionListener = new SpinnerSelectionListener());

		countdownPicker = findViewById(R.id.countdown_picker);

		timeOfDayPicker = findViewById(R.id.time_of_day_picker);
		timeOfDayLayout = findViewById(R.id.time_of_day_sub);

		// Init this screen only on first start
		if (savedInstanceState == null) {
			// The type and countdown both come from the last OK, and the countdown defaults to 5
			// minutes. A stored 330000 ms splits into 5 minutes and 330000 - 300000 = 30000 ms, or
			// 30 seconds.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			typeSpinner.setSelection(prefs.getInt(
					getString(R.string.pref_key_timer_setup_type),0));
			long countdown = prefs.getLong(
					getString(R.string.pref_key_timer_setup_countdown),
					TimeUnit.MINUTES.toMillis(5));
			int minutes = (int)TimeUnit.MILLISECONDS.toMinutes(countdown);
			int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(
					countdown - TimeUnit.MINUTES.toMillis(minutes));
			countdownPicker.setMinutes(minutes);
			countdownPicker.setSeconds(seconds);

			// The time picker starts at the current hour and minute with seconds set to zero, in
			// the device's 12- or 24-hour format.
			Calendar now = Calendar.getInstance();
			int hourToday = now.get(Calendar.HOUR_OF_DAY);
			int minutesToday = now.get(Calendar.MINUTE);
			timeOfDayPicker.setCurrentHour(hourToday);
			timeOfDayPicker.setCurrentMinute(minutesToday);
			timeOfDayPicker.setCurrentSecond(0);
			timeOfDayPicker.setIs24HourView(DateFormat.is24HourFormat(this));
		}
	}
	
	public void onOk(View view) {
		SharedPreferences.Editor prefsWriter = getPreferences(MODE_PRIVATE).edit();
		prefsWriter.putInt(getString(R.string.pref_key_timer_setup_type),
					typeSpinner.getSelectedItemPosition());

		// Visibility, not the spinner, decides the branch, since choosing time of day may show
		// only the subscribe layout.
		if (countdownPicker.getVisibility() == View.VISIBLE) {
			// Handle Countdown timer selection
			long countdown = TimeUnit.MINUTES.toMillis(countdownPicker.getMinutes())
					+ TimeUnit.SECONDS.toMillis(countdownPicker.getSeconds());
			// A zero countdown cancels. Only a positive one is saved as the default and returned,
			// and only on that path is the editor applied, so the spinner type is stored too.
			if(countdown > 0) {
				// Save as default setting for Next time
				prefsWriter.putLong(getString(R.string.pref_key_timer_setup_countdown), 
						countdown);
				Intent data = new Intent();
				data.putExtra("Countdown", countdown);
				setResult(Activity.RESULT_OK, data);
				prefsWriter.apply();
				if (SailwearApp.isReady()) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Countdown");
					analytics.logEvent("timer_setup", bundle);
				}
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
		} else if (timeOfDayPicker.getVisibility() == View.VISIBLE) {
			// Builds today's date at the picked hour, minute and second, with milliseconds
			// cleared.
			Calendar cal = Calendar.getInstance();
			long currentTime = cal.getTimeInMillis();
			int hour = timeOfDayPicker.getCurrentHour();
			cal.set(Calendar.HOUR_OF_DAY, hour);
			int minute = timeOfDayPicker.getCurrentMinute();
			cal.set(Calendar.MINUTE, minute);
			int second = timeOfDayPicker.getCurrentSeconds();
			cal.set(Calendar.SECOND, second);
			cal.set(Calendar.MILLISECOND, 0);
			long timerAt = cal.getTimeInMillis();
			// A time already past today means tomorrow. At 18:00, picking 07:30 gives 07:30 the
			// next day, 13.5 hours ahead, which then needs confirmation.
			if(timerAt < currentTime) {
				// Selected time before current time, so add 24 hours
				cal.add(Calendar.DAY_OF_YEAR, 1);
				timerAt = cal.getTimeInMillis();
			}
			confirmTimeOfDay(currentTime, timerAt);
			// apply runs as soon as confirmTimeOfDay returns, before any dialog answer, so the
			// type is stored even if the user then declines.
			prefsWriter.apply();
		} else { // Time of Day not available so do not return anything
			setResult(Activity.RESULT_CANCELED);
			finish();
			if (SailwearApp.isReady()) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "None");
				analytics.logEvent("timer_setup", bundle);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// timeOfDayLayout is the subscribe panel and is visible only while access was missing.
		if (timeOfDayLayout.getVisibility() == View.VISIBLE) {
			// Re-check access to the time of day timer
			showTimeOfDayPicker();
		}
	}

	/**
	 * Opens the purchase screen tagged with the feature that prompted it; onResume picks up any
	 * change of access on return.
	 */
	public void onSubscribe(View view) {
		Intent purchaseIntent = new Intent(this, PurchaseDialogActivity.class);
		purchaseIntent.putExtra("FeatureUse","Time Of Day Timer");
		startActivity(purchaseIntent);
	}
}
