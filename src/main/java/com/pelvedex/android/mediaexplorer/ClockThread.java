/*
 * Runs a background thread that rewrites a HH:mm string of the current local time about once a
 * second, so other threads can read it cheaply through getTimeText. The constructor starts the
 * thread itself, so callers must not call start again. The loop ends only when the thread is
 * interrupted, because the catch block is the only place that sets stopped.
 */
package com.pelvedex.android.mediaexplorer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ClockThread extends Thread {

    /**
     * Read and written only on this thread, so it needs no volatile.
     */
    private boolean stopped = false;
    /**
     * Placeholder until the first loop pass. Volatile, so readers on other threads see each
     * update.
     */
    private volatile String timeText = "00:00";
    private Calendar calendar;

    public ClockThread() {
        super();
        this.stopped = false;
        calendar = Calendar.getInstance();
        // Starting here means the clock is already running when the constructor returns.
        this.start();
    }

    public String getTimeText() {
        return timeText;
    }

    @Override
    public void run() {
        super.run();
        while(!stopped) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date date = Calendar.getInstance().getTime();
            timeText = sdf.format(date);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interruption stops the loop.
                e.printStackTrace();
                stopped = true;
            }
        }
    }
}
