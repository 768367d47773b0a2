/*
 * Hands out one shared Room database per process, built lazily under double-checked locking on a
 * volatile field; a subclass supplies the DAO getter.
 */
package de.syronor.pushtv.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import push.MessageDao;

public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract MessageDao getMessageDao();

    public static AppDatabase getInstance(Context c) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null)
                    instance = Room.databaseBuilder(c.getApplicationContext(), AppDatabase.class, "PushTV")
                            .fallbackToDestructiveMigration()
                            .build();
            }
        }
        return instance;
    }
}
