/*
 * Immutable Room entity for one stored message. MessageDao_Impl binds and reads its fields in
 * declaration order, as columns 1 to 11.
 */
package push;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One Pushover message as stored in table DbMessage. The fields are the table's columns, in the
 * order AppDatabase_Impl creates them.
 */
@Entity(tableName = "DbMessage")
public class Message2 {
    /**
     * The message id is the key, so inserting a message whose id already exists replaces that row.
     */
    @PrimaryKey
    public final long id;
    public final String message;
    public final String title;
    public final String app;
    public final String iconUrl;
    public final String soundUrl;
    public final int priority;
    /**
     * Boxed so that a stored NULL stays null. MessageDao_Impl writes true as 1 and false as 0.
     */
    public final Boolean isHtml;
    public final String attachmentId;
    public final String attachmentUrl;
    public final String attachmentContentType;

    public Message2(long id, String message, String title, String app, String iconUrl, String soundUrl,
                    int priority, Boolean isHtml, String attachmentId, String attachmentUrl,
                    String attachmentContentType) {
        this.id = id;
        this.message = message;
        this.title = title;
        this.app = app;
        this.iconUrl = iconUrl;
        this.soundUrl = soundUrl;
        this.priority = priority;
        this.isHtml = isHtml;
        this.attachmentId = attachmentId;
        this.attachmentUrl = attachmentUrl;
        this.attachmentContentType = attachmentContentType;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the URLs and attachment fields and shows only the id, title and text.
        return "Message2{id=" + id + ", title=" + title + ", message=" + message + "}";
    }
}
