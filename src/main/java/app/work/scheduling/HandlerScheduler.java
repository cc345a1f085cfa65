/*
 * Runs WorkManager's delayed runnables on the main looper through an asynchronous Handler, so sync
 * barriers do not hold them back; cancel drops that Runnable's pending posts.
 */
package app.work.scheduling;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import androidx.work.RunnableScheduler;

public class HandlerScheduler implements RunnableScheduler {
    private final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

    @Override
    public void cancel(Runnable action) {
        handler.removeCallbacks(action);
    }

    @Override
    public void scheduleWithDelay(long durationInMillis, Runnable action) {
        handler.postDelayed(action, durationInMillis);
    }
}
