package com.quavario.omegastudio.run

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.device.CloudManager
import app.device.UpdateChecker
import cloud.LicenceServer
import com.quavario.omegastudio.MainActivity
import com.quavario.omegastudio.service.LiveService
import hub.UpdateHub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Not a test (surefire's name patterns skip it): the Robolectric "device" that RunApp starts.
 * Starts the update hub and licence stand-ins on this machine with the app's settings pointed at
 * them, launches
 * MainActivity, does the system's part until the app asks nothing more, then writes the window
 * as a PNG and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class AppHost {
    @Test
    fun run() {
        val out = File(System.getProperty("app.screenshot", "target/screen.png"))
        val hub = UpdateHub(File(out.absoluteFile.parentFile, "hub-packages").apply { mkdirs() }).start()
        System.setProperty(UpdateChecker.HUB_URL_SETTING, hub.url)
        val licences = LicenceServer().apply { start() }
        System.setProperty(CloudManager.SERVER_URL_SETTING, licences.url)
        val system = SystemHost()
        val activity = system.launch()
        system.answerAll()
        system.settle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        out.absoluteFile.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${root.width}x${root.height} -> ${out.absolutePath}")
        screenTexts(activity).filter { it.isNotBlank() }.forEach { println(it) }
        hub.stop()
        licences.stop()
    }
}

/**
 * The system's part around MainActivity, no more: LiveService is created for the start and the
 * bind that MainActivity asks for, a requested permission group is granted and the activity
 * resumed as the system dialog would, the overlay is allowed when its settings are opened.
 */
class SystemHost {
    private val app = RuntimeEnvironment.getApplication()
    private val serviceIntent = Intent(app, LiveService::class.java)
    lateinit var service: ServiceController<LiveService>
    lateinit var controller: ActivityController<MainActivity>
    private var answered: PermissionsRequest? = null

    /** Starts MainActivity; resumed unless [resume] is false (shown before its first resume). */
    fun launch(resume: Boolean = true): MainActivity {
        service = Robolectric.buildService(LiveService::class.java, serviceIntent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, ComponentName(app, LiveService::class.java), service.get().onBind(serviceIntent))
        controller = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null)
        if (resume) controller.resume()
        controller.visible()
        idle()
        return controller.get()
    }

    fun resume() {
        controller.resume()
        idle()
    }

    /** Lets the app's background work (session store, network) finish, for 1 s or until [until], at most 5 s. */
    fun settle(until: () -> Boolean = { true }) {
        for (i in 1..50) {
            Thread.sleep(100)
            idle()
            if (i >= 10 && until()) return
        }
    }

    /** Runs what is due on the main thread, a few frames included. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        while (shadowOf(app).peekNextStartedService() != null) {
            if (shadowOf(app).nextStartedService.component?.className == LiveService::class.java.name) {
                service.startCommand(0, 1)
            }
        }
    }

    /** The permission group the app asks for now and has not been answered, or null. */
    fun pendingRequest(): PermissionsRequest? =
        shadowOf(controller.get()).lastRequestedPermission?.takeIf { it !== answered }

    fun grantAndResume() {
        val request = pendingRequest() ?: return
        answered = request
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        controller.pause().resume()
        idle()
    }

    /** The overlay settings screen the app opened, or null. */
    fun openedOverlaySettings(): Intent? {
        val opened = shadowOf(app).peekNextStartedActivity()
        return opened?.takeIf { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
    }

    fun allowOverlayAndReturn() {
        shadowOf(app).nextStartedActivity
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().stop().restart().resume()
        idle()
    }

    /** Answers every request until the app asks nothing more. */
    fun answerAll() {
        while (true) {
            when {
                pendingRequest() != null -> grantAndResume()
                openedOverlaySettings() != null -> allowOverlayAndReturn()
                else -> return
            }
        }
    }
}

/** Texts on screen (and content descriptions), top to bottom as composed. */
fun screenTexts(activity: Activity): List<String> {
    val texts = mutableListOf<String>()
    fun collect(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts.addAll(it) }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts.add(it.text) }
        node.children.forEach { collect(it) }
    }
    fun walk(view: View) {
        if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}
