/*
 * Holds a playback position and total length in milliseconds and turns them into a fraction or
 * clock-style text.
 */
package app.player

data class PlaybackProgress(
    var currentPosition:Long=0L,
    var totalDuration:Long=0L
){
    fun progress(): Float {
        // Gives zero when either value is zero or negative, so an unknown length never divides by
        // zero. There is no upper clamp, so a position past the total gives more than 1.
        return if (totalDuration > 0 && currentPosition > 0) {
            currentPosition.toFloat() / totalDuration
        } else {
            0f
        }
    }

    // 时间格式化工具函数，将毫秒转换为MM:ss格式（超过一小时为H:MM:ss）
    private fun formatTime(timestamp: Long): String {
        // Example: 3725000 ms is 3725 s, giving 1 hour, 2 minutes and 5 seconds, shown as 1:02:05.
        val totalSeconds = timestamp / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        return if (hours > 0) {
            // 使用%02d确保个位数分钟和秒也是两位显示
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            // 使用%02d确保个位数分钟和秒也是两位显示
            String.format("%02d:%02d", minutes, seconds)
        }
    }


    fun formatCurrentPosition(): String {
        if(currentPosition < 0){
            return "00:00"
        }
        return formatTime(currentPosition)
    }

    fun formatTotalDuration(): String {
        if(totalDuration < 0){
            return "00:00"
        }
        return formatTime(totalDuration)
    }

    override fun toString(): String {
        return "VPlayProcess(currentPosition=$currentPosition, totalDuration=$totalDuration)"
    }
}
