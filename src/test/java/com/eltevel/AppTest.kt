/*
 * Base class for the app's Robolectric tests. Before each test it starts a WallpaperServer on the
 * ports a subclass lists and gives the device an id. After each test it stops that server and
 * Koin, because Koin refuses a second startKoin while one is running and every test starts the
 * application again. Asynchronous work is awaited through idleUntil.
 */
package com.eltevel

import android.os.Looper
import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wallpaperserver.WallpaperServer

/**
 * Runs each test against the wallpaper server stand-in on the ports the app's strings name.
 */
abstract class AppTest {
    /**
     * Subclasses narrow this list to make a server unreachable; an empty array starts no server
     * and leaves server null.
     */
    open val serverPorts = intArrayOf(8089, 8090)
    protected var server: WallpaperServer? = null

    @Before
    fun startServer() {
        if (serverPorts.isNotEmpty()) server = WallpaperServer.start(File("stubs/server"), *serverPorts)
        // Every device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "test-device")
    }

    fun stopServer() = server?.stop()

    @After
    fun tearDown() {
        stopServer()
        stopKoin()
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds (network and IO answer
     * on other threads).
     */
    fun idleUntil(condition: () -> Boolean) {
        // Each round moves the looper clock 10 ms and then sleeps 10 ms of real time, so worker
        // threads can deliver their results; after 1000 rounds the test fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting")
    }
}
