/*
 * STAND-IN for the device's gallery (MediaStore), which Robolectric leaves empty. Registered for
 * the media authority, it serves the image files of one folder as MediaStore image rows (_ID,
 * DISPLAY_NAME, SIZE, DATE_ADDED in seconds from the file's time), honours the selection
 * "date_added > ?" and the ascending sort on date_added, and opens each row's file for reading.
 */
package com.belrivan.hub.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GalleryProvider extends ContentProvider {
    /** 相册目录；按文件名排序后的位置 + 1 即 _ID。 */
    public static volatile File dir;

    @Override public boolean onCreate() { return true; }

    private static List<File> files() {
        File[] fs = dir == null ? null : dir.listFiles();
        List<File> out = new ArrayList<>();
        if (fs == null) return out;
        Arrays.sort(fs, Comparator.comparing(File::getName));
        for (File f : fs) if (f.isFile()) out.add(f);
        return out;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] cols = projection != null ? projection : new String[]{
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_ADDED};
        long since = Long.MIN_VALUE;
        if (selection != null) {
            // Any selection other than date_added > ? throws here, whereas MediaStore accepts
            // general SQL selections.
            if (!selection.replace(" ", "").equalsIgnoreCase(MediaStore.Images.Media.DATE_ADDED + ">?"))
                throw new IllegalArgumentException("unsupported selection: " + selection);
            since = Long.parseLong(args[0]);
        }
        List<File> fs = files();
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < fs.size(); i++) {
            File f = fs.get(i);
            long added = f.lastModified() / 1000L;
            if (added <= since) continue;
            Object[] row = new Object[cols.length];
            for (int c = 0; c < cols.length; c++) {
                switch (cols[c]) {
                    case MediaStore.Images.Media._ID: row[c] = (long) (i + 1); break;
                    case MediaStore.Images.Media.DISPLAY_NAME: row[c] = f.getName(); break;
                    case MediaStore.Images.Media.SIZE: row[c] = f.length(); break;
                    case MediaStore.Images.Media.DATE_ADDED: row[c] = added; break;
                    default: row[c] = null;
                }
            }
            rows.add(row);
        }
        // Any sort string orders only by date_added, ascending unless it ends in DESC; MediaStore
        // applies the columns actually named.
        if (sort != null) {
            int at = Arrays.asList(cols).indexOf(MediaStore.Images.Media.DATE_ADDED);
            if (at >= 0) {
                final int k = at;
                rows.sort(Comparator.comparingLong(r -> (Long) r[k]));
                if (sort.toUpperCase().endsWith("DESC")) java.util.Collections.reverse(rows);
            }
        }
        MatrixCursor cur = new MatrixCursor(cols);
        for (Object[] r : rows) cur.addRow(r);
        return cur;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<File> fs = files();
        int id = Integer.parseInt(uri.getLastPathSegment());
        if (id < 1 || id > fs.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(fs.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "image/*"; }
    /**
     * Writes always throw here; MediaStore supports insert, update and delete.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
