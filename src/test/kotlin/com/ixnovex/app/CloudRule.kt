package com.ixnovex.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixnovex.app.data.CloudApi
import com.ixnovex.app.data.DisplayMode
import com.ixnovex.app.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.CloudStub

/**
 * Starts the stand-in server and points CloudApi's base address at it, gives WorkManager a test
 * instance, and empties the store, whose DataStore outlives one test under Robolectric.
 */
class CloudRule : ExternalResource() {
    lateinit var stub: CloudStub
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store get() = SessionStore(app)

    override fun before() {
        stub = CloudStub()
        System.setProperty(CloudApi.BASE_PROPERTY, stub.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        runBlocking {
            store.clearAuth()
            store.saveLocal(emptyList(), emptyList(), 0L)
            store.setDisplayMode(DisplayMode.APP)
        }
    }

    override fun after() {
        stub.close()
        // DataStore runs an edit's transform in its caller's context, often the main thread here: let
        // the app's pending work run out before Robolectric drops the main looper's tasks, or an
        // unfinished edit keeps the store locked for the next test.
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        while (quiet < 20) {
            if (looper.isIdle) quiet++ else quiet = 0
            looper.idle()
            Thread.sleep(10)
        }
        val barrier = CoroutineScope(Dispatchers.IO).async { store.setDisplayMode(DisplayMode.APP) }
        waitFor { barrier.isCompleted }
    }

    /** Runs the main looper until [done] holds: the network answers on other threads. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun newViewModel() = AppViewModel(app, CloudApi(), store)
}
