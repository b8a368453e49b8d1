// Stand-in for the board SDK's audio control (com.tripod.bls3588.audio.Vaudio), which ships only
// with the board: it drives no hardware and records each call it is sent, so the app's code runs
// on any machine and a test can read what reached the board.
package com.tripod.bls3588.audio

import android.content.Context

class Vaudio private constructor() {

    /** One call as SystemManager made it: the method's name and its argument, if it has one. */
    data class Call(val name: String, val value: Any? = null)

    fun selectLineIn() = record("selectLineIn")

    fun selectHdmiIn() = record("selectHdmiIn")

    fun selectHeadsetMic() = record("selectHeadsetMic")

    fun setHwAudioRecordVolume(volume: Float) = record("setHwAudioRecordVolume", volume)

    fun setHwAudioPlayerVolume(volume: Float) = record("setHwAudioPlayerVolume", volume)

    fun setHelperMode(mode: Int) = record("setHelperMode", mode)

    private fun record(name: String, value: Any? = null) {
        synchronized(sent) { sent.add(Call(name, value)) }
    }

    companion object {
        /** Every call made, oldest first. */
        val sent = mutableListOf<Call>()
        private val instance = Vaudio()

        fun getInstance(context: Context): Vaudio = instance
    }
}
