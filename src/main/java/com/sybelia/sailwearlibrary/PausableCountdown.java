/*
 * Keeps the end as an elapsedRealtime instant, so changes to the wall clock do not affect the
 * countdown. The tick Runnable recomputes the time left on each run and reschedules itself on the
 * handler. start, pause and extendBy all remove pending ticks before changing the timing, so there
 * is never more than one tick chain.
 */
package com.sybelia.sailwearlibrary;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;

/**
 * A countdown that can be stopped and started again and moved while it runs. Ticks and the
 * finish come on the thread that created it.
 * <p>
 * millisInFuture is the time the countdown starts from; pause() and suspend() make it the time
 * left, so a later start() goes on from there. paused is true while the countdown runs, that is
 * while it can be paused.
 */
public abstract class PausableCountdown {

    public long millisInFuture;
    public boolean paused;

    private final long interval;
    private final Handler handler;
    private long endTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                paused = false;
                millisInFuture = 0;
                onFinish();
            } else {
                onTick(left);
                // The next tick is at most interval away but never later than the end, so onFinish
                // comes on time. With an interval of 1000 and 300 ms left, it waits 300.
                handler.postDelayed(this, Math.min(interval, left));
            }
        }
    };

    public PausableCountdown(long millisInFuture, long interval) {
        this.millisInFuture = millisInFuture;
        this.interval = interval;
        Looper looper = Looper.myLooper();
        // On a thread without a Looper, the handler uses the main looper instead.
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /** Runs the countdown from millisInFuture; does nothing while it runs. */
    public void start() {
        if (!paused) {
            paused = true;
            endTime = SystemClock.elapsedRealtime() + millisInFuture;
            handler.removeCallbacks(tick);
            // The tick runs at once, so the first onTick comes inside start(), on the caller's
            // thread.
            tick.run();
        }
    }

    /** Stops the countdown and keeps the time left, so a later start() goes on from there. */
    public void pause() {
        if (paused) {
            // Only a running countdown has an endTime to measure from; a stopped one keeps
            // millisInFuture as it is.
            millisInFuture = Math.max(0, endTime - SystemClock.elapsedRealtime());
        }
        handler.removeCallbacks(tick);
        paused = false;
    }

    /** The same as pause(). */
    public void suspend() {
        pause();
    }

    /** Adds the time (or takes it off, when negative) to the countdown, running or not. */
    public void extendBy(long millis) {
        millisInFuture = Math.max(0, millisInFuture + millis);
        if (paused) {
            // Moving the end and running tick again updates the display at once, and an end moved
            // into the past finishes immediately.
            endTime += millis;
            handler.removeCallbacks(tick);
            tick.run();
        }
    }

    public long getRemainingMillis() {
        return paused ? Math.max(0, endTime - SystemClock.elapsedRealtime()) : millisInFuture;
    }

    /** The state for the watch: start time, time left (both ms) and 1 when running, 0 when not. */
    public byte[] saveState() {
        // The state is 17 bytes: two big-endian longs followed by one flag byte.
        return ByteBuffer.allocate(17).putLong(millisInFuture).putLong(getRemainingMillis())
                .put((byte) (paused ? 1 : 0)).array();
    }
}
