package com.quavario.omegastudio

import android.app.Application
import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import app.audio.service.ConfigRepository
import app.device.SystemManager
import app.live.LiveMediaLayerBox
import com.quavario.omegastudio.service.LiveService

class MainApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /** The app's own settings; versionNumber is the manifest's versionCode. */
    class AppSettings(val versionNumber: Long)

    /** This device as CloudManager describes it, from SystemManager. */
    class ClientInfo(devices: SystemManager) {
        val deviceName = devices.getBrand()
        val deviceId = devices.getAndroidId() ?: ""
        val appVersion = devices.getVersionName()
        val osName = "Android"
        val osVersion = devices.getOsVersion()
        val deviceModel = devices.getModel()
        val hostName = devices.getIpv4Addresses().joinToString(",")
    }

    companion object {
        lateinit var instance: MainApp
            private set

        fun getAppContext(): Context = instance.applicationContext

        fun configRepository(): ConfigRepository = ConfigRepository.getInstance(instance)

        /** The cameras, microphones and speakers that SystemManager lists. */
        fun deviceConfig(): SystemManager = SystemManager.getInstance(getAppContext())

        /** Where composed frames go out: SystemManager's virtual camera output. */
        val device: SystemManager
            get() = SystemManager.getInstance(getAppContext())

        /** What the cloud service is told about this device. */
        val clientInfo: ClientInfo by lazy { ClientInfo(deviceConfig()) }

        /** The running LiveService. */
        fun liveService(): LiveService = LiveService.running!!

        fun getSettings(): AppSettings = AppSettings(PackageInfoCompat.getLongVersionCode(
            instance.packageManager.getPackageInfo(instance.packageName, 0)))

        /** The video layer's progress and seeking: LiveMediaLayerBox's getPlayerHandle()/seekTo(). */
        val player: LiveMediaLayerBox
            get() = LiveMediaLayerBox.obtain(getAppContext())
    }
}
