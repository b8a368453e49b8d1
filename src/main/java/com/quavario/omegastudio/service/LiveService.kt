/*
 * A bound foreground service. onCreate publishes the instance in running, goes foreground with an
 * ongoing low-importance notification, then brings up LiveMetaManager, the SystemManager devices
 * and LiveMediaLayerBox. Binding returns a LocalBinder whose service is this instance, and
 * onDestroy clears running.
 */
package com.quavario.omegastudio.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware
import app.device.SystemManager
import app.live.LiveMediaLayerBox
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.R

/** Runs the live work in the background: the live settings, the devices and the live layers. */
class LiveService : Service(), LoggerAware {

    inner class LocalBinder : Binder() {
        val service: LiveService
            get() = this@LiveService
    }

    private val binder = LocalBinder()

    override fun onCreate() {
        super.onCreate()
        running = this
        startInForeground()
        LiveMetaManager.obtainManager()
        SystemManager.getInstance(MainApp.getAppContext()).initDevices()
        LiveMediaLayerBox.obtain(MainApp.getAppContext())
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Once this is cleared, MainApp.liveService(), which uses !!, throws rather than handing
        // out a destroyed service.
        running = null
        super.onDestroy()
    }

    /**
     * Passes the sound settings straight on to SystemManager.setDeviceAudio.
     */
    fun updateSoundDevices(mics: List<String>, speakers: List<String>, micVolume: Int, speakerVolume: Int, mixMode: String) {
        SystemManager.getInstance(MainApp.getAppContext()).setDeviceAudio(mics, speakers, micVolume, speakerVolume, mixMode)
    }

    /** Media playback is a type that needs neither the camera nor the microphone granted. */
    private fun startInForeground() {
        // IMPORTANCE_LOW shows the notification without sound. Creating a channel whose id already
        // exists does not add a second one, so repeating this on each onCreate does no harm.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.live_service_channel), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.live_service_running))
            .setOngoing(true)
            .build()
        // ServiceCompat passes the service type only on platform versions that take one.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    companion object {
        private const val CHANNEL_ID = "live_service"
        private const val NOTIFICATION_ID = 1

        /** The LiveService that is running, if one is (MainApp.liveService()). */
        @Volatile
        var running: LiveService? = null
            private set
    }
}
