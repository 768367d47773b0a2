/*
 * Implements MessageDao over a RoomDatabase. insertAll binds each Message2 into one INSERT OR
 * REPLACE statement inside a transaction, and both queries share one cursor-to-Message2 mapper.
 * The column positions in the insert and the constructor argument order when reading both follow
 * Message2's field order. Adding or moving a field therefore means changing the entity, the
 * statement, bind and query together. Each statement is acquired, run and released within one
 * call, and no cursor outlives its method.
 */
package push;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Kept by hand in the form Room generates for MessageDao, like AppDatabase_Impl.
 */
public final class MessageDao_Impl implements MessageDao {
   private final RoomDatabase __db;

   private final EntityInsertionAdapter<Message2> __insertionAdapterOfMessage2;

   public MessageDao_Impl(RoomDatabase __db) {
      this.__db = __db;
      // Built once per DAO, so the compiled insert statement is reused for every row.
      this.__insertionAdapterOfMessage2 = new EntityInsertionAdapter<Message2>(__db) {
         @Override
         public String createQuery() {
            return "INSERT OR REPLACE INTO `DbMessage` (`id`,`message`,`title`,`app`,`iconUrl`,`soundUrl`,`priority`,`isHtml`,`attachmentId`,`attachmentUrl`,`attachmentContentType`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, Message2 value) {
            // Positions 1 to 11 match the column list in createQuery; the local bindString turns
            // each null text into SQL NULL.
            stmt.bindLong(1, value.id);
            bindString(stmt, 2, value.message);
            bindString(stmt, 3, value.title);
            bindString(stmt, 4, value.app);
            bindString(stmt, 5, value.iconUrl);
            bindString(stmt, 6, value.soundUrl);
            stmt.bindLong(7, value.priority);
            // Keeps all three states apart: null stays NULL, true becomes 1 and false becomes 0,
            // so the reader can restore each one.
            if (value.isHtml == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindLong(8, value.isHtml ? 1 : 0);
            }
            bindString(stmt, 9, value.attachmentId);
            bindString(stmt, 10, value.attachmentUrl);
            bindString(stmt, 11, value.attachmentContentType);
         }
      };
   }

   /**
    * The statement's own bindString is meant for non-null text, so this helper routes null to
    * bindNull.
    */
   private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
      if (value == null) {
         stmt.bindNull(index);
      } else {
         stmt.bindString(index, value);
      }
   }

   @Override
   public void insertAll(final List<Message2> messages) {
      // Rejects a call made inside a suspending transaction before any row is written.
      __db.assertNotSuspendingTransaction();
      __db.beginTransaction();
      try {
         // All rows go in one transaction. If any insert throws, setTransactionSuccessful is
         // skipped and endTransaction rolls every row back. For example, a list of three whose
         // third insert throws leaves none of the three stored.
         __insertionAdapterOfMessage2.insert(messages);
         __db.setTransactionSuccessful();
      } finally {
         __db.endTransaction();
      }
   }

   @Override
   public List<Message2> getAll() {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DbMessage", 0);
      return query(_statement);
   }

   @Override
   public Message2 findById(final long id) {
      // Binds the id as the single argument. Because id is the primary key, the list holds at most
      // one row, and an empty list becomes null.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DbMessage WHERE id = ?", 1);
      _statement.bindLong(1, id);
      final List<Message2> _result = query(_statement);
      return _result.isEmpty() ? null : _result.get(0);
   }

   private List<Message2> query(RoomSQLiteQuery _statement) {
      __db.assertNotSuspendingTransaction();
      // Reads the cursor directly, without copying it and without a cancellation signal.
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
         // Looks each column up by name once before the loop, so SELECT * works whatever order the
         // table stores its columns in. A missing column throws.
         final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
         final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
         final int _cursorIndexOfApp = CursorUtil.getColumnIndexOrThrow(_cursor, "app");
         final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
         final int _cursorIndexOfSoundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "soundUrl");
         final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
         final int _cursorIndexOfIsHtml = CursorUtil.getColumnIndexOrThrow(_cursor, "isHtml");
         final int _cursorIndexOfAttachmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentId");
         final int _cursorIndexOfAttachmentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentUrl");
         final int _cursorIndexOfAttachmentContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentContentType");
         final List<Message2> _result = new ArrayList<Message2>(_cursor.getCount());
         while (_cursor.moveToNext()) {
            // Reads isHtml as NULL, 0 or nonzero, the reverse of bind. For example, 0 gives false,
            // 5 gives true and NULL gives null.
            final Boolean _tmpIsHtml = _cursor.isNull(_cursorIndexOfIsHtml) ? null : _cursor.getInt(_cursorIndexOfIsHtml) != 0;
            _result.add(new Message2(
                  _cursor.getLong(_cursorIndexOfId),
                  _cursor.getString(_cursorIndexOfMessage),
                  _cursor.getString(_cursorIndexOfTitle),
                  _cursor.getString(_cursorIndexOfApp),
                  _cursor.getString(_cursorIndexOfIconUrl),
                  _cursor.getString(_cursorIndexOfSoundUrl),
                  _cursor.getInt(_cursorIndexOfPriority),
                  _tmpIsHtml,
                  _cursor.getString(_cursorIndexOfAttachmentId),
                  _cursor.getString(_cursorIndexOfAttachmentUrl),
                  _cursor.getString(_cursorIndexOfAttachmentContentType)));
         }
         return _result;
      } finally {
         // Runs whether the mapper finishes or throws: it closes the cursor and returns the
         // statement to Room's pool.
         _cursor.close();
         _statement.release();
      }
   }

   /**
    * Returns an empty list because every column is a plain SQL type and needs no converter.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
