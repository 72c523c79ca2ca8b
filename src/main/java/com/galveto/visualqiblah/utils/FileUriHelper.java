/*
 * Maps a uri to a file-system path and copies a uri's content into a file. getPath tries a file
 * uri first, then a document uri by its provider authority, then a plain content query of the
 * _data column, and gives null whenever no path is found. copyToFile streams the content into the
 * file in 8 KB chunks.
 */
package com.galveto.visualqiblah.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File paths of content uris, and copying a uri's content into a file. */
public final class FileUriHelper {

    private FileUriHelper() {
    }

    /** The file-system path behind a file, document or media uri, or null when there is none. */
    public static String getPath(Context ctx, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(ctx, uri)) {
            // Splits at the first colon only: "image:42" gives ["image", "42"], and "primary:a:b"
            // gives ["primary", "a:b"], keeping later colons in id[1].
            String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    return "primary".equalsIgnoreCase(id[0]) && id.length > 1
                            ? Environment.getExternalStorageDirectory() + "/" + id[1] : null;
                case "com.android.providers.downloads.documents":
                    try {
                        // Parses the last id part as a number, so both "42" and "x:42" give 42. A
                        // non-numeric id reaches the catch, where only a "raw" prefix yields its
                        // remainder as the path.
                        return dataColumn(ctx, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(id[id.length - 1])), null, null);
                    } catch (NumberFormatException e) {
                        return id[0].equals("raw") && id.length > 1 ? id[1] : null;
                    }
                case "com.android.providers.media.documents":
                    // Any type other than image or video is looked up among audio media. The query
                    // then selects the row whose _id equals id[1].
                    Uri base = "image".equals(id[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : "video".equals(id[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    return id.length > 1 ? dataColumn(ctx, base, "_id=?", new String[]{id[1]}) : null;
                default:
                    return null;
            }
        }
        // Other content uris are queried directly for _data. Any remaining scheme gives null.
        if ("content".equalsIgnoreCase(uri.getScheme())) return dataColumn(ctx, uri, null, null);
        return null;
    }

    private static String dataColumn(Context ctx, Uri uri, String selection, String[] args) {
        // Try-with-resources closes the cursor. A null cursor, an empty result, a missing column
        // or a provider that throws all give null.
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex("_data");
                return i < 0 ? null : c.getString(i);
            }
        } catch (Exception e) {
            // a provider without a _data column
        }
        return null;
    }

    /** Copies the content behind src into dest, replacing it. */
    public static void copyToFile(File dest, Uri src, Context ctx) throws IOException {
        // The output stream is opened, truncating dest, before the null check on the input, so a
        // uri that cannot be opened still leaves dest empty.
        try (InputStream in = ctx.getContentResolver().openInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) throw new IOException("Cannot open " + src);
            byte[] buf = new byte[8192];
            // Writes only the n bytes that each read returned, so the last partial chunk is copied
            // without leftovers from the one before.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }
}
