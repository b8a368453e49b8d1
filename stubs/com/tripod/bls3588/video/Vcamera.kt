// Stand-in for the board SDK's virtual camera (com.tripod.bls3588.video.Vcamera), which ships
// only with the board: it shows no camera and records each frame it is sent (without its pixels),
// so the app's code runs on any machine and a test can read what reached the board.
package com.tripod.bls3588.video

object Vcamera {

    /** One send as SystemManager made it. */
    data class Frame(val offset: Int, val size: Int, val info: List<Int>)

    /** How often init() was called. */
    @Volatile var initCount = 0
        private set

    /** Every frame sent, oldest first. */
    val sent = mutableListOf<Frame>()

    fun init() {
        initCount++
    }

    fun send(data: ByteArray, offset: Int, size: Int, info: IntArray) {
        synchronized(sent) { sent.add(Frame(offset, size, info.toList())) }
    }
}
