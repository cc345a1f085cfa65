package com.welviro.slnksoundstage.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.rules.RuleDao;
import app.rules.RuleDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

import m0.f_2;

public final class AppDatabase_Impl extends AppDatabase {
    private volatile RuleDao _ruleDao;

    @Override
    protected n0.c_2 f(DatabaseConfiguration configuration) {
        // Schema version 1.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate( 1) {
           @Override
            public void a(n0.b_2 db) {
                db.k("CREATE TABLE IF NOT EXISTS `rule` (`timestamp` INTEGER NOT NULL, `key` TEXT, `title` TEXT, `summary` TEXT, `position` INTEGER NOT NULL, `switchToProfilePosition` INTEGER NOT NULL, `switchToProfile` TEXT, `ruleType` INTEGER NOT NULL, `strRuleType` TEXT, `ruleVal` TEXT, `enabled` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
                db.k("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This identity hash must equal the first hash passed to the helper below. A
                // schema change that alters the table must change both, or opening the database
                // reports a mismatch.
                db.k("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"828ff8b00f40ff4e101ed8d350ba14e8\")");
            }

            @Override
            public void b(n0.b_2 db) {
                // Drops only the rule table, so every stored rule is lost when this runs.
                db.k("DROP TABLE IF EXISTS `rule`");
            }

            @Override
            protected void c(n0.b_2 db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = AppDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).a(db);
                    }
                }
            }

            @Override
            public void d(n0.b_2 db) {
                // Stored before the registered callbacks run, so they find the open database
                // already in place.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = AppDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).c(db);
                    }
                }
            }

            @Override
            protected void h(n0.b_2 db) {
                // These entries must mirror the CREATE statement above. Every INTEGER column there
                // is NOT NULL and carries true here, and only timestamp carries 1 as the primary
                // key. A column added there without a matching entry here makes the check below
                // throw.
                final HashMap<String, f_2.a_2> _columnsRule = new HashMap<String, f_2.a_2>(11);
                _columnsRule.put("timestamp", new f_2.a_2("timestamp", "INTEGER", true, 1));
                _columnsRule.put("key", new f_2.a_2("key", "TEXT", false, 0));
                _columnsRule.put("title", new f_2.a_2("title", "TEXT", false, 0));
                _columnsRule.put("summary", new f_2.a_2("summary", "TEXT", false, 0));
                _columnsRule.put("position", new f_2.a_2("position", "INTEGER", true, 0));
                _columnsRule.put("switchToProfilePosition", new f_2.a_2("switchToProfilePosition", "INTEGER", true, 0));
                _columnsRule.put("switchToProfile", new f_2.a_2("switchToProfile", "TEXT", false, 0));
                _columnsRule.put("ruleType", new f_2.a_2("ruleType", "INTEGER", true, 0));
                _columnsRule.put("strRuleType", new f_2.a_2("strRuleType", "TEXT", false, 0));
                _columnsRule.put("ruleVal", new f_2.a_2("ruleVal", "TEXT", false, 0));
                _columnsRule.put("enabled", new f_2.a_2("enabled", "INTEGER", true, 0));
                final HashSet<f_2.b_2> _foreignKeysRule = new HashSet<f_2.b_2>(0);
                final HashSet<f_2.d_2> _indicesRule = new HashSet<f_2.d_2>(0);
                final f_2 _infoRule = new f_2("rule", _columnsRule, _foreignKeysRule, _indicesRule);
                final f_2 _existingRule = f_2.a(db, "rule");
                // A mismatch between the expected table and the one read from the file fails when
                // the database opens, rather than on a later query.
                if (! _infoRule.equals(_existingRule)) {
                    throw new IllegalStateException("Migration didn't properly handle rule(com.welviro.slnksoundstage.room.EntityRule).\n"
                            + " Expected:\n" + _infoRule + "\n"
                            + " Found:\n" + _existingRule);
                }
            }
        }, "828ff8b00f40ff4e101ed8d350ba14e8", "8da7bc70407050d02913a7959d4fe1cd");
        final n0.c_2.b_2 _sqliteConfig = n0.c_2.b_2.a(configuration.context)
                .c(configuration.name)
                .b(_openCallback)
                .a();
        final n0.c_2 _helper = configuration.sqliteOpenHelperFactory.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker e() {
        // Only the rule table is tracked for invalidation.
        return new InvalidationTracker(this, "rule");
    }

    @Override
    public RuleDao getRuleDao() {
        // Same double-checked pattern as getInstance. The volatile field is read without a lock,
        // and at most one DAO is created, under the lock on this instance.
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
