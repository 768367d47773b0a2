/*
 * Stand-in for androidx.tvprovider (not served by any reachable registry): a TV channel row of
 * the platform's TvContract.Channels table, with only the members the app calls.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.provider.BaseColumns;

public final class Channel {
    private final ContentValues values;

    private Channel(ContentValues values) {
        this.values = values;
    }

    /**
     * Reads the columns the cursor holds; the others stay unset.
     */
    public static Channel fromCursor(Cursor cursor) {
        // This stub reads only the row id and the display name, while the androidx
        // Channel.fromCursor also fills the other channel columns the cursor holds, such as type,
        // input id and description.
        final ContentValues values = new ContentValues();
        final int id = cursor.getColumnIndex(BaseColumns._ID);
        if (id >= 0) {
            values.put(BaseColumns._ID, cursor.getLong(id));
        }
        final int name = cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME);
        if (name >= 0) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, cursor.getString(name));
        }
        return new Channel(values);
    }

    public long getId() {
        final Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    public String getDisplayName() {
        return values.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME);
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setDisplayName(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setType(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setInputId(String inputId) {
            values.put(TvContract.Channels.COLUMN_INPUT_ID, inputId);
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
