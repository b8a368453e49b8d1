package com.quavario.omegastudio.model

/*
    上推滤镜信息
 */
data class LiveSrcFilterInfo(
    val interfereList: MutableList<String> = mutableListOf("wave"),
    var interfereAmplitude: Int = 50,
    val effectList : MutableList<String> = mutableListOf("magnifier"),
    var effectAmplitude: Int = 50,
    var currentVersion: Long = 0,    //当前版本号
)
