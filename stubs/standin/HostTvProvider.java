package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TV system's provider (authority android.media.tv), which the host registers:
 * keeps the channel and preview program rows it is given, filters programs by ?channel=, deletes
 * /preview_program/<id>, and keeps the logo written to each channel's /channel/<id>/logo in a file.
 */
public class HostTvProvider extends ContentProvider {
    public final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    public synchronized List<ContentValues> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String channel = uri.getQueryParameter(TvContract.PARAM_CHANNEL);
        for (ContentValues row : rows(uri.getPathSegments().get(0))) {
            if (channel != null && !channel.equals(row.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // One counter numbers the rows of every table here, unlike the system provider, whose
        // tables each keep their own ids.
        row.put(TvContract.Channels._ID, nextId);
        rows(uri.getPathSegments().get(0)).add(row);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        return rows(uri.getPathSegments().get(0)).removeIf(row -> row.getAsLong(TvContract.Channels._ID) == id) ? 1 : 0;
    }

    /** /channel/<id>/logo, to write or read. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File logos = new File(getContext().getFilesDir(), "tv-logos");
        logos.mkdirs();
        return ParcelFileDescriptor.open(new File(logos, uri.getPathSegments().get(1)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
