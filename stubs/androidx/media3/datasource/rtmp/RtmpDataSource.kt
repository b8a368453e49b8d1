// Stand-in for media3's RTMP data source (media3-datasource-rtmp), which is not served here: it
// connects to nothing and fails to open, so the player reports an error for an rtmp:// address.
package androidx.media3.datasource.rtmp

import android.net.Uri
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

class RtmpDataSource : BaseDataSource(true) {

    class Factory : DataSource.Factory {
        override fun createDataSource(): DataSource = RtmpDataSource()
    }

    override fun open(dataSpec: DataSpec): Long = throw IOException("RTMP is not available: ${dataSpec.uri}")

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = throw IOException("RTMP source is not open")

    override fun getUri(): Uri? = null

    override fun close() {}
}
