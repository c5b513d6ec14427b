/*
 * Each test gets a new PanelStandIn on a free port. Its base URL goes into the system properties
 * that api() and pay() read on every call and is cleared afterwards, so no address carries over to
 * the next test. waitFor polls because OkHttp answers on its own threads, and their posted
 * callbacks only run when the main looper is idled.
 */
package com.belvetec.ang.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import com.belvetec.ang.stub.PanelStandIn
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs each test against a fresh stand-in of the panel and pay servers, which api() and pay() point at. */
abstract class StandInTest {
    protected val server = PanelStandIn()
    protected lateinit var base: String
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences("v2board", Context.MODE_PRIVATE)

    @Before
    fun startStandIn() {
        base = server.start()
        System.setProperty("ang.api.base", base)
        System.setProperty("ang.pay.base", base)
    }

    @After
    fun stopStandIn() {
        server.stop()
        System.clearProperty("ang.api.base")
        System.clearProperty("ang.pay.base")
    }

    /** Runs the main looper until the network callbacks have brought the condition about (10 s at most). */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        shadowOf(Looper.getMainLooper()).idle()
        while (!condition()) {
            // check throws IllegalStateException naming what was awaited, so a hang becomes a
            // failing test instead of a stuck run.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
