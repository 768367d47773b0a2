/*
 * Implements the Room database for a single DbMessage table: it tells Room how to create, drop,
 * open and check that table, hands out one lazily built MessageDao, and empties the table on
 * request. Room calls createOpenHelper to get the SQLite helper, which runs createAllTables on a
 * new file and onValidateSchema before onOpen. The invalidation tracker watches DbMessage so
 * observing queries rerun after writes.
 */
package de.syronor.pushtv.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import push.MessageDao;
import push.MessageDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
   /**
    * Volatile so the lock-free first check in getMessageDao sees a fully built instance.
    */
   private volatile MessageDao messageDao;

   @Override
   protected InvalidationTracker createInvalidationTracker() {
      // Both maps are empty because the schema has no full-text shadow tables and no views, so
      // only the DbMessage table is tracked.
      HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
      HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
      return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DbMessage");
   }

   @Override
   protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
      // 3 is the schema version; a stored database of another version with no migration gets the
      // destructive fallback set in AppDatabase.
      RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
         @Override
         public void createAllTables(SupportSQLiteDatabase _db) {
            // id and priority are NOT NULL, while isHtml is an INTEGER that may be null; this
            // column list must match onValidateSchema or opening fails.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `DbMessage` (`id` INTEGER NOT NULL, `message` TEXT, `title` TEXT, `app` TEXT, `iconUrl` TEXT, `soundUrl` TEXT, `priority` INTEGER NOT NULL, `isHtml` INTEGER, `attachmentId` TEXT, `attachmentUrl` TEXT, `attachmentContentType` TEXT, PRIMARY KEY(`id`))");
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Stores the same identity string passed to RoomOpenHelper below, so a later open can
            // tell whether the file holds this schema.
            _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '486e314cb260e3992ca8574fc90089e5')");
         }

         @Override
         public void dropAllTables(SupportSQLiteDatabase _db) {
            _db.execSQL("DROP TABLE IF EXISTS `DbMessage`");
            // Listeners hear of the drop only after the table is gone; a null list means none were
            // registered.
            if (AppDatabase_Impl.this.mCallbacks != null) {
               int _size = AppDatabase_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
               }
            }

         }

         @Override
         protected void onCreate(SupportSQLiteDatabase _db) {
            if (AppDatabase_Impl.this.mCallbacks != null) {
               int _size = AppDatabase_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
               }
            }

         }

         @Override
         public void onOpen(SupportSQLiteDatabase _db) {
            // The handle and tracker are set before callbacks run, so a callback that queries or
            // writes already uses an open, tracked database.
            AppDatabase_Impl.this.mDatabase = _db;
            AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
            if (AppDatabase_Impl.this.mCallbacks != null) {
               int _size = AppDatabase_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
               }
            }

         }

         @Override
         public void onPreMigrate(SupportSQLiteDatabase _db) {
         }

         @Override
         public void onPostMigrate(SupportSQLiteDatabase _db) {
            DBUtil.dropFtsSyncTriggers(_db);
         }

         @Override
         protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
            // Each Column takes name, SQL type, not-null flag, primary-key position (1 for id, 0
            // for the rest), default value and one more flag.
            HashMap<String, TableInfo.Column> _columnsDbMessage = new HashMap<>(11);
            _columnsDbMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            _columnsDbMessage.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, 1));
            _columnsDbMessage.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
            _columnsDbMessage.put("app", new TableInfo.Column("app", "TEXT", false, 0, null, 1));
            _columnsDbMessage.put("iconUrl", new TableInfo.Column("iconUrl", "TEXT", false, 0, null, 1));
            _columnsDbMessage.put("soundUrl", new TableInfo.Column("soundUrl", "TEXT", false, 0, null, 1));
            _columnsDbMessage.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, 1));
            _columnsDbMessage.put("isHtml", new TableInfo.Column("isHtml", "INTEGER", false, 0, null, 1));
            _columnsDbMessage.put("attachmentId", new TableInfo.Column("attachmentId", "TEXT", false, 0, null, 1));
            _columnsDbMessage.put("attachmentUrl", new TableInfo.Column("attachmentUrl", "TEXT", false, 0, null, 1));
            _columnsDbMessage.put("attachmentContentType", new TableInfo.Column("attachmentContentType", "TEXT", false, 0, null, 1));
            HashSet<TableInfo.ForeignKey> _foreignKeysDbMessage = new HashSet<>(0);
            HashSet<TableInfo.Index> _indicesDbMessage = new HashSet<>(0);
            TableInfo _infoDbMessage = new TableInfo("DbMessage", _columnsDbMessage, _foreignKeysDbMessage, _indicesDbMessage);
            TableInfo _existingDbMessage = TableInfo.read(_db, "DbMessage");
            // A mismatch fails the open with both the expected and the found table descriptions in
            // the message.
            if (!_infoDbMessage.equals(_existingDbMessage)) {
               return new RoomOpenHelper.ValidationResult(false, "DbMessage(de.syronor.pushtv.database.DbMessage).\n Expected:\n" + _infoDbMessage + "\n" + " Found:\n" + _existingDbMessage);
            } else {
               return new RoomOpenHelper.ValidationResult(true, null);
            }
         }
      }, "486e314cb260e3992ca8574fc90089e5", "d546c1f1cf49c2c1e7e56e7f64de5d5d");
      SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
      return config.sqliteOpenHelperFactory.create(_sqliteConfig);
   }

   @Override
   public void clearAllTables() {
      // Throws on the main thread, since the delete, checkpoint and vacuum below block on disk.
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      try {
         // If the delete throws, setTransactionSuccessful is skipped and endTransaction rolls it
         // back.
         super.beginTransaction();
         _db.execSQL("DELETE FROM `DbMessage`");
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
         // The full checkpoint moves WAL pages into the main file; VACUUM, which SQLite refuses
         // inside a transaction, is skipped while a caller holds an outer one.
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }
      }
   }

   @Override
   public MessageDao getMessageDao() {
      // The second check under the lock keeps two threads from each building a DAO.
      if (this.messageDao != null) {
         return this.messageDao;
      } else {
         synchronized(this) {
            if (this.messageDao == null) {
               this.messageDao = new MessageDao_Impl(this);
            }

            return this.messageDao;
         }
      }
   }

   @Override
   protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
      _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
      return _typeConvertersMap;
   }
}
