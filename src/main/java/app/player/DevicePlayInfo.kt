package app.player

/** The camera that CameraPlayer has open; an empty id means none. */
data class DevicePlayInfo(
    var cameraId: String = "",
)
