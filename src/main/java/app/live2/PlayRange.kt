/*
 * Draws random whole numbers for a layer's audio interval and image duration and interval from
 * "min-max" strings, using 20 when a string won't parse.
 */
package app.live2

fun LiveLayerMeta.randomAudioPlayInterval(): Int = randomInRange(srcMediaAudioPlayInterval, 20)

fun LiveLayerMeta.randomImagePlayDuration(): Int =
    randomInRange(srcMediaImagePlayDuration, 20)

fun LiveLayerMeta.randomImagePlayInterval(): Int =
    randomInRange(srcMediaImagePlayInterval, 20)

fun randomInRange(range: String, default: Int): Int {
    val parts = range.split("-")
    if (parts.size != 2) return default
    val start = parts[0].toIntOrNull() ?: return default
    val end = parts[1].toIntOrNull() ?: return default
    if (start > end) return default
    // Both ends are inclusive, so "10-30" gives 10 to 30, while "-5-10" splits into three parts
    // and returns the default.
    return (start..end).random()
}
