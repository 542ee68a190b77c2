/*
 * Every call goes through URI_MATCHER to one of two table names, and mHelper opens the database
 * when it is first used. A message insert runs updateThread inside the same transaction, so the
 * message and its conversation row are committed or rolled back together. Query cursors watch the
 * requested URI, and a message insert notifies both the messages and threads URIs so open chat
 * lists refresh. Update and delete act on the named table alone and never recompute conversation
 * rows.
 */
package com.ralsarex.mobile72.js.im.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ralsarex.mobile72.js.Consts;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat store (authority {@link Consts#IM_AUTHORITY}), kept in the SQLite database "ws.db".
 * <ul>
 * <li>{@link MessageTable}: one row per chat message, sent or received.</li>
 * <li>{@link ThreadTable}: one row per conversation (the chat list), identified by account_name,
 * user_id, buddy_id and chat_type. Each message inserted through this provider updates its
 * conversation: it creates the row if needed, counts an inbound message as unread, and when the
 * message is the latest one (by its time: received_time for inbound, sent_time for outbound) it
 * becomes the row's msg_* columns. The message's buddy_name, buddy_role_userid, group_id,
 * publicnum_icon and reserve columns, where given, are copied to the row.</li>
 * </ul>
 * Both tables take query, insert, update and delete on their CONTENT_URI, with the caller's
 * selection; observers of a table's URI are told of each change.
 */
public class Ws extends ContentProvider {

    private static final String DATABASE_NAME = "ws.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, whose body is empty, so existing tables
     * would keep their current columns.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Match codes returned by URI_MATCHER; any other URI yields NO_MATCH, which table() rejects
     * and getType maps to null.
     */
    private static final int MESSAGES = 1;
    private static final int THREADS = 2;

    /**
     * Only the bare table paths are registered, so a URI with a row id appended, like the one
     * insert returns, matches neither code.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(Consts.IM_AUTHORITY, MessageTable.PATH, MESSAGES);
        URI_MATCHER.addURI(Consts.IM_AUTHORITY, ThreadTable.PATH, THREADS);
    }

    /** Chat messages. Times are "yyyy-MM-dd HH:mm:ss" text. */
    public static final class MessageTable implements BaseColumns {
        static final String TABLE = "messages";
        static final String PATH = "messages";
        public static final Uri CONTENT_URI = Uri.parse("content://" + Consts.IM_AUTHORITY + "/" + PATH);

        /** The own role user id ("100"/"300" + user id) the message belongs to. */
        public static final String USER_ID = "user_id";
        /**
         * ACCOUNT_NAME, USER_ID, BUDDY_ID and CHAT_TYPE together select the conversation row in
         * updateThread; a missing one is matched with IS NULL.
         */
        public static final String ACCOUNT_NAME = "account_name";
        /** The other party: a contact's user id, or a class's / group's task id. */
        public static final String BUDDY_ID = "buddy_id";
        public static final String BUDDY_NAME = "buddy_name";
        public static final String BUDDY_ROLE_USERID = "buddy_role_userid";
        public static final String SENDER_ID = "sender_id";
        public static final String BODY = "body";
        /** 1 received, 0 sent. */
        public static final String IS_INBOUND = "is_inbound";
        /** 1 text, 2 audio, 3 picture, 4 and 5 notices. */
        public static final String TYPE = "type";
        public static final String GROUP_ID = "group_id";
        /** Consts.ChatType: 0 single, 1 group, ... */
        public static final String CHAT_TYPE = "chat_type";
        /**
         * SENT_TIME and RECEIVED_TIME are compared as plain strings in updateThread, which orders
         * them correctly because the fixed-width format puts the most significant field first.
         */
        public static final String SENT_TIME = "sent_time";
        public static final String RECEIVED_TIME = "received_time";
        /**
         * Kept on the message only; it is not copied to the conversation row.
         */
        public static final String OUTBOUND_STATUS = "outbound_status";
        public static final String PUBLICNUM_ICON = "publicnum_icon";
        public static final String RESERVE1 = "reserve1";
        public static final String RESERVE4 = "reserve4";
        public static final String RESERVE6 = "reserve6";
        public static final String RESERVE7 = "reserve7";

        private MessageTable() {
        }
    }

    /** Conversations, as the chat list (ChatListItem) shows them. */
    public static final class ThreadTable implements BaseColumns {
        static final String TABLE = "threads";
        static final String PATH = "threads";
        public static final Uri CONTENT_URI = Uri.parse("content://" + Consts.IM_AUTHORITY + "/" + PATH);

        public static final String USER_ID = "user_id";
        public static final String ACCOUNT_NAME = "account_name";
        public static final String BUDDY_ID = "buddy_id";
        public static final String BUDDY_NAME = "buddy_name";
        public static final String BUDDY_ROLE_USERID = "buddy_role_userid";
        public static final String CHAT_TYPE = "chat_type";
        public static final String GROUP_ID = "group_id";
        /** Body, type, times and direction of the latest message. */
        public static final String MSG_BODY = "msg_body";
        public static final String MSG_TYPE = "msg_type";
        public static final String MSG_SENT_TIME = "msg_sent_time";
        /**
         * Filled from the message's received_time by putLatestMessage, despite the different
         * column name.
         */
        public static final String MSG_RECEIVE_TIME = "msg_receive_time";
        /**
         * Decides which of the two stored times updateThread compares against the time of a new
         * message.
         */
        public static final String MSG_IS_INBOUND = "msg_is_inbound";
        /**
         * This provider only ever raises it, by one for each inbound message insert; lowering it
         * is left to callers through update().
         */
        public static final String UNREAD_COUNT = "unread_count";
        public static final String PUBLICNUM_ICON = "publicnum_icon";
        public static final String RESERVE1 = "reserve1";
        public static final String RESERVE4 = "reserve4";
        public static final String RESERVE6 = "reserve6";
        public static final String RESERVE7 = "reserve7";

        private ThreadTable() {
        }
    }

    /** Message columns copied as they are to the conversation row, when the message gives them. */
    private static final String[] COPIED_COLUMNS = {
            MessageTable.BUDDY_NAME, MessageTable.BUDDY_ROLE_USERID, MessageTable.GROUP_ID,
            MessageTable.PUBLICNUM_ICON, MessageTable.RESERVE1, MessageTable.RESERVE4,
            MessageTable.RESERVE6, MessageTable.RESERVE7 };

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // BUDDY_ID, GROUP_ID and the other INTEGER columns also take the strings that
            // updateThread binds, because SQLite's integer affinity converts numeric text when it
            // stores or compares it.
            db.execSQL("CREATE TABLE " + MessageTable.TABLE + " ("
                    + MessageTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MessageTable.USER_ID + " TEXT, "
                    + MessageTable.ACCOUNT_NAME + " TEXT, "
                    + MessageTable.BUDDY_ID + " INTEGER, "
                    + MessageTable.BUDDY_NAME + " TEXT, "
                    + MessageTable.BUDDY_ROLE_USERID + " TEXT, "
                    + MessageTable.SENDER_ID + " TEXT, "
                    + MessageTable.BODY + " TEXT, "
                    + MessageTable.IS_INBOUND + " INTEGER, "
                    + MessageTable.TYPE + " INTEGER, "
                    + MessageTable.GROUP_ID + " INTEGER, "
                    + MessageTable.CHAT_TYPE + " INTEGER, "
                    + MessageTable.SENT_TIME + " TEXT, "
                    + MessageTable.RECEIVED_TIME + " TEXT, "
                    + MessageTable.OUTBOUND_STATUS + " INTEGER, "
                    + MessageTable.PUBLICNUM_ICON + " TEXT, "
                    + MessageTable.RESERVE1 + " TEXT, "
                    + MessageTable.RESERVE4 + " TEXT, "
                    + MessageTable.RESERVE6 + " TEXT, "
                    + MessageTable.RESERVE7 + " TEXT)");
            db.execSQL("CREATE TABLE " + ThreadTable.TABLE + " ("
                    + ThreadTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ThreadTable.USER_ID + " TEXT, "
                    + ThreadTable.ACCOUNT_NAME + " TEXT, "
                    + ThreadTable.BUDDY_ID + " INTEGER, "
                    + ThreadTable.BUDDY_NAME + " TEXT, "
                    + ThreadTable.BUDDY_ROLE_USERID + " TEXT, "
                    + ThreadTable.CHAT_TYPE + " INTEGER, "
                    + ThreadTable.GROUP_ID + " INTEGER, "
                    + ThreadTable.MSG_BODY + " TEXT, "
                    + ThreadTable.MSG_TYPE + " INTEGER, "
                    + ThreadTable.MSG_SENT_TIME + " TEXT, "
                    + ThreadTable.MSG_RECEIVE_TIME + " TEXT, "
                    + ThreadTable.MSG_IS_INBOUND + " INTEGER, "
                    + ThreadTable.UNREAD_COUNT + " INTEGER NOT NULL DEFAULT 0, "
                    + ThreadTable.PUBLICNUM_ICON + " TEXT, "
                    + ThreadTable.RESERVE1 + " TEXT, "
                    + ThreadTable.RESERVE4 + " TEXT, "
                    + ThreadTable.RESERVE6 + " TEXT, "
                    + ThreadTable.RESERVE7 + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // version 1 is the only version so far
        }
    }

    /**
     * Created in onCreate; SQLiteOpenHelper opens or creates ws.db only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * An unmatched URI throws IllegalArgumentException, which query, insert, update and delete
     * pass straight to their caller.
     */
    private static String table(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                return MessageTable.TABLE;
            case THREADS:
                return ThreadTable.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Both tables report directory types; an unknown URI gives null here instead of throwing.
     */
    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                return "vnd.android.cursor.dir/vnd." + Consts.IM_AUTHORITY + ".message";
            case THREADS:
                return "vnd.android.cursor.dir/vnd." + Consts.IM_AUTHORITY + ".thread";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The caller's selection and arguments go through unchanged; no grouping is applied.
        Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registers the cursor for notifyChange on this URI, so a message insert, which also
        // notifies ThreadTable.CONTENT_URI, refreshes open chat list cursors as well.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        // If updateThread throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back the message row too.
        db.beginTransaction();
        try {
            // insertOrThrow throws on failure instead of returning -1, so the id that is returned
            // is always a real row id.
            id = db.insertOrThrow(table, null, values);
            if (MessageTable.TABLE.equals(table)) {
                updateThread(db, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifications go out only after endTransaction, so observers that query again see the
        // committed rows.
        notifyChange(uri);
        if (MessageTable.TABLE.equals(table)) {
            notifyChange(ThreadTable.CONTENT_URI);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Message edits made here leave conversation rows as they are, including msg_* and
        // unread_count.
        int count = mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // A zero count sends no notification, so observers are not woken for updates that changed
        // nothing.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row in the table, as SQLiteDatabase.delete does.
        int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        // The null observer argument means every registered observer of the URI, or of URIs below
        // it, is told.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** Brings the conversation of the message just inserted up to date (see the class comment). */
    private static void updateThread(SQLiteDatabase db, ContentValues message) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // Values are read as strings and bound to ?, which still matches the INTEGER buddy_id and
        // chat_type columns through SQLite's numeric affinity on comparison.
        String[][] keys = {
                { ThreadTable.ACCOUNT_NAME, message.getAsString(MessageTable.ACCOUNT_NAME) },
                { ThreadTable.USER_ID, message.getAsString(MessageTable.USER_ID) },
                { ThreadTable.BUDDY_ID, message.getAsString(MessageTable.BUDDY_ID) },
                { ThreadTable.CHAT_TYPE, message.getAsString(MessageTable.CHAT_TYPE) } };
        for (String[] key : keys) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            // A "col=?" test never matches NULL in SQL. For example, a message without chat_type
            // gives "account_name=? AND user_id=? AND buddy_id=? AND chat_type IS NULL" with three
            // arguments.
            if (key[1] == null) {
                where.append(key[0]).append(" IS NULL");
            } else {
                where.append(key[0]).append("=?");
                args.add(key[1]);
            }
        }
        String[] whereArgs = args.toArray(new String[args.size()]);

        Integer inboundValue = message.getAsInteger(MessageTable.IS_INBOUND);
        // Only a value of exactly 1 counts as inbound; a missing value, a value that does not
        // convert, or any other number is treated as outbound.
        boolean inbound = inboundValue != null && inboundValue == 1;
        String time = inbound ? message.getAsString(MessageTable.RECEIVED_TIME)
                : message.getAsString(MessageTable.SENT_TIME);

        ContentValues thread = new ContentValues();
        for (String column : COPIED_COLUMNS) {
            if (message.get(column) != null) {
                thread.put(column, message.getAsString(column));
            }
        }

        // The lookup is not ordered, so if several rows share the key, only the first one returned
        // is changed.
        Cursor c = db.query(ThreadTable.TABLE, new String[] { ThreadTable._ID,
                        ThreadTable.UNREAD_COUNT, ThreadTable.MSG_IS_INBOUND,
                        ThreadTable.MSG_RECEIVE_TIME, ThreadTable.MSG_SENT_TIME },
                where.toString(), whereArgs, null, null, null);
        try {
            if (c.moveToFirst()) {
                long threadId = c.getLong(0);
                int unread = c.getInt(1);
                String latest = c.getInt(2) == 1 ? c.getString(3) : c.getString(4);
                // A missing time on either side, or a new time equal to or later than the stored
                // one, makes this message the latest. With the same date, "12:00:10" sorts above
                // "12:00:05". A message arriving out of order still counts as unread and copies
                // its columns, but leaves msg_* unchanged.
                if (latest == null || time == null || time.compareTo(latest) >= 0) {
                    putLatestMessage(thread, message);
                }
                // Unread is counted whether or not the message became the latest one.
                thread.put(ThreadTable.UNREAD_COUNT, inbound ? unread + 1 : unread);
                db.update(ThreadTable.TABLE, thread, ThreadTable._ID + "=?",
                        new String[] { String.valueOf(threadId) });
            } else {
                // The key values, nulls included, go into the new row, so the IS NULL lookup finds
                // this row for the next message.
                for (String[] key : keys) {
                    thread.put(key[0], key[1]);
                }
                putLatestMessage(thread, message);
                thread.put(ThreadTable.UNREAD_COUNT, inbound ? 1 : 0);
                // A failure here throws out of insert and rolls back the message as well.
                db.insertOrThrow(ThreadTable.TABLE, null, thread);
            }
        } finally {
            c.close();
        }
    }

    /**
     * All five columns are written even when the message lacks them; getAsString then gives null
     * and clears the older value.
     */
    private static void putLatestMessage(ContentValues thread, ContentValues message) {
        thread.put(ThreadTable.MSG_BODY, message.getAsString(MessageTable.BODY));
        thread.put(ThreadTable.MSG_TYPE, message.getAsString(MessageTable.TYPE));
        thread.put(ThreadTable.MSG_SENT_TIME, message.getAsString(MessageTable.SENT_TIME));
        thread.put(ThreadTable.MSG_RECEIVE_TIME, message.getAsString(MessageTable.RECEIVED_TIME));
        thread.put(ThreadTable.MSG_IS_INBOUND, message.getAsString(MessageTable.IS_INBOUND));
    }
}
