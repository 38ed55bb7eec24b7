/*
 * Starts and stops one named periodic WorkManager job that runs SyncWorker every 15 minutes while
 * the device is online.
 */
package com.ixnovex.app.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    /**
     * Both schedule and cancel use this name, so they act on the same single job.
     */
    private const val UNIQUE = "da_periodic_sync"

    /** 每 15 分钟一次（平台最小间隔），需在线。 */
    fun schedule(context: Context) {
        val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            ).build()
        // With UPDATE, calling schedule again changes the existing job with this name instead of
        // adding a second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE, ExistingPeriodicWorkPolicy.UPDATE, req
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE)
    }
}
