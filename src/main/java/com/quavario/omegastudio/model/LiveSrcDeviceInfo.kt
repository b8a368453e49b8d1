package com.quavario.omegastudio.model

/*
    上推设备信息
 */
data class LiveSrcDeviceInfo (
    val cameraList : MutableList<String> = arrayListOf(),
    var cameraVolume : Int = 100,
    var cameraConnectUrl : String = "",
    var cameraConnectStatus : Int = 0,   // 0未选择 1连接失败 2连接成功
    var cameraAlpha : Int = 100,
    var cameraGreenSimilarity: Int = 0, //0-100抠绿程度
    var currentCameraWidth: Int = 540,
    var currentCameraHeight: Int = 960,
    var currentCameraX: Int = 0,
    var currentCameraY: Int = 0,

    val microphoneList : MutableList<String> = arrayListOf(),
    var microphoneVolume : Int = 100,

    val speakerList : MutableList<String> = arrayListOf(),
    var speakerVolume : Int = 100,

    var soundMixMode : String = "11", //00 不混音 01 麦克风 10 扬声器 11 都混音

    var currentVersion : Long = 0,    //当前版本号
)
