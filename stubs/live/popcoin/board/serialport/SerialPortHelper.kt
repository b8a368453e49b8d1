// Stand-in for the sound board's serial port library (live.popcoin.board.serialport), which is
// not served anywhere: it opens no port and records each message it is sent, so the app's code
// runs on any machine and a test can read what reached the board.
package live.popcoin.board.serialport

class SerialPortHelper(val path: String, val baudRate: Int) {

    /** One message as SoundCard sent it. */
    data class Message(val path: String, val cmd: Byte, val payload: ByteArray, val flag: Int)

    fun sendMsg(cmd: Byte, payload: ByteArray, flag: Int) {
        synchronized(sent) { sent.add(Message(path, cmd, payload.copyOf(), flag)) }
    }

    companion object {
        /** Every message sent through any port, oldest first. */
        val sent = mutableListOf<Message>()
    }
}
