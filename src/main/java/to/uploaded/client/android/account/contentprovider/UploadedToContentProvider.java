/*
 * Exposes two SQLite tables, fs_entries and dl_entries, through a ContentProvider addressed by
 * content URIs under one authority. onCreate registers a UriMatcher that maps each table URI and
 * its "/#" row URI to a match code, and every operation switches on that code to pick the table.
 * Row URIs narrow a query or delete to one _id. Insert and update accept only table URIs. Each
 * write notifies observers of the URI it touched, and query registers its cursor on its URI, so
 * open cursors see those changes.
 */
package to.uploaded.client.android.account.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provides access to the database tables used by this app.
 */
public class UploadedToContentProvider extends ContentProvider {

  /**
   * Codes returned by uriMatcher.match; anything unregistered yields UriMatcher.NO_MATCH and
   * reaches the throwing default branches.
   */
  private static final int MATCH_FS_ENTRY_ALL = 1;
  private static final int MATCH_FS_ENTRY_ROW = 2;
  private static final int MATCH_DL_ENTRY_ALL = 3;
  private static final int MATCH_DL_ENTRY_ROW = 4;

  public static final String AUTHORITY = "to.uploaded.client.android.provider.UploadedToContentProvider";

  /**
   * The path segment equals the table name, which is what the addURI calls in onCreate register,
   * so this URI matches MATCH_FS_ENTRY_ALL.
   */
  public static final Uri FS_CONTENT_URI = Uri.parse("content://" + AUTHORITY
      + "/fs_entries");
  /**
   * Returned by getType: the item type for a "/#" row URI, the dir type for the whole table.
   */
  public static final String MIME_TYPE_FS_ENTRY_ROW = "vnd.android.cursor.item/vnd."
      + AUTHORITY + ".fs_entries";
  public static final String MIME_TYPE_FS_ENTRY_TABLE = "vnd.android.cursor.dir/vnd."
      + AUTHORITY + ".fs_entries";

  public static final Uri DL_CONTENT_URI = Uri.parse("content://" + AUTHORITY
      + "/dl_entries");
  public static final String MIME_TYPE_DL_ENTRY_ROW = "vnd.android.cursor.item/vnd."
      + AUTHORITY + ".dl_entries";
  public static final String MIME_TYPE_DL_ENTRY_TABLE = "vnd.android.cursor.dir/vnd."
      + AUTHORITY + ".dl_entries";

  /**
   * onUpgrade is empty, so the schema is only ever the one built by DatabaseHelper.onCreate.
   */
  private static final String DB_NAME = "uploaded.db";
  private static final int DB_VERSION = 1;
  private static final String TBL_DL_ENTRIES = "dl_entries";
  private static final String TBL_FS_ENTRIES = "fs_entries";

  /**
   * Columns of dl_entries; the constants from ID onward are columns of fs_entries.
   */
  public static final String _ID = "_id";
  public static final String FS_ENTRY_ID = "fsEntryId";
  public static final String FILEPATH = "filePath";
  public static final String CREATION_TIME = "creationTime";

  /**
   * Column names of fs_entries; the table also has a secauth column that has no constant here.
   */
  public static final String ID = "id";
  public static final String OWNER = "owner";
  public static final String TITLE = "title";
  public static final String CREATED = "created";
  public static final String PARENT = "parent";
  public static final String FILENAME = "filename";
  public static final String SIZE = "size";
  public static final String EXT = "ext";
  public static final String PUBLIC = "public";
  public static final String PASS = "pass";
  public static final String ADMIN = "admin";
  public static final String TYPE = "type";
  public static final String FOLDER = "folder";

  private class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLite does not enforce the declared widths such as INTEGER(4); they only give the columns
     * integer affinity.
     */
    private static final String TBL_DDL_FS_ENTRIES = "CREATE TABLE "
        + TBL_FS_ENTRIES + "(" + _ID
        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ID + " TEXT, " + OWNER
        + " TEXT NOT NULL, " + TITLE + " TEXT, " + CREATED
        + " INTEGER(4), secauth INTEGER(1), " + PARENT + " TEXT, " + FILENAME
        + " TEXT, " + SIZE + " INTEGER(8), " + EXT + " TEXT, " + PUBLIC
        + " INTEGER(1), " + PASS + " TEXT, " + ADMIN + " TEXT, " + TYPE
        + " TEXT, " + FOLDER + " TEXT);";

    private static final String TBL_DDL_DL_ENTRIES = "CREATE TABLE "
        + TBL_DL_ENTRIES + "(" + _ID
        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FS_ENTRY_ID + " TEXT, "
        + FILEPATH + " TEXT NOT NULL, " + CREATION_TIME + " INTEGER(4));";

    public DatabaseHelper(Context context, String name,
        SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }

