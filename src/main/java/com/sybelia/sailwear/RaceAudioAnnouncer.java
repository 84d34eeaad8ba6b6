package com.sybelia.sailwear;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This class makes announcements of various races events.  Using text-to-speech, it speaks the
 * following:
 * <ul>
 * <li>The remaining amount of time in the countdown timer before the start.  These
 * announcements are only made when the user has turned on the announcement.</li>
 * <li>The current tack angle.  These announcements are only made when the user has turned on
 * the announcement.</li>
 * </ul>
 */
public class RaceAudioAnnouncer implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private Context context;
    /**
     * Text requested before the engine is ready, replayed in onInit.
     */
    private ArrayDeque<String> pendingSpeech;
    /**
     * Time from the previous tick. 0 means no tick yet, so the next tick announces the full
     * remaining time.
     */
    private long lastRemainingMillis;
    private boolean muted;
    /**
     * Set true only by a successful onInit and cleared whenever the engine is released or
     * recreated.
     */
    private boolean ready;

    RaceAudioAnnouncer(Context context) {
        this.context = context;
        pendingSpeech = new ArrayDeque<>();
        ready = false;
        ensureTts();
    }

    /**
     * Recreates the engine after releaseTts. Resetting lastRemainingMillis makes the next
     * countdown tick announce in full.
     */
    private synchronized void ensureTts() {
        if (tts == null) {
            ready = false;
            tts = new TextToSpeech(context, this);
            lastRemainingMillis = 0;
        }
    }

    private synchronized void releaseTts() {
        if (tts != null) {
            ready = false;
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * When not ready, the text is queued and the engine recreated if needed. Queued text loses its
     * utteranceId and is replayed with QUEUE_ADD.
     */
    private synchronized void speakText(String text, int queueMode, String utteranceId) {
        if (tts != null && ready) {
            // From Lollipop, speak takes a Bundle and an utterance id; older releases take a
            // HashMap of params.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, queueMode, null, utteranceId);
            } else {
                HashMap<String, String> map = null;
                if (utteranceId != null) {
                    map = new HashMap<>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                }
                tts.speak(text, queueMode, map);
            }
        } else {
            pendingSpeech.add(text);
            ensureTts();
        }
    }

    private void speakFlush(String text) {
        speakText(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    private void speakAdd(String text) {
        speakText(text, TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Example: 125000 ms gives 0 h, 2 min and 5 s, spoken as " 2 <minutes> 5 <seconds> <tts_till>
     * <tts_start>". With no hours or minutes and 10 s or less, only the bare number is spoken,
     * e.g. 7000 gives " 7".
     */
    private void announceTimeLeft(long remainingMillis) {
        StringBuilder builder = new StringBuilder();

        long hours = TimeUnit.MILLISECONDS.toHours(remainingMillis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis -
                                                       TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis -
                                                       TimeUnit.HOURS.toMillis(hours) -
                                                       TimeUnit.MINUTES.toMillis(minutes));

        if (hours > 0) {
            builder.append(' ').append(hours).append(' ');
            if (hours == 1)
                builder.append(context.getString(R.string.hour));
            else
                builder.append(context.getString(R.string.hours));
        }

        if (minutes > 0) {
            builder.append(' ').append(minutes).append(' ');
            if (minutes == 1)
                builder.append(context.getString(R.string.minute));
            else
                builder.append(context.getString(R.string.minutes));
        }

        if (seconds > 0) {
            builder.append(' ').append(seconds);
            // For the final ten seconds, units and the "till start" phrase are dropped, leaving a
            // bare count.
            if (hours != 0 || minutes != 0 || seconds > 10) {
                builder.append(' ');
                if (seconds == 1)
                    builder.append(context.getString(R.string.second));
                else
                    builder.append(context.getString(R.string.seconds));
            }
        }

        if (hours != 0 || minutes != 0 || seconds > 10) {
            builder.append(' ').append(context.getString(R.string.tts_till)).append(' ');
            builder.append(context.getString(R.string.tts_start));
        }

        // Flush so a newer time replaces any unspoken older one.
        speakFlush(builder.toString());
    }

    /** Stops the speech currently playing and clears the queue */
    public synchronized void stopSpeech() {
        if (tts != null) {
            tts.stop();
        }
    }

    /** Returns true if the user has the mute control turned on */
    public boolean isMuted() {
        return muted;
    }

    /**
     * Speak the current tack based on <code>tackAngle</code>.
     *
     * @param tackAngle Integer angle of the current tack.
     */
    public void announceTackAngle(int tackAngle) {
        if (SailWearPhoneApplication.getInstance().getPreferences().getBoolean(context.getString(R.string.pref_key_race_tack_angle_audio), false) &&
            SailWearPhoneApplication.getInstance().hasAudioAccess()) {
            speakAdd(context.getString(R.string.tts_tack, tackAngle));
        }
    }

    /**
     * Ensure that we release the resources before the object is finalized.
     *
     * @throws Throwable any exception that occurs during finalization.
     */
    @Override
    protected void finalize() throws Throwable {
        // Fallback only: shutdown() releases the engine at a known time, while this runs only if
        // the object is collected.
        try {
            releaseTts();
        } finally {
            super.finalize();
        }
    }

    /**
     * Speak the remaining time.
     *
     * @param remainingMillis Amount of time left in the countdown timer.
     */
    public synchronized void announceRemainingTime(long remainingMillis) {
        if (SailWearPhoneApplication.getInstance().getPreferences().getBoolean(context.getString(R.string.pref_key_race_timer_audio), false) &&
            !muted && SailWearPhoneApplication.getInstance().hasAudioAccess()) {
            // Reaching 0 is the start. The engine is released once the utterance whose id is the
            // tts_start string finishes or fails.
            if (remainingMillis == 0) {
                // An engine released by shutdown() or an earlier start is made again first.
                ensureTts();
                // Release the speech engine once the start announcement has finished.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        // Do nothing
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        if (utteranceId.equals(context.getString(R.string.tts_start))) {
                            releaseTts();
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        if (utteranceId.equals(context.getString(R.string.tts_start))) {
                            releaseTts();
                        }
                    }
                });
                String startString = context.getString(R.string.tts_start);
                speakText(startString, TextToSpeech.QUEUE_FLUSH, startString);
            }
            else if (lastRemainingMillis != 0) {
                long lastHours = TimeUnit.MILLISECONDS.toHours(lastRemainingMillis);
                long lastMinutes = TimeUnit.MILLISECONDS.toMinutes(lastRemainingMillis -
                                                                   TimeUnit.HOURS.toMillis(lastHours));
                long lastSeconds = TimeUnit.MILLISECONDS.toSeconds(lastRemainingMillis -
                                                                   TimeUnit.HOURS.toMillis(lastHours) -
                                                                   TimeUnit.MINUTES.toMillis(lastMinutes));

                long hours = TimeUnit.MILLISECONDS.toHours(remainingMillis);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis -
                                                               TimeUnit.HOURS.toMillis(hours));
                long seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis -
                                                               TimeUnit.HOURS.toMillis(hours) -
                                                               TimeUnit.MINUTES.toMillis(minutes));

                // Schedule: silent at an hour or more. At 7 min or more, each multiple of 5
                // minutes on the minute. At 5–6 min, each whole minute. At 1–4 min, every 30 s.
                // Under a minute, each second from 10 to 1 and every 15 s. lastSeconds != seconds
                // stops repeat ticks within one second from speaking twice; for example, ticks at
                // 30400 and 30100 ms both give 30 s, and only the first announces.
                if (hours == 0) {
                    if (minutes == 0) {
                        if (lastSeconds != seconds && seconds > 0 && (seconds <= 10 || (seconds % 15) == 0)) {
                            announceTimeLeft(TimeUnit.SECONDS.toMillis(seconds));
                        }
                    } else if (minutes < 5) {
                        if (lastSeconds != seconds && (seconds % 30) == 0) {
                            announceTimeLeft(TimeUnit.MINUTES.toMillis(minutes) +
                                             TimeUnit.SECONDS.toMillis(seconds));
                        }
                    } else if (minutes <= 6) {
                        if (lastSeconds != seconds && seconds == 0) {
                            announceTimeLeft(TimeUnit.MINUTES.toMillis(minutes));
                        }
                    } else {
                        if (minutes > 6 && seconds != lastSeconds &&
                            (minutes % 5) == 0 && seconds == 0) {
                            announceTimeLeft(TimeUnit.MINUTES.toMillis(minutes));
                        }
                    }
                }
            } else {
                // Announce the initial time
                announceTimeLeft(remainingMillis);
            }
        }
        // Recorded even when muted or disabled, so re-enabling continues the schedule instead of
        // repeating the full time.
        lastRemainingMillis = remainingMillis;
    }

    /**
     * Turn off the audio announcements and optionally interrupt any speech.
     *
     * @param mute      true if we are muting the speech reminders.
     * @return Boolean true if we were previously muted.
     */
    public boolean setMuted(boolean mute) {
        // Returns the old state so callers can restore it.
        boolean previouslyMuted = isMuted();

        muted = mute;
        if (mute)
            stopSpeech();
        return previouslyMuted;
    }

    /*
    * shutdown()
    *
    * Stops any speech that may be playing and anything in the queue.  Then shuts down
    * the Text To Speech service
    */
    public void shutdown() {
        releaseTts();
    }

    @Override
    public void onInit(int status) {
        // English locales keep their regional variant; every other language falls back to plain
        // English.
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();

            // If the locale is English then use whatever localized version the user has.  If not,
            // use the default English version.
            if (lang.equals(Locale.ENGLISH.getLanguage()))
                tts.setLanguage(locale);
            else
                tts.setLanguage(Locale.ENGLISH);

            // ready must be true before draining; otherwise speakText would re-queue each item and
            // the loop would never end.
            ready = true;
            // Speak any pending phrases that were queued while waiting for TTS to initialize.

            while (pendingSpeech.size() > 0) {
                String text = pendingSpeech.remove();
                speakText(text, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }
}
