package com.quavario.omegastudio.model.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 means unsaved, so insert assigns the next key.
 */
@Entity(tableName = "configs")
data class Config(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var name: String = "",
    var data: String = "",
    var updateTime: String = ""
)