    public DatabaseHelper(Context context) {
      this(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist, creating both tables in one go.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(TBL_DDL_FS_ENTRIES);
      db.execSQL(TBL_DDL_DL_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  private UriMatcher uriMatcher;
  private DatabaseHelper databaseHelper;

  /**
   * No database is opened here; the first getReadableDatabase or getWritableDatabase call opens
   * it, or creates it via DatabaseHelper.onCreate.
   */
  @Override
  public boolean onCreate() {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    uriMatcher.addURI(AUTHORITY, TBL_FS_ENTRIES, MATCH_FS_ENTRY_ALL);
    // "#" matches only a numeric segment, so a row URI always ends in digits, which query and
    // delete rely on when they read getLastPathSegment.
    uriMatcher
        .addURI(AUTHORITY, TBL_FS_ENTRIES + "/#", MATCH_FS_ENTRY_ROW);
    uriMatcher.addURI(AUTHORITY, TBL_DL_ENTRIES, MATCH_DL_ENTRY_ALL);
    uriMatcher
        .addURI(AUTHORITY, TBL_DL_ENTRIES + "/#", MATCH_DL_ENTRY_ROW);

    databaseHelper = new DatabaseHelper(getContext(), DB_NAME, null, DB_VERSION);
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    int uriType = uriMatcher.match(uri);

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    switch (uriType) {
    case MATCH_FS_ENTRY_ALL:
    case MATCH_FS_ENTRY_ROW:
      queryBuilder.setTables(TBL_FS_ENTRIES);

      if (MATCH_FS_ENTRY_ROW == uriType) {
        // SQLiteQueryBuilder ANDs this clause with the caller's selection, e.g. fs_entries/5 with
        // selection "owner=?" gives WHERE (_id=5) AND (owner=?).
        queryBuilder.appendWhere(String.format("%s=%s", _ID,
            uri.getLastPathSegment()));
      }

      // If no sort order is specified, use the default
      if (StringUtils.isEmpty(sortOrder))
        sortOrder = String.format("%s, %s", TYPE + " DESC", TITLE + " ASC");

      break;
    // dl_entries gets no default sort order, so a null sortOrder leaves row order to SQLite.
    case MATCH_DL_ENTRY_ALL:
    case MATCH_DL_ENTRY_ROW:
      queryBuilder.setTables(TBL_DL_ENTRIES);

      if (MATCH_DL_ENTRY_ROW == uriType) {
        queryBuilder.appendWhere(String.format("%s=%s", _ID,
            uri.getLastPathSegment()));
      }
      break;
    default:
      throw new IllegalArgumentException("Unknown URI: " + uri.toString());
    }

    SQLiteDatabase db = databaseHelper.getReadableDatabase();
    Cursor cursor = queryBuilder.query(db, projection, selection,
        selectionArgs, null, null, sortOrder);

    // Make sure that potential listeners are getting notified
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    return cursor;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count;
    int uriType = uriMatcher.match(uri);
    if (MATCH_FS_ENTRY_ROW == uriType || MATCH_DL_ENTRY_ROW == uriType) {
      // concatenateWhere puts the _id clause first, so the id must be inserted at index 0 of the
      // args; e.g. dl_entries/7 with "filePath=?" and ["x"] becomes "(_id=?) AND (filePath=?)"
      // with ["7","x"], and null args become ["7"].
      selection = DatabaseUtils.concatenateWhere(_ID + "=?", selection);
      selectionArgs = (String[]) ArrayUtils.add(selectionArgs, 0, uri.getLastPathSegment());
    }

    switch (uriType) {
    case MATCH_FS_ENTRY_ALL:
    case MATCH_FS_ENTRY_ROW:
      count = databaseHelper.getWritableDatabase().delete(TBL_FS_ENTRIES,
          selection, selectionArgs);
      break;
    case MATCH_DL_ENTRY_ALL:
    case MATCH_DL_ENTRY_ROW:
      count = databaseHelper.getWritableDatabase().delete(TBL_DL_ENTRIES,
          selection, selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Invalid URI: " + uri.toString());
    }

    // Observers are notified with the caller's URI even when count is 0.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public String getType(Uri uri) {
    switch (uriMatcher.match(uri)) {
    case MATCH_FS_ENTRY_ALL:
      return MIME_TYPE_FS_ENTRY_TABLE;
    case MATCH_FS_ENTRY_ROW:
      return MIME_TYPE_FS_ENTRY_ROW;
    case MATCH_DL_ENTRY_ALL:
      return MIME_TYPE_DL_ENTRY_TABLE;
    case MATCH_DL_ENTRY_ROW:
      return MIME_TYPE_DL_ENTRY_ROW;
    default:
      throw new IllegalArgumentException("Unknown URI: " + uri.toString());
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri result;
    // Only table URIs are accepted; a row URI falls through to the IllegalArgumentException.
    if (MATCH_FS_ENTRY_ALL == uriMatcher.match(uri)) {
      long id = databaseHelper.getWritableDatabase().insert(TBL_FS_ENTRIES,
          null, values);
      // SQLiteDatabase.insert returns -1 on failure, which this turns into an exception instead of
      // returning a URI.
      if (id > 0) {
        // The new row's URI is both returned and used for the change notification.
        result = ContentUris.withAppendedId(FS_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(result, null);
      } else {
        throw new RuntimeException("Failed to insert row into " + uri);
      }
    } else if (MATCH_DL_ENTRY_ALL == uriMatcher.match(uri)) {
      long id = databaseHelper.getWritableDatabase().insert(TBL_DL_ENTRIES,
          null, values);
      if (id > 0) {
        result = ContentUris.withAppendedId(DL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(result, null);
      } else {
        throw new RuntimeException("Failed to insert row into " + uri);
      }
    } else {
      throw new IllegalArgumentException("Invalid URI: " + uri.toString());
    }
    return result;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    int result;
    // Only table URIs are accepted, so a row is changed by passing an _id condition in selection
    // rather than a row URI.
    if (MATCH_FS_ENTRY_ALL == uriMatcher.match(uri)) {
      result = databaseHelper.getWritableDatabase().update(TBL_FS_ENTRIES,
          values, selection, selectionArgs);
      getContext().getContentResolver().notifyChange(uri, null);
    } else if (MATCH_DL_ENTRY_ALL == uriMatcher.match(uri)) {
      result = databaseHelper.getWritableDatabase().update(TBL_DL_ENTRIES,
          values, selection, selectionArgs);
      getContext().getContentResolver().notifyChange(uri, null);
    } else {
      throw new IllegalArgumentException("Invalid URI: " + uri.toString());
    }
    return result;
  }
}
