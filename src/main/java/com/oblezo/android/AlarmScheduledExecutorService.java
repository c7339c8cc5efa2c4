/*
 * Keeps one lazily built instance over the application context. schedule() gives each delayed task
 * a fresh id, stores it in a concurrent map and sets an elapsed-time wake-up alarm whose broadcast
 * carries that id; the registered receiver removes the task by id, takes the wake lock and hands
 * the task to the single pool thread through runNow, releasing the lock after it runs. Cancelling
 * removes the map entry and the alarm, so a later broadcast finds nothing.
 */
package com.oblezo.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.oblezo.mvutil.Log;
import com.dalsaren.fbphone.VonageApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scheduler whose delayed tasks are woken by AlarmManager, so timers fire even while the
 * device sleeps (a thread's sleep does not count the time the CPU is off). Each
 * schedule(Runnable, delay, unit) sets a wake-up alarm; when it goes off, the task runs on
 * the executor's thread under a partial wake lock. Used by SipTimer when use_alarm_timer is "1".
 */
public class AlarmScheduledExecutorService extends ScheduledThreadPoolExecutor {

    private static final String TAG = "AlarmTimer";
    private static final String ACTION = "com.oblezo.android.ALARM_TIMER";
    private static final String EXTRA_ID = "id";

    /**
     * Built on the first getSelf call; the synchronized getter keeps two threads from building two
     * instances and registering two receivers.
     */
    private static AlarmScheduledExecutorService self;

    private final Context context;
    private final AlarmManager alarmManager;
    private final PowerManager.WakeLock wakeLock;
    /**
     * Pending tasks by alarm id; an entry leaves either when its broadcast arrives or when it is
     * cancelled, and the atomic remove lets only one of the two win.
     */
    private final Map<Integer, AlarmTask> tasks = new ConcurrentHashMap<Integer, AlarmTask>();
    /**
     * incrementAndGet makes the first id 1; the id is also the PendingIntent request code.
     */
    private final AtomicInteger nextId = new AtomicInteger();

    public static synchronized AlarmScheduledExecutorService getSelf() {
        if (self == null) {
            self = new AlarmScheduledExecutorService(VonageApplication.getContext());
        }
        return self;
    }

    private AlarmScheduledExecutorService(Context context) {
        // One core thread runs every task in turn.
        super(1);
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A missing id (default -1) or a task already cancelled ends here without taking
                // the wake lock.
                final AlarmTask task = tasks.remove(intent.getIntExtra(EXTRA_ID, -1));
                if (task == null) {
                    return;
                }
                // Taken before the hand-off so the device cannot sleep between this broadcast and
                // the task's run; the finally releases it once for each acquire.
                wakeLock.acquire();
                runNow(new Runnable() {
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            wakeLock.release();
                        }
                    }
                });
            }
        }, new IntentFilter(ACTION));
    }

    /** Runs on the executor's thread now (execute() would come back to schedule() and set an alarm). */
    private void runNow(Runnable command) {
        // A zero delay queues the command in the pool's own delay queue, bypassing the alarm path.
        super.schedule(command, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        int id = nextId.incrementAndGet();
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ID, id);
        // A distinct request code per id keeps one PendingIntent per task; equal codes with equal
        // intents would share one, and cancelling one alarm would cancel the other.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, intent, 0);
        // Example: a 5 s delay at elapsedRealtime 100000 gives triggerAt 105000.
        AlarmTask task = new AlarmTask(command, id, alarm, SystemClock.elapsedRealtime() + unit.toMillis(delay));
        // Stored before the alarm is set, so the receiver can find it as soon as the alarm fires.
        tasks.put(id, task);
        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device at triggerAt.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, task.triggerAt, alarm);
        Log.d(TAG, "alarm " + id + " in " + unit.toMillis(delay) + " ms");
        return task;
    }

    private class AlarmTask extends FutureTask<Object> implements ScheduledFuture<Object> {
        private final int id;
        private final PendingIntent alarm;
        private final long triggerAt;

        AlarmTask(Runnable command, int id, PendingIntent alarm, long triggerAt) {
            // With a null result, get() returns null once the runnable has finished.
            super(command, null);
            this.id = id;
            this.alarm = alarm;
            this.triggerAt = triggerAt;
        }

        public long getDelay(TimeUnit unit) {
            // Negative once the trigger time has passed.
            return unit.convert(triggerAt - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
        }

        public int compareTo(Delayed other) {
            // Example: delays of 300 and 1000 ms give d = -700, so this task sorts first; taking
            // the sign avoids casting the long difference to int.
            long d = getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS);
            return d < 0 ? -1 : (d > 0 ? 1 : 0);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Only the caller that removes the entry cancels the alarm; if the broadcast took it
            // first, the task is already queued and super.cancel alone decides the outcome.
            if (tasks.remove(id) != null) {
                alarmManager.cancel(alarm);
            }
            return super.cancel(mayInterruptIfRunning);
        }
    }
}
