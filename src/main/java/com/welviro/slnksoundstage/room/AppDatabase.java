/*
 * Keeps one Room database for the rule table per process, built on the first getInstance call and
 * shared afterwards, and gives access to its rule DAO.
 */
package com.welviro.slnksoundstage.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.rules.RuleDao;

import java.lang.invoke.MethodHandles;

/**
 * The Room database that contains the rule table
 */
public abstract class AppDatabase extends RoomDatabase {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Volatile so that a thread skipping the lock still sees a fully built database.
     */
    private static volatile AppDatabase INSTANCE;

    public static AppDatabase getInstance(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // Queries may run on the main thread. A schema version change with no
                    // migration drops and rebuilds the tables, losing saved rules.
                    INSTANCE = Room.databaseBuilder(context, AppDatabase.class, "MivoRo-DB")
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract RuleDao getRuleDao();

}
