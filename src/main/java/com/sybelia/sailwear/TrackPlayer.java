/*
 * Steps a playback position through a track's points between startIndex and endIndex, forward or
 * backward, at one of several speeds. performAction turns user commands into changes of the shared
 * position, direction, speed index and playing flag. It also starts or cancels the handler's
 * self-rescheduling message. Each handled message advances the position, reports it through the
 * abstract onPositionChanged, and schedules the next message from the time gap to the following
 * point, until a bound is reached and playback pauses. performAction and the handler lock the same
 * instance, so commands and ticks never interleave.
 */
package com.sybelia.sailwear;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.sybelia.sailwearlibrary.Track;
import com.sybelia.sailwearlibrary.TrackPoint;

import java.util.List;

public abstract class TrackPlayer {
    private int position;
    /**
     * Divisors applied to the time differences between points. A higher index shrinks each
     * computed gap and delay, so playback covers more track time per tick. stepIndex stays within
     * 0..6.
     */
    private final long[] speedSteps = new long[] {1, 60, 5*60, 10*60, 15*60, 30*60, 60*60};
    private int stepIndex = 0;
    /**
     * Direction of playback. The handler reads it on every tick, so a change takes effect at the
     * next scheduled message.
     */
    private Boolean forward = true;
    public boolean playing = false;
    public enum PlaybackAction{
        PAUSE,
        FORWARD,
        REVERSE,
        JUMP_TO_START,
        JUMP_TO_END
    }

    protected List<TrackPoint> points;
    protected int startIndex;
    protected int endIndex;

    public TrackPlayer(Track track, int startIndex, int endIndex, int currentIndex){
        points = track.getTrackPoints();
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.position = currentIndex;
    }

    /**
     * Only a stopped player posts a new message. While playing, FORWARD and REVERSE only change
     * direction or speed, and the message already scheduled picks up the change. Returns this so
     * calls can be chained.
     */
    public final synchronized TrackPlayer performAction(PlaybackAction action){
        switch (action) {
            case PAUSE:
                pause();
                // Message 1 is the only tick. Removing it cancels the pending advance, so the
                // player stays where it is.
                handler.removeMessages(1);
                onPositionChanged(position);
                break;
            case FORWARD:
                if (playing) {
                    if (forward) {
                        // Pressing FORWARD again in the same direction raises the speed one step,
                        // capped at the last entry (3600).
                        stepIndex = Math.min(
                                stepIndex + 1,
                                speedSteps.length - 1
                        );
                    } else {
                        //Change direction
                        forward = true;
                        // A direction change drops back to the slowest step rather than keeping
                        // the current speed.
                        stepIndex = 0;
                    }
                }else{
                    //Start playing and send to speed 0
                    play();
                    forward = true;
                    stepIndex = 0;
                    // Sent immediately, so the first advance happens without waiting for a delay.
                    handler.sendMessage(handler.obtainMessage(1));
                }
                break;
            case REVERSE:
                if (playing) {
                    if (forward) {
                        //Change direction
                        forward = false;
                        stepIndex = 0;
                    } else {
                        stepIndex = Math.min(
                                stepIndex + 1,
                                speedSteps.length - 1
                        );
                    }
                }else{
                    //Start playing and send to speed 0
                    play();
                    forward = false;
                    stepIndex = 0;
                    handler.sendMessage(handler.obtainMessage(1));
                }
                break;
            case JUMP_TO_START:
                pause();
                handler.removeMessages(1);
                // Jumps pause first, so no pending tick can move the position away from the bound
                // just set.
                this.position = startIndex;
                onPositionChanged(position);
                break;
            case JUMP_TO_END:
                pause();
                handler.removeMessages(1);
                this.position = endIndex;
                onPositionChanged(position);
                break;
        }
        return this;
    }

    public synchronized int getPosition(){
        return position;
    }

    public long getStepSize(){
        return speedSteps[stepIndex];
    }

    public boolean isAtStart(){
        return position == startIndex;
    }

    public boolean isAtEnd(){
        return position == endIndex;
    }

    public void play(){
        playing = true;
    }

    public void pause(){
        playing = false;
    }

    public abstract void onPositionChanged(int position);

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the player.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            synchronized (TrackPlayer.this){
                // A tick that arrives after a pause is dropped and not rescheduled, which is how
                // playback stops.
                if (!playing){
                    return;
                }
                if (forward){
                    long position_step_offset = 0;
                    // Scans ahead for the first point whose time, measured from the next point and
                    // divided by the step, is at least 20. For example, with step 60, times 0,
                    // 600, 1200, 1800 and position 0: index 2 gives (1200-600)/60=10, and index 3
                    // gives (1800-600)/60=20, so the loop stops at 3.
                    int i = position + 2;
                    while (i <= endIndex){
                        if ((points.get(i).getTime() - points.get(position + 1).getTime()) / speedSteps[stepIndex] >= 20)
                            break; // We have a difference large enough to send a notification
                        i++;
                    }
                    // The position lands on the point before the one that ended the scan, so it
                    // always moves at least one point. In the example it becomes 2.
                    if (i <= endIndex)
                        position = i-1; // Set position to that of the last point read
                    else
                        position = endIndex; // If we get to the end, set position to end
                    onPositionChanged(position);
                    // At endIndex there is no following point to time the next tick from, so
                    // playback pauses instead.
                    if (position < endIndex) {
                        // The delay in milliseconds is the gap to the next point divided by the
                        // step, never below 20. In the example (1800-1200)/60=10, so the next tick
                        // waits 20 ms.
                        position_step_offset = Math.max((points.get(i).getTime() - points.get(i - 1).getTime()) / speedSteps[stepIndex], 20);
                        sendMessageAtTime(obtainMessage(1), SystemClock.uptimeMillis() + position_step_offset);
                    }else{
                        //Playback reached an ending, pause playback
                        pause();
                    }
                }else{
                    //Count down through time
                    long position_step_offset = 0;
                    // Mirrors the forward scan: it walks down from two points behind and measures
                    // gaps back from the previous point.
                    int i = position -2;
                    while (i >= startIndex){
                        if (-(points.get(i).getTime() - points.get(position - 1).getTime()) / speedSteps[stepIndex] >= 20)
                            break; // We have a difference large enough to send a notification
                        i--;
                    }
                    if (i >= startIndex)
                        position = i+1; // Set position to that of the last point read
                    else
                        position = startIndex; // If we get to the start, set position to start
                    onPositionChanged(position);
                    if (position > startIndex) {
                        // The backward gap is negated so the delay comes out positive, then
                        // floored at 20 ms like the forward case.
                        position_step_offset = -(points.get(i).getTime() - points.get(i + 1).getTime()) / speedSteps[stepIndex];
                        position_step_offset = Math.max(position_step_offset, 20); //Delay a minimum of 20 ms
                        sendMessageAtTime(obtainMessage(1), SystemClock.uptimeMillis() + position_step_offset);
                    }else{
                        //Playback reached an ending, pause playback
                        pause();
                    }
                }
            }
        }
    };
}
