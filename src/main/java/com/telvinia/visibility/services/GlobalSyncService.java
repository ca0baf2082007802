/*
 * Runs a single background thread per service instance that calls runDueTasks in a loop and sleeps
 * a minute between rounds. runDueTasks decides each task's turn from the last sync time that
 * CampaignDatabase holds under the task's name, and it stores the value execute returns. The
 * database is therefore the only state shared between rounds and across restarts. onStartCommand
 * starts the thread at most once, and onDestroy interrupts it, which ends the loop at its next
 * check or sleep.
 */
package com.telvinia.visibility.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import unnamed.CampaignDatabase;
import unnamed.CampaignSync;

/**
 * Started by the main view. Its worker thread checks the sync tasks every minute and runs each
 * one whose interval has passed since its last sync time; the worker stops with the service.
 */
public class GlobalSyncService extends Service {

    /**
     * A periodic task. Times are seconds since the epoch; a non-null result of execute is saved
     * as the task's new last sync time.
     */
    public interface SyncTask {
        /**
         * Returning null leaves the stored time unchanged, so the task is due again in the next
         * round.
         */
        Long execute(long currentTimeStampSecs, long lastSyncTimeStampSecs, CampaignDatabase database);

        String getName();

        /**
         * Minimum gap in seconds between runs, compared against now minus the stored last time.
         */
        long getInterval();
    }

    private static final String TAG = "[GlobalSyncService]";
    /**
     * 60 000 ms; each round starts this long after the previous round ends, so slow tasks stretch
     * the period.
     */
    private static final long CHECK_INTERVAL_MS = 60 * 1000;

    /**
     * Touched only by onStartCommand and onDestroy; null means no worker is running.
     */
    private Thread worker = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands find the worker already set and do not start a second thread.
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The database and task instances are created on the worker thread and live as
                    // long as it does.
                    CampaignDatabase database = CampaignDatabase.getInstance(GlobalSyncService.this, false);
                    SyncTask[] tasks = {new CampaignSync(GlobalSyncService.this, database), new UpgradeVersion(GlobalSyncService.this)};
                    while (!Thread.currentThread().isInterrupted()) {
                        runDueTasks(database, tasks);
                        try {
                            Thread.sleep(CHECK_INTERVAL_MS);
                        } catch (InterruptedException e) {
                            // An interrupt from onDestroy lands here during the sleep, or at once
                            // if it arrived while tasks ran, and ends the thread.
                            return;
                        }
                    }
                }
            }, "GlobalSync");
            worker.start();
        }
        // START_STICKY asks Android to recreate the service after it is killed, which starts a
        // fresh worker.
        return START_STICKY;
    }

    public static void runDueTasks(CampaignDatabase database, SyncTask[] tasks) {
        for (SyncTask task : tasks) {
            // Taken per task, so time spent in an earlier task shifts the next task's now.
            long now = System.currentTimeMillis() / 1000;
            long last = database.getLastSyncTime(task.getName());
            // E.g. with last 1000 and interval 3600, the task is due once now reaches 4600.
            if (now - last >= task.getInterval()) {
                Log.d(TAG, "Running " + task.getName());
                Long result = task.execute(now, last, database);
                if (result != null) {
                    // Saves the returned time, not now, so a task chooses which moment counts as
                    // its last sync.
                    database.saveLastSyncTime(task.getName(), result);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (worker != null) {
            // Cleared so that a later start command creates a new worker.
            worker.interrupt();
            worker = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start commands.
        return null;
    }
}
