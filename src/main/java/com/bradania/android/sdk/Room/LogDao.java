/*
 * Room access to LogEntry: a batch insert and a lookup of the newest matching entry, where equal
 * timestamps go to the higher, later-inserted id; the caller supplies any LIKE wildcards in the
 * pattern.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface LogDao {
    @Insert
    void insert(LogEntry... entries);

    /**
     * The newest entry of that name whose data matches the LIKE pattern, or null.
     */
    @Query("SELECT * FROM LogEntry WHERE name = :name AND data LIKE :pattern ORDER BY timestamp DESC, id DESC LIMIT 1")
    LogEntry findLatest(String name, String pattern);
}
