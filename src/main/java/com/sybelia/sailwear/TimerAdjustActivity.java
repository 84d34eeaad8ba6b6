/*
 * Lets the user adjust a race countdown held by GpsForegroundService and hands the adjusted value
 * back to the caller as an activity result. onCreate binds to the service only while it reports
 * running. The connection callback registers a RaceListener, whose ticks and race-finished events
 * are posted through a TimerHandler to refresh the TimerPicker or close the screen. Picker changes
 * go to the service as millisecond deltas. returnResult builds the result, removes the listener
 * and unbinds; after that serviceBound is false and every service call is skipped.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.sybelia.sailwearlibrary.Race;
import com.sybelia.sailwearlibrary.TimerPicker;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class TimerAdjustActivity extends AppCompatActivity {
	private TimerPicker timerPicker;
	private boolean serviceBound = false;
	private GpsForegroundService gpsService;
	private ImageButton muteButton;
	/**
	 * Sets the picker's button to an enabled play state only when all three hold: the service is
	 * bound, time is left on the picker, and the service reports a separate start time. Otherwise
	 * the button is left as it is.
	 */
	private void updatePlayPauseState() {
		if (serviceBound) {
			if (timerPicker.getSeconds() > 0 || timerPicker.getMinutes() > 0) {
				if (gpsService.hasSeparateStartTime()) {
					timerPicker.setPlayPauseState(TimerPicker.PlayState.PLAY);
					timerPicker.setPlayPauseEnabled(true);
				}
			}
		}
	}

	/**
	 * Audio controls need both the race timer audio preference, which is off by default, and the
	 * application's audio access.
	 */
	private boolean isAudioEnabled() {
		return SailWearPhoneApplication.getInstance().getPreferences().getBoolean(getString(R.string.pref_key_race_timer_audio),false)
				&& SailWearPhoneApplication.getInstance().hasAudioAccess();
	}

	private void updateMuteIcon(boolean isMuted) {
		int drawable = isMuted ? R.drawable.ic_volume_off
			: R.drawable.ic_volume_up;
		muteButton.setImageResource(drawable);
	}

	/**
	 * Holds the activity through a WeakReference so queued messages don't keep a destroyed
	 * activity alive; once the reference is cleared, messages are dropped. What 2 carries a tick's
	 * remaining milliseconds and what 3 closes the screen.
	 */
	private static class TimerHandler extends Handler {
		private final WeakReference<TimerAdjustActivity> activity;

		public TimerHandler(TimerAdjustActivity activity) {
			this.activity = new WeakReference<TimerAdjustActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TimerAdjustActivity act = activity.get();
			if (act == null) {
				return;
			}
			switch (msg.what) {
			case 2:
				long ms = (long) msg.obj;
				// A tick of 0 means nothing is left to count, so play/pause is disabled before the
				// display goes to 0:00.
				if (ms == 0) {
					act.timerPicker.setPlayPauseEnabled(false);
				}
				act.setTimeFromMillis(ms);
				break;
			case 3:
				act.finish();
				break;
			}
		}
	}

	private GpsForegroundService.RaceListener serviceListener = new GpsForegroundService.RaceListener() {
		// Created while the activity is constructed, so the handler is tied to that thread's
		// looper and view updates from service callbacks run there.
		private Handler handler = new TimerHandler(TimerAdjustActivity.this);
		@Override
		public void onRaceFinished(Race race) {
			Message m = handler.obtainMessage(3);
			handler.sendMessage(m);
		}

		@Override
		public void onTimerTick(long ms) {
			Message m = handler.obtainMessage(2, ms);
			// Ticks go to the front of the queue so the display shows the newest remaining time
			// ahead of older pending messages.
			handler.sendMessageAtFrontOfQueue(m);
		}

		@Override
		public void onLocationUpdate() {
		}

		@Override
		public void onTack() {
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			GpsForegroundService.ServiceBinder serviceBinder = (GpsForegroundService.ServiceBinder) service;
			gpsService = serviceBinder.getService();
			// The listener is registered before the connection is marked bound. Then the service's
			// paused or running state is mirrored on the picker, and only a running timer loads
			// its base time into the picker.
			gpsService.addListener(serviceListener);
			serviceBound = true;
			if (gpsService.isTimerPaused()) {
				timerPicker.setPlayPauseState(TimerPicker.PlayState.PAUSE);
			} else {
				timerPicker.setPlayPauseState(TimerPicker.PlayState.PLAY);
				setTimeFromMillis(gpsService.getTimerBaseMillis());
			}
			// The mute button stays hidden unless audio is enabled; onServiceDisconnected hides it
			// again.
			if (isAudioEnabled()) {
				muteButton.setVisibility(View.VISIBLE);
				updateMuteIcon(gpsService.isAudioReady());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Android calls this only when the connection is lost unexpectedly, not after
			// unbindService, so the listener is removed here as well as in returnResult.
			muteButton.setVisibility(View.GONE);
			gpsService.removeListener(serviceListener);
			serviceBound = false;
		}
	};

	/**
	 * Splits a duration into the minutes and seconds within the current hour, and whole hours are
	 * dropped. For 3,725,000 ms, toMinutes gives 62 and toSeconds gives 3725, so minlong is 62 -
	 * 60 = 2 and seclong is 3725 - 3600 - 120 = 5; the picker shows 2:05.
	 */
	private void setTimeFromMillis(long t) {
		long minlong = TimeUnit.MILLISECONDS.toMinutes(t) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(t)); 
		long seclong = TimeUnit.MILLISECONDS.toSeconds(t) - 			
				TimeUnit.HOURS.toSeconds(TimeUnit.MILLISECONDS.toHours(t)) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(t) - 
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(t)));
		timerPicker.setMinutes((int)minlong);
		timerPicker.setSeconds((int)seclong);
	}

	/**
	 * RESULT_OK with a Countdown extra is returned only when the service has no separate start
	 * time, is not paused, and the picker is non-zero; for example, 4 min 30 s returns 270000.
	 * Removing the listener before unbinding stops any further ticks from reaching this screen.
	 */
	private void returnResult() {
		if (serviceBound) {
			final Intent data = new Intent();
			//If not started, add the updated time
			if (gpsService.hasSeparateStartTime() || gpsService.isTimerPaused()) {
				setResult(Activity.RESULT_CANCELED);
			} else {
				long countdown = TimeUnit.MINUTES.toMillis(timerPicker.getMinutes()) + TimeUnit.SECONDS.toMillis(timerPicker.getSeconds());
				if (countdown != 0) {
					data.putExtra("Countdown",countdown);
					setResult(Activity.RESULT_OK, data);
				} else {
					setResult(Activity.RESULT_CANCELED);
				}
			}
			gpsService.removeListener(serviceListener);
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_adjust);
		timerPicker = findViewById(R.id.countdown);
		timerPicker.setOnUpdateListener(new TimerPicker.UpdateListener() {
			@Override
			public void onSecondsChanged(int sec) {
				if (serviceBound) {
					// The picker reports the change it applied, and the countdown moves by as
					// much.
					gpsService.adjustTimer(TimeUnit.SECONDS.toMillis(sec));
				}
				updatePlayPauseState();
			}

			@Override
			public void onMinutesChanged(int min) {
				if (serviceBound) {
					// As with seconds, the applied minute change moves the countdown, so -1
					// becomes -60000 ms.
					gpsService.adjustTimer(TimeUnit.MINUTES.toMillis(min));
				}
				updatePlayPauseState();
			}
		});
		timerPicker.setOnClickListeners(new TimerPicker.ControlListener() {
			@Override
			public void onPlayPauseClicked(ImageButton btn) {
				if (serviceBound) {
					if (gpsService.isTimerPaused()) {
						gpsService.pauseTimer();
						timerPicker.setPlayPauseState(TimerPicker.PlayState.PLAY);
					} else {
						gpsService.resumeTimer();
						timerPicker.setPlayPauseState(TimerPicker.PlayState.PAUSE);
					}
				}
			}
			@Override
			public void onMinutesClicked() {
			}
		});
		muteButton = findViewById(R.id.mute_img_btn);
		// If the service isn't running, the screen never binds: every action is skipped, and
		// returnResult sets nothing, leaving Android's default canceled result.
		if(GpsForegroundService.running) {
			Intent serviceIntent = new Intent(this,GpsForegroundService.class);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers closing without OK or back; after those this call does nothing.
		returnResult();
	}

	@Override
	public void onBackPressed() {
		// The result has to be set before the screen finishes, or the caller gets none.
		returnResult();
		super.onBackPressed();
	}
	
	public void onOk(View view) {
		returnResult();
		finish();
	}

	/**
	 * After asking the service to pause, refreshes the picker with the remaining time if the
	 * service reports paused, or with its base time otherwise.
	 */
	public void onSync(View view) {
		if (serviceBound) {
			gpsService.pauseTimer();
			if (gpsService.isTimerPaused()) {
				setTimeFromMillis(gpsService.getTimerRemaining());
			} else {
				setTimeFromMillis(gpsService.getTimerBaseMillis());
			}
		}
	}

	public void onToggleMute(View view) {
		if(serviceBound) {
			// Requests the opposite of the current audio state. applyAudioSetting returns the
			// state actually reached, and the icon is drawn from that rather than from the
			// request.
			boolean audioRequest = !gpsService.isAudioReady();
			boolean isAudioReady = gpsService.applyAudioSetting(audioRequest);
			updateMuteIcon(!isAudioReady);
		}
	}

}
