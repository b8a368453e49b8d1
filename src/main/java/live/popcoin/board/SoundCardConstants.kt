/*
 * Lists the command bytes that SoundCard sends, with each group sharing a high nibble: 0x8x for
 * volumes, 0x90 and 0x91 for the two EQ targets, 0xAx for effect levels, 0xBx for on/off switches,
 * and 0xCx for channel selection. Codes of 0x80 and above become negative Kotlin bytes after
 * toByte, but the bit pattern sent stays the same. The CHANNEL_MIC_* and CHANNEL_ACCOMPANY_*
 * values are payloads, not commands.
 */
package live.popcoin.board

object SoundCardConstants {
    const val STATUS_CHECK = 0xFF

    // Volume
    const val VOLUME_OUT_IEM = 0x82
    const val VOLUME_OUT_BUILD_IN_SPEAKER = 0x83
    const val VOLUME_IN_BUILD_IN_MIC = 0x88
    const val VOLUME_IN_WIRELESS_MIC = 0x89
    const val VOLUME_IN_ISK = 0x8A
    const val VOLUME_IN_ACCOMPANY_LINE_IN = 0x8B
    const val VOLUME_IN_ACCOMPANY_HDMI_ARC_BLUETOOTH_IN = 0x8C
    const val VOLUME_IN_ACCOMPANY_USB_UAC = 0x8D

    // EQ
    const val EQ_VALUE_MIC = 0x90
    const val EQ_VALUE_ACCOMPANY = 0x91

    // Function Switch
    const val FUNCTION_SWITCH_VOICE_REMOVAL = 0xB0
    const val FUNCTION_SWITCH_EVASION = 0xB1
    const val FUNCTION_SWITCH_IEM = 0xB2
    const val FUNCTION_SWITCH_BUILD_IN_SPEAKER = 0xB3
    const val FUNCTION_SWITCH_BLUETOOTH_DEVICE = 0xB4
    const val FUNCTION_SWITCH_48V_MIC = 0xB5

    // Sound Effect Volume
    const val SOUND_EFFECT_VOLUME_REVERBERATION = 0xA0
    const val SOUND_EFFECT_VOLUME_CHANGE_VOICE = 0xA1
    const val SOUND_EFFECT_VOLUME_NOISE_REDUCTION = 0xA2

    // Channel Type
    const val CHANNEL_TYPE_MIC = 0xC0
    /**
     * These three are payload values that follow the CHANNEL_TYPE_MIC command in switchMicChannel.
     */
    const val CHANNEL_MIC_BUILD_IN = 0x00
    const val CHANNEL_MIC_WIRELESS = 0x01
    const val CHANNEL_MIC_ISK = 0x02
    const val CHANNEL_TYPE_ACCOMPANY = 0xC1
    /**
     * These three are payload values that follow CHANNEL_TYPE_ACCOMPANY in switchAccompanyChannel,
     * and they reuse the numbers 0 to 2 of the mic channels.
     */
    const val CHANNEL_ACCOMPANY_HDMI_ARC_IN = 0x00
    const val CHANNEL_ACCOMPANY_BLUETOOTH_IN = 0x01
    const val CHANNEL_ACCOMPANY_LINE_IN = 0x02
}
