/*
 * Reads and writes named Config records through the ConfigDao that AppDatabase supplies, and
 * getInstance hands out one shared repository. Saving works as an upsert keyed on the name, and
 * each write stamps updateTime as "yyyy-MM-dd HH:mm:ss".
 */
package app.audio.service

import android.content.Context
import cn.hutool.core.date.DateUtil
import com.quavario.omegastudio.model.data.AppDatabase
import com.quavario.omegastudio.model.data.Config
import com.quavario.omegastudio.model.data.ConfigDao

class ConfigRepository(context: Context) {

    private val configDao: ConfigDao = AppDatabase.getInstance(context).configDao()

    /**
     * A missing name yields a fresh Config() rather than null, so callers always get an object
     * whose fields hold Config's defaults.
     */
    suspend fun getConfigByName(name: String): Config {
        val config =  configDao.getByName(name)
        if (config != null) {
            return config;
        }
        return Config()
    }

    suspend fun saveConfig(config: Config)  {
        val p = configDao.getByName(config.name)
        // A row found by name with id > 0 gets the new data and timestamp in place. Otherwise a
        // new row is inserted, so any id carried by the passed config is never used.
        if (p != null && p.id > 0) {
            p.data = config.data
            p.updateTime = DateUtil.now().format("yyyy-MM-dd HH:mm:ss")
            configDao.update(p)
        } else {
            configDao.insert(Config(
                name = config.name,
                data = config.data,
                updateTime = DateUtil.now().format("yyyy-MM-dd HH:mm:ss")
            ))
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: ConfigRepository? = null

        fun getInstance(context: Context): ConfigRepository {
            // The volatile read is the fast path, and the recheck inside synchronized keeps two
            // threads from both constructing. Only the context from the first call is used, and
            // later contexts are ignored.
            return INSTANCE ?: synchronized(this) {
                var instance = INSTANCE
                if (instance == null) {
                    instance = ConfigRepository(context)
                    INSTANCE = instance
                }
                instance
            }
        }
    }
}
