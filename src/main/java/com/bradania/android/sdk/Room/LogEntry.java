package com.bradania.android.sdk.Room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored record of the SDK: a sample or a measurement, as JSON text.
 */
@Entity
public class LogEntry {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long timestamp;
    public String name;
    public String data;
}
