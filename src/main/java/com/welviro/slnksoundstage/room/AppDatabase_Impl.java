/*
 * Implements the rule database on SQLite through Room. The open helper's callback creates, drops
 * and checks the single rule table at schema version 1. When the database opens, it keeps the
 * database, starts invalidation tracking for the rule table and runs any registered callbacks. The
 * class can also clear the table inside a transaction. One RuleDao is created lazily and shared by
 * all callers.
 */
package com.welviro.slnksoundstage.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.rules.RuleDao;
import app.rules.RuleDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile because getRuleDao reads it outside the lock.
     */
    private volatile RuleDao _ruleDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The first hash string passed after this delegate must equal the value written into
        // room_master_table below. RoomOpenHelper compares the stored identity with it when the
        // database opens.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate( 1) {
           @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The columns here must match the expected set in validateMigration. Because
                // timestamp is the primary key, two rules with the same timestamp share one row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `rule` (`timestamp` INTEGER NOT NULL, `key` TEXT, `title` TEXT, `summary` TEXT, `position` INTEGER NOT NULL, `switchToProfilePosition` INTEGER NOT NULL, `switchToProfile` TEXT, `ruleType` INTEGER NOT NULL, `strRuleType` TEXT, `ruleVal` TEXT, `enabled` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the schema identity that the open helper checks on later opens.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"828ff8b00f40ff4e101ed8d350ba14e8\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used when Room rebuilds the schema destructively; createAllTables then recreates
                // the table empty.
                db.execSQL("DROP TABLE IF EXISTS `rule`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // mCallbacks stays null when no callbacks were added to the builder, so the loop
                // is skipped.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = AppDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored before tracker setup and user callbacks, so both already
                // see an open database.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = AppDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // For each column, the boolean marks NOT NULL and the last number is its place in
                // the primary key. For example, timestamp is 1 and the other columns are 0.
                final HashMap<String, TableInfo.Column> _columnsRule = new HashMap<String, TableInfo.Column>(11);
                _columnsRule.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1));
                _columnsRule.put("key", new TableInfo.Column("key", "TEXT", false, 0));
                _columnsRule.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                _columnsRule.put("summary", new TableInfo.Column("summary", "TEXT", false, 0));
                _columnsRule.put("position", new TableInfo.Column("position", "INTEGER", true, 0));
                _columnsRule.put("switchToProfilePosition", new TableInfo.Column("switchToProfilePosition", "INTEGER", true, 0));
                _columnsRule.put("switchToProfile", new TableInfo.Column("switchToProfile", "TEXT", false, 0));
                _columnsRule.put("ruleType", new TableInfo.Column("ruleType", "INTEGER", true, 0));
                _columnsRule.put("strRuleType", new TableInfo.Column("strRuleType", "TEXT", false, 0));
                _columnsRule.put("ruleVal", new TableInfo.Column("ruleVal", "TEXT", false, 0));
                _columnsRule.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRule = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRule = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRule = new TableInfo("rule", _columnsRule, _foreignKeysRule, _indicesRule);
                // Reads the table as it exists on disk after a migration. Any difference from the
                // expected layout throws, and the message shows both layouts.
                final TableInfo _existingRule = TableInfo.read(db, "rule");
                if (! _infoRule.equals(_existingRule)) {
                    throw new IllegalStateException("Migration didn't properly handle rule(com.welviro.slnksoundstage.room.EntityRule).\n"
                            + " Expected:\n" + _infoRule + "\n"
                            + " Found:\n" + _existingRule);
                }
            }
        }, "828ff8b00f40ff4e101ed8d350ba14e8", "8da7bc70407050d02913a7959d4fe1cd");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The helper comes from the factory in the configuration, opens the configured database
        // name and calls back into the delegate above.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the rule table is watched, so observers are told about writes to that table alone.
        return new InvalidationTracker(this, "rule");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs inside a transaction. If it throws, setTransactionSuccessful is
            // never reached and endTransaction in the finally block rolls it back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `rule`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public RuleDao getRuleDao() {
        // Fast path with no lock. The check is repeated under the lock so that two racing threads
        // cannot each create a DAO.
        if (_ruleDao != null) {
            return _ruleDao;
        } else {
            synchronized(this) {
                if(_ruleDao == null) {
                    _ruleDao = new RuleDaoImpl(this);
                }
                return _ruleDao;
            }
        }
    }
}
