package app.audio.util

import java.io.File

object FileCounter {
    /** The number of files directly in dir (the tracks of an audio folder). */
    fun countFiles(dir: File): Int = dir.listFiles()?.count { it.isFile } ?: 0
}
