package com.syvelor.vue.recommendation;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's TV provider (authority android.media.tv) in tests: keeps the channel and preview
 * program rows it is given, filters programs by ?channel=, deletes /preview_program/<id>, and
 * keeps the logo written to each new channel's /channel/<id>/logo.
 */
public class HostTvProvider extends ContentProvider {
    public final Map<String, List<ContentValues>> tables = new HashMap<>();
    public final Map<Long, ByteArrayOutputStream> logos = new HashMap<>();
    private long nextId = 1;

    public static HostTvProvider register() {
        return Robolectric.setupContentProvider(HostTvProvider.class, TvContract.AUTHORITY);
    }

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
        row.put(TvContract.Channels._ID, nextId);
        rows(uri.getPathSegments().get(0)).add(row);
        if (uri.equals(TvContract.Channels.CONTENT_URI)) {
            ByteArrayOutputStream logo = new ByteArrayOutputStream();
            logos.put(nextId, logo);
            Shadows.shadowOf(getContext().getContentResolver()).registerOutputStream(TvContract.buildChannelLogoUri(nextId), logo);
        }
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        return rows(uri.getPathSegments().get(0)).removeIf(row -> row.getAsLong(TvContract.Channels._ID) == id) ? 1 : 0;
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
