/*
 * Serves the update that Updater downloaded to the system installer. The file lives in the app's
 * own storage; the installer gets a content:// URI with a read grant instead of a file path.
 */
package com.belrivan.hub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 只读提供下载好的更新包。 */
public class ApkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.belrivan.hub.apk";
    private static final String NAME = "update.apk";
    private static final String TYPE = "application/vnd.android.package-archive";

    /** Updater 保存下载的位置。 */
    public static File fileFor(Context c) {
        File dir = new File(c.getFilesDir(), "update");
        dir.mkdirs();
        return new File(dir, NAME);
    }

    public static Uri uriFor() { return Uri.parse("content://" + AUTHORITY + "/" + NAME); }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return TYPE; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        if (mode != null && mode.indexOf('w') >= 0) throw new SecurityException("read-only");
        File f = fileFor(getContext());
        if (!f.isFile()) throw new FileNotFoundException(f.getPath());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException("read-only"); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException("read-only"); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException("read-only"); }
}
