/*
 * Room database holding LogEntry rows, reached through logDao, with one instance kept per
 * application object by getInstance.
 */
package com.bradania.android.sdk.Room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The SDK's database. Queries must run off the main thread.
 */
@Database(entities = {LogEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;
    private static Context instanceContext;

    public abstract LogDao logDao();

    /**
     * One database per application object.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity, so a caller with a different application object gets a new
        // database built over the same file name; the old instance is not closed here.
        if (instance == null || instanceContext != appContext) {
            instance = Room.databaseBuilder(appContext, AppDatabase.class, "bradania_sdk.db").build();
            instanceContext = appContext;
        }
        return instance;
    }
}
