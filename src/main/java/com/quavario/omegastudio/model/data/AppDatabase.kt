/*
 * Room database over the configs table, handed out as one lazily built instance shared across the
 * process, whose configDao reads and writes Config rows.
 */
package com.quavario.omegastudio.model.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Config::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun configDao(): ConfigDao

    companion object {
        // 单例实例，避免频繁创建
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // 获取单例
        fun getInstance(context: Context): AppDatabase {
            // The first read needs no lock, and the second check inside the lock stops two threads
            // that both saw null from building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "app.db" // 数据库文件名（自动创建在 /data/data/包名/databases/app.db）
                    ).build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
