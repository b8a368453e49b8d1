/*
 * Keeps only the newest camera request: startPlayback releases the previous camera, stores the new
 * playInfo and opens the camera asynchronously. onOpened starts the preview only if that same
 * playInfo object is still current, and startPreview then builds the session and the repeating
 * request. releaseCamera swaps in a fresh playInfo, so an open that arrives late is closed at
 * once. All camera and session callbacks run on the main looper.
 */
package app.player

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import app.audio.util.LoggerAware

/**
 * Shows a local camera (camera2) on a Surface with a repeating preview request. The status
 * callback gets the players' codes: 10 once frames flow, 40 on an error, 100 when the camera closes.
 */
class CameraPlayer(private val context: Context) : LoggerAware {
    /**
     * Written by startPlayback and releaseCamera and read in onOpened on the main thread; its
     * object identity marks which request is current.
     */
    @Volatile
    var playInfo = DevicePlayInfo()
        private set
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Does nothing until setCallback is called, so statuses reported before that are only logged.
     */
    private var callback: (DevicePlayInfo, Int) -> Unit = { _, _ -> }
    private val handler = Handler(Looper.getMainLooper())

    fun setCallback(callback: (DevicePlayInfo, Int) -> Unit) {
        this.callback = callback
    }

    private fun report(info: DevicePlayInfo, status: Int) {
        logger.info("CameraPlayer status=[{}] playInfo=[{}]", status, info)
        callback.invoke(info, status)
    }

    @SuppressLint("MissingPermission")
    fun startPlayback(playInfo: DevicePlayInfo, surface: Surface) {
        // Closes any earlier camera and replaces playInfo, so a pending onOpened from that earlier
        // request sees a mismatch.
        releaseCamera()
        this.playInfo = playInfo
        try {
            val manager = context.getSystemService(CameraManager::class.java)!!
            // A missing permission, an unknown id or a null service throws here, and the catch
            // reports it as 40.
            manager.openCamera(playInfo.cameraId, object : CameraDevice.StateCallback() {
                // Identity rather than equality is compared below, so an earlier request for the
                // same cameraId still counts as stale.
                override fun onOpened(camera: CameraDevice) {
                    // A release or another camera came first: this one is no longer wanted.
                    if (this@CameraPlayer.playInfo !== playInfo) {
                        camera.close()
                        return
                    }
                    cameraDevice = camera
                    startPreview(camera, playInfo, surface)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    logger.error("CameraPlayer camera error=[{}]", error)
                    // Reports 40 before closing; the close then triggers onClosed, so an error
                    // gives 40 followed by 100.
                    report(playInfo, 40)
                    camera.close()
                }

                override fun onClosed(camera: CameraDevice) {
                    report(playInfo, 100)
                }
            }, handler)
        } catch (e: Exception) {
            logger.error(e.message, e)
            report(playInfo, 40)
        }
    }

    @Suppress("DEPRECATION")
    private fun startPreview(camera: CameraDevice, playInfo: DevicePlayInfo, surface: Surface) {
        try {
            camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // Stored before the request is built, so releaseCamera can still close the
                    // session if building the request fails.
                    captureSession = session
                    try {
                        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(surface) }.build()
                        session.setRepeatingRequest(request, null, handler)
                        report(playInfo, 10)
                    } catch (e: Exception) {
                        logger.error(e.message, e)
                        report(playInfo, 40)
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    report(playInfo, 40)
                }
            }, handler)
        } catch (e: Exception) {
            logger.error(e.message, e)
            report(playInfo, 40)
        }
    }

    fun releaseCamera() {
        // Replaced first, so an open that is still in flight is closed as soon as it arrives.
        playInfo = DevicePlayInfo()
        try {
            captureSession?.close()
            cameraDevice?.close()
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
        captureSession = null
        cameraDevice = null
    }
}
