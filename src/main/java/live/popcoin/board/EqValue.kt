/*
 * Holds ten equalizer band gains and turns them into a 10-byte payload for SoundCard.setEqValue.
 * Each gain is clamped to [0, 1] and scaled to a whole step from 0 to 32 using SoundCard.RANGE_32.
 */
package live.popcoin.board

class EqValue(
    var f31Hz: Float = 0f,
    var f62Hz: Float = 0f,
    var f125Hz: Float = 0f,
    var f250Hz: Float = 0f,
    var f500Hz: Float = 0f,
    var f1KHz: Float = 0f,
    var f2KHz: Float = 0f,
    var f4KHz: Float = 0f,
    var f8KHz: Float = 0f,
    var f16KHz: Float = 0f
) {
    private fun getValue(value: Float): Byte {
        return toVolumeData(value).toByte()
    }

    // Clamps the band gain to [0, 1] and scales it to 0..32
    private fun toVolumeData(volume: Float): Int {
        return Math.round(volume.coerceIn(0f, 1f) * SoundCard.RANGE_32)
    }

    /**
     * Bytes run from the lowest to the highest band, and the count is always ten, as the ByteArray
     * overload of setEqValue requires. For example, 0.5 rounds to 16, 1.3 clamps to 32, and -0.2
     * clamps to 0.
     */
    fun getByteArray(): ByteArray {
        return byteArrayOf(
            getValue(f31Hz),
            getValue(f62Hz),
            getValue(f125Hz),
            getValue(f250Hz),
            getValue(f500Hz),
            getValue(f1KHz),
            getValue(f2KHz),
            getValue(f4KHz),
            getValue(f8KHz),
            getValue(f16KHz),
        )
    }
}
