package com.quavario.omegastudio

import android.app.Application
import app.audio.service.ConfigRepository

class MainApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: MainApp
            private set

        fun configRepository(): ConfigRepository = ConfigRepository.getInstance(instance)
    }
}
