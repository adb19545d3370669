/*
 * Runs a background thread that checks once a second how long ago touch() was last called. Once
 * that exceeds period milliseconds, it stops itself and calls Utilities.logout on the most
 * recently touched activity. UI code must call touch() on user input and stopTimer() to end the
 * thread without logging out.
 */
package com.drasabex.mdtext.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Logs the user out once no touch has been registered for longer than the given period.
 */
public class SessionTimeoutTask
        extends Thread {

    private long period;
    private volatile long lastTouchTime;
    private volatile boolean stopped;
    private String TAG = "Inactivity";
    private volatile Activity activity;

    public SessionTimeoutTask(long period, Activity activity) {
        this.period = period;
        this.activity = activity;
        stopped = false;
    }

    @Override
    public	void	run()	{
        Log.i(TAG, "Run Active");
        lastTouchTime = System.currentTimeMillis();
        while(true)	{
            // Elapsed time is taken before the one-second sleep, so a touch during that sleep does
            // not save this pass. With period 60000 and the last touch at 0, a check starting at
            // 60500 logs out at about 61500.
            long timeSinceLastTouch = System.currentTimeMillis() - lastTouchTime;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                forceInterrupt();
                return;
            }
            if (timeSinceLastTouch > period){
                Log.i(TAG, "Closed");
                // Setting stopped first makes the loop end after this pass instead of logging out
                // again each second.
                stopTimer();
                Utilities.logout(activity);
            }
            if (stopped) {
                break;
            }
        }
    }

    /**
     * Also swaps in the activity that a later logout will act on.
     */
    public synchronized void touch(Activity activity) {
        lastTouchTime = System.currentTimeMillis();
        this.activity = activity;
        Log.i(TAG,"Touch");
    }

    private synchronized void forceInterrupt() {
        this.interrupt();
        Log.i(TAG,"Force Interrupt");
    }

    public synchronized void stopTimer() {
        stopped = true;
        Log.i(TAG,"Stop");
    }

}
