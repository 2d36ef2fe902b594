/*
 * Shows elapsed recording time as mm:ss in a TextView by re-posting itself on a Handler every 500
 * ms while ScreenRecorderClicked reports a recording. The static pause and resume flags are shared
 * by every instance and are set through the recorder's pause and resume calls. On pause, run()
 * banks the time since startTime into savedMillis once. On resume it restarts startTime, so the
 * displayed total leaves out paused time.
 */
package dradelia.jakvid.screenshotcapture.newService;

import android.os.Handler;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class MyTimer implements Runnable {
    private static boolean pause = false;
    private static boolean resume = false;
    private final Handler timeHandler;
    private long savedMillis = 0;
    private long startTime;
    private boolean millisSaved = false;
    private final TextView tvTimer;

    public MyTimer(long startTime, TextView tvTimer) {
        timeHandler = new Handler();
        this.startTime = startTime;
        this.tvTimer = tvTimer;
    }

    public static void pause() {
        pause = true;
    }

    public static void resume() {
        pause = false;
        resume = true;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (pause) {
                if (millisSaved) {
                    timeHandler.postDelayed(this, 500L);
                    return;
                }
                // On the first paused tick the running time is banked once; millisSaved keeps
                // later paused ticks from adding it again.
                savedMillis += System.currentTimeMillis() - startTime;
                millisSaved = true;
                timeHandler.postDelayed(this, 500L);
                return;
            } else if (resume) {
                resume = false;
                // A pause and resume between two ticks still keeps the time before the pause.
                if (!millisSaved) {
                    savedMillis += System.currentTimeMillis() - startTime;
                }
                millisSaved = false;
                startTime = System.currentTimeMillis();
            }
        }

        try {
            // Example: 65000 ms banked plus 5500 ms since the last resume gives 70500 ms, so
            // minutes is 1 and seconds is 70 - 60 = 10, shown as "01:10".
            long totalMillis = savedMillis + (System.currentTimeMillis() - startTime);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(totalMillis);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(totalMillis) - (60 * minutes);

            tvTimer.setText(String.format("%02d:%02d", minutes, seconds));
            if (ScreenRecorderClicked.isRecordingScreen()) {
                timeHandler.postDelayed(this, 500L);
            } else {
                // When recording has ended the tick stops rescheduling itself and clears the
                // static flags, so a later timer does not start paused.
                pause = false;
                resume = false;
            }
        } catch (Exception ignored) {
        }
    }
}
