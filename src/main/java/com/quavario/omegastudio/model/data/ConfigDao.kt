/*
 * Suspend Room access to configs that inserts and updates whole rows, gets or deletes by id, finds
 * by name, and lists or clears every row.
 */
package com.quavario.omegastudio.model.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ConfigDao {
    @Insert
    suspend fun insert(config: Config)

    @Update
    suspend fun update(config: Config)

    @Query("SELECT * FROM configs WHERE id = :id")
    suspend fun getById(id: Int): Config?

    @Query("SELECT * FROM configs")
    suspend fun getAll(): List<Config>

    @Query("DELETE FROM configs WHERE id = :id")
    suspend fun deleteById(id: Int)

    @Query("DELETE FROM configs")
    suspend fun deleteAll()

    /**
     * Names are not unique in the schema, so when several rows match, only the first row read is
     * returned.
     */
    @Query("SELECT * FROM configs WHERE name = :name")
    suspend fun getByName(name: String): Config?
}
