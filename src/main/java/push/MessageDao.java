package push;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Access to the stored messages. A message fetched twice replaces its row.
 */
@Dao
public interface MessageDao {
    @Query("SELECT * FROM DbMessage")
    List<Message2> getAll();

    @Query("SELECT * FROM DbMessage WHERE id = :id")
    Message2 findById(long id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Message2> messages);
}
