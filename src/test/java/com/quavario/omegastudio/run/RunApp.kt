package com.quavario.omegastudio.run

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/** Starts the app under Robolectric outside surefire: mvn -q test-compile exec:exec@run-app */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(AppHost::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
