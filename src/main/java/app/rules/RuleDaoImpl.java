/*
 * Maps RuleEntity objects to rows of the SQLite table rule through a Room database handle. The
 * constructor prepares insert and update bindings for all eleven columns and two reusable
 * statements. getAll, deleteAll and count are the operations reached through RuleDao. Each builds
 * or acquires a statement, runs it against the database and always closes or releases what it
 * took. RuleManager uses them to move stored rules into settings.
 */
package app.rules;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RuleDaoImpl implements RuleDao {
  // Database that every statement and query runs against; deleteAll also uses it to open and end
  // its transaction.
  private final RoomDatabase __db;

  // Binds an entity into an INSERT OR ABORT, so a row that breaks a table constraint fails the
  // insert instead of replacing the existing row.
  private final EntityInsertionAdapter<RuleEntity> __insertionAdapterOfRuleEntity;

  // Binds an entity into an UPDATE that finds its row by timestamp, so timestamp serves as the row
  // identity for updates.
  private final EntityDeletionOrUpdateAdapter<RuleEntity> __updateAdapterOfRuleEntity;

  // Shared statements are compiled once and handed out by acquire; each user must release them
  // afterwards.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Sets enabled on all rows whose switchToProfile equals the second bound value.
  private final SharedSQLiteStatement __preparedStmtOfUpdateEnabled;

  public RuleDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRuleEntity = new EntityInsertionAdapter<RuleEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `rule`(`timestamp`,`key`,`title`,`summary`,`position`,`switchToProfilePosition`,`switchToProfile`,`ruleType`,`strRuleType`,`ruleVal`,`enabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RuleEntity value) {
        // Placeholder numbers follow the column order in the INSERT text, so a column added there
        // needs a bind here at the same position.
        stmt.bindLong(1, value.timestamp);
        // Null strings are bound as SQL NULL, because bindString does not accept null.
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.summary == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.summary);
        }
        stmt.bindLong(5, value.position);
        stmt.bindLong(6, value.switchToProfilePosition);
        if (value.switchToProfile == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.switchToProfile);
        }
        stmt.bindLong(8, value.ruleType);
        if (value.strRuleType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.strRuleType);
        }
        if (value.ruleVal == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.ruleVal);
        }
        // SQLite has no boolean type, so enabled is stored as 1 or 0, and getAll turns any
        // non-zero value back into true.
        final int _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(11, _tmp);
      }
    };
    this.__updateAdapterOfRuleEntity = new EntityDeletionOrUpdateAdapter<RuleEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `rule` SET `timestamp` = ?,`key` = ?,`title` = ?,`summary` = ?,`position` = ?,`switchToProfilePosition` = ?,`switchToProfile` = ?,`ruleType` = ?,`strRuleType` = ?,`ruleVal` = ?,`enabled` = ? WHERE `timestamp` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RuleEntity value) {
        // Placeholders 1 to 11 as in the insert, then the row's timestamp for the WHERE.
        stmt.bindLong(1, value.timestamp);
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.summary == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.summary);
        }
        stmt.bindLong(5, value.position);
        stmt.bindLong(6, value.switchToProfilePosition);
        if (value.switchToProfile == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.switchToProfile);
        }
        stmt.bindLong(8, value.ruleType);
        if (value.strRuleType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.strRuleType);
        }
        if (value.ruleVal == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.ruleVal);
        }
        stmt.bindLong(11, value.enabled ? 1 : 0);
        // The same timestamp is bound again as the lookup key, so an update can change every
        // column except the one it finds the row by.
        stmt.bindLong(12, value.timestamp);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row is removed.
        final String _query = "DELETE FROM rule";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateEnabled = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE rule SET enabled = ? WHERE switchToProfile = ?";
        return _query;
      }
    };
  }

  @Override
  public List<RuleEntity> getAll() {
    // Reads every column of every row; columns are then looked up by name, so their order in the
    // table does not matter.
    final String _sql = "SELECT * FROM rule";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are found once before the loop; a missing column throws IllegalArgumentException
      // before any row is read.
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
      final int _cursorIndexOfSwitchToProfilePosition = _cursor.getColumnIndexOrThrow("switchToProfilePosition");
      final int _cursorIndexOfSwitchToProfile = _cursor.getColumnIndexOrThrow("switchToProfile");
      final int _cursorIndexOfRuleType = _cursor.getColumnIndexOrThrow("ruleType");
      final int _cursorIndexOfStrRuleType = _cursor.getColumnIndexOrThrow("strRuleType");
      final int _cursorIndexOfRuleVal = _cursor.getColumnIndexOrThrow("ruleVal");
      final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
      // Sized from the row count so the list need not grow while it fills.
      final List<RuleEntity> _result = new ArrayList<RuleEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RuleEntity _item;
        // Fields this loop does not read, such as changeFlag, keep their RuleEntity defaults.
        _item = new RuleEntity();
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.key = _cursor.getString(_cursorIndexOfKey);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.summary = _cursor.getString(_cursorIndexOfSummary);
        _item.position = _cursor.getInt(_cursorIndexOfPosition);
        _item.switchToProfilePosition = _cursor.getInt(_cursorIndexOfSwitchToProfilePosition);
        _item.switchToProfile = _cursor.getString(_cursorIndexOfSwitchToProfile);
        _item.ruleType = _cursor.getInt(_cursorIndexOfRuleType);
        _item.strRuleType = _cursor.getString(_cursorIndexOfStrRuleType);
        _item.ruleVal = _cursor.getString(_cursorIndexOfRuleVal);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        // Any non-zero value counts as enabled: a stored 1 gives true and 0 gives false.
        _item.enabled = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    // Taken from the shared holder here and given back in finally, only after the transaction has
    // ended.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Marked successful only if the delete did not throw; otherwise endTransaction rolls the
      // delete back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int count() {
    // COUNT(*) gives one row even for an empty table, holding 0.
    final String _sql = "SELECT COUNT(*) FROM rule";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // The else branch covers a cursor with no row and also yields 0.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
