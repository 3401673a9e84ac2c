package com.example.camera

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, run only on request (`mvn -B test -Dtest=Launch -Dcalls=getFlavor,getKeyboardType`):
 * starts MainActivity and prints the answers to each call sent on its channel.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Method names come comma-separated from -Dcalls, getFlavor when unset; each call is sent
        // without arguments.
        for (method in System.getProperty("calls", "getFlavor").split(',')) {
            println("$method -> ${activity.flutterEngine!!.dartExecutor.binaryMessenger.call(method)}")
        }
    }
}
