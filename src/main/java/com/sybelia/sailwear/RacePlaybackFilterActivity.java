/*
 * Edits the two playback time filters, one before the start and one after the finish, and hands
 * them back as the "Filters" result extra. onCreate reads the filters from the launching intent
 * and splits each signed millisecond value into a number, a unit and, for the start filter, a
 * before/after choice and a baseline. onOk reverses that mapping and builds new TimeFilter
 * objects. Spinner entries are found and read by comparing their displayed text with localized
 * strings.
 */
package com.sybelia.sailwear;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwearlibrary.SailwearApp;

import java.util.concurrent.TimeUnit;

public class RacePlaybackFilterActivity extends AppCompatActivity {

  private EditText preRaceTime;
  private Spinner preRaceUnit;
  private Spinner preRaceReference;
  private Spinner preRaceBaseline;

  private EditText postRaceTime;
  private Spinner postRaceUnit;

  /**
   * Filled from the intent's "Filters" extra; onCreate reads both slots, so the extra has to hold
   * exactly two filters.
   */
  private TimeFilter[] filters = new TimeFilter[2]; // Pre-start ; Post-finish
  private FirebaseAnalytics analytics;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.playback_filter);

    analytics = FirebaseAnalytics.getInstance(this);

    preRaceTime = findViewById(R.id.pre_race_filter_time);
    preRaceUnit = findViewById(R.id.pre_race_unit_spinner);
    preRaceReference = findViewById(R.id.pre_race_ba_spinner);
    preRaceBaseline = findViewById(R.id.pre_race_baseline_spinner);

    postRaceTime = findViewById(R.id.post_race_filter_time);
    postRaceUnit = findViewById(R.id.post_race_unit_spinner);

    // Emptying either field clears any error shown on it.
    preRaceTime.addTextChangedListener(new TextFieldWatcher(preRaceTime) {
      @Override
      public void onTextValueChanged(TextView view, String contents) {
        if (contents.length() == 0) {
          view.setError(null);
        }
      }
    });

    postRaceTime.addTextChangedListener(new TextFieldWatcher(postRaceTime) {
      @Override
      public void onTextValueChanged(TextView view, String contents) {
        if (contents.length() == 0) {
          view.setError(null);
        }
      }
    });

    // Get the current filters
    Parcelable[] currentFilters = getIntent().getParcelableArrayExtra(
        "Filters");
    for (int i = 0; i < currentFilters.length; ++i) {
      filters[i] = (TimeFilter) currentFilters[i];
    }
    long duration = filters[0].getMillis();
    int beforeAfterText;
    // A negative start offset means before the baseline: the sign goes into the spinner and the
    // field shows the magnitude.
    if (duration < 0) {
      beforeAfterText = R.string.before;
      duration = -duration;
    } else {
      beforeAfterText = R.string.after;
    }
    preRaceReference.setSelection(findSpinnerPosition(preRaceReference, beforeAfterText));
    TimeFilter.Baseline baseline = filters[0].getBaseline();
    int baselineText;
    // Every baseline other than RACE_START is shown as recording.
    switch (baseline) {
      case RACE_START:
        baselineText = R.string.race;
        break;
      default:
        baselineText = R.string.recording;
        break;
    }
    preRaceBaseline.setSelection(findSpinnerPosition(preRaceBaseline, baselineText));
    setDuration(preRaceTime, preRaceUnit, duration);

    duration = filters[1].getMillis();
    // The finish filter is displayed as an absolute value; onOk always stores it as a negative
    // number.
    setDuration(postRaceTime, postRaceUnit, Math.abs(duration));
  }

  /**
   * Returns -1 when no entry's text equals the given string.
   */
  private int findSpinnerPosition(Spinner spinner, int str) {
    for (int i = 0; i < spinner.getCount(); ++i) {
      if (spinner.getItemAtPosition(i).toString().equals(getString(str))) {
        return i;
      }
    }
    return -1;
  }

  public void onOk(View view) {
    // Both fields must be non-empty; otherwise a dialog is shown and the activity stays open.
    if (preRaceTime.getText().length() > 0 && postRaceTime.getText().length() > 0) {

      TimeFilter preRaceFilter;
      TimeFilter postRaceFilter;

      long preRaceValue = parseDuration(preRaceTime, preRaceUnit);
      String beforeAfter = preRaceReference.getSelectedItem().toString();
      // For example, 5 minutes before gives -300000.
      if (beforeAfter.equals(getString(R.string.before))) {
        preRaceValue = -preRaceValue;
      }

      // TRACK_START is used unless the race entry is selected.
      TimeFilter.Baseline baseline = TimeFilter.Baseline.TRACK_START;
      String baselineStr = preRaceBaseline.getSelectedItem().toString();
      if (baselineStr.equals(getString(R.string.race))) {
        baseline = TimeFilter.Baseline.RACE_START;
      }

      preRaceFilter = new TimeFilter(preRaceValue, baseline);

      long postRaceValue = parseDuration(postRaceTime, postRaceUnit);
      // For example, 10 minutes becomes -600000 against TRACK_FINISH.
      postRaceValue = -postRaceValue;

      postRaceFilter = new TimeFilter(postRaceValue, TimeFilter.Baseline.TRACK_FINISH);

      TimeFilter[] filters = new TimeFilter[]{preRaceFilter, postRaceFilter};

      Intent i = new Intent();
      i.putExtra("Filters", filters);
      setResult(RESULT_OK, i);
      finish();

      // finish() only schedules closing, so this logging still runs.
      if (SailwearApp.isReady()) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,
            "Playback");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "filter-playback");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Playback Filter");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      }
    } else {
      // Show an error message
      AlertDialog.Builder bld = new AlertDialog.Builder(this);
      bld.setTitle(R.string.filters_invalid_title);
      bld.setMessage(R.string.filters_invalid_msg);
      // The button only dismisses the dialog.
      bld.setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
            }
          });
      bld.create().show();
    }
  }

  public void onCancel(View view) {
    setResult(RESULT_CANCELED);
    finish();
  }

  private long parseDuration(EditText time, Spinner units) {
    long msecs = 0;
    // The text must parse as an int, or Integer.valueOf throws NumberFormatException. A unit that
    // matches no string leaves the result at 0.
    int value = Integer.valueOf(time.getText().toString());
    String unit = units.getSelectedItem().toString();
    if (unit.equals(getString(R.string.minutes))) {
      msecs = TimeUnit.MINUTES.toMillis(value);
    } else if (unit.equals(getString(R.string.hours))) {
      msecs = TimeUnit.HOURS.toMillis(value);
    } else if (unit.equals(getString(R.string.seconds))) {
      msecs = TimeUnit.SECONDS.toMillis(value);
    }
    return msecs;
  }

  private void setDuration(EditText time, Spinner units, long millis) {
    // Picks the largest unit that divides the value exactly. For example, 7200000 gives 2 hours,
    // 90000 gives 90 seconds, and 0 gives 0 minutes.
    if ((TimeUnit.MILLISECONDS.toHours(millis) > 0) &&
        ((millis % TimeUnit.HOURS.toMillis(1)) == 0)) {
      units.setSelection(findSpinnerPosition(units, R.string.hours));
      time.setText(Long.toString(TimeUnit.MILLISECONDS.toHours(millis)));
    } else if (millis == 0 || ((TimeUnit.MILLISECONDS.toMinutes(millis) > 0) &&
        ((millis % TimeUnit.MINUTES.toMillis(1)) == 0))) {
      units.setSelection(findSpinnerPosition(units, R.string.minutes));
      time.setText(Long.toString(TimeUnit.MILLISECONDS.toMinutes(millis)));
    } else {
      units.setSelection(findSpinnerPosition(units, R.string.seconds));
      time.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(millis)));
    }
  }
}
