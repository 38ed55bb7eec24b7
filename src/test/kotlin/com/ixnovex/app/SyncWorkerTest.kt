/*
 * The test checks that periodic background sync cancels itself instead of syncing when the stored
 * licence status says no. It registers an account on the test cloud, saves its token and whatever
 * licence status the server reports, and schedules sync. It then uses WorkManager's test driver to
 * run the periodic work once and waits for that work to end as CANCELLED. Finally it confirms the
 * server logged no sync.
 */
package com.ixnovex.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixnovex.app.data.CloudApi
import com.ixnovex.app.sync.SyncScheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule
    val cloud = CloudRule()

    @Test
    fun backgroundSyncStopsItselfWhileTheLicenceIsRefused() {
        val api = CloudApi()
        val token = runBlocking { api.register("amy", "secret1").token!! }
        runBlocking {
            cloud.store.saveAuth(token, "amy", null)
            cloud.store.setLicenseStatus(api.licenseStatus(token, cloud.store.ensureInstallId()).status!!)
        }
        SyncScheduler.schedule(cloud.app)
        val work = WorkManager.getInstance(cloud.app)
        fun info() = work.getWorkInfosForUniqueWork("da_periodic_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info().state)

        val driver = WorkManagerTestInitHelper.getTestDriver(cloud.app)!!
        // Periodic work runs under the test driver only after both its constraints and its period
        // delay are marked as met.
        driver.setAllConstraintsMet(info().id)
        driver.setPeriodDelayMet(info().id)
        cloud.waitFor { info().state == WorkInfo.State.CANCELLED }
        // Every server pull and push adds a log entry, so an empty log shows the worker stopped
        // before making any sync call.
        assertEquals(0, runBlocking { api.syncLogs(token).logs.size })
    }
}
