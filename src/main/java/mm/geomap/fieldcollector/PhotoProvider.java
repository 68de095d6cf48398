/*
 * Exposes stored survey photos through content URIs, where each URI must have exactly one path
 * segment, which SurveyStore maps to a photo file. openFile hands out a descriptor in the caller's
 * mode and query reports name and size. insert, update and delete throw.
 */
package mm.geomap.fieldcollector;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class PhotoProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  /**
   * Every URI is reported as JPEG, whatever file it names.
   */
  @Override public String getType(Uri uri) { return "image/jpeg"; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Throws FileNotFoundException if the file cannot be opened in the parsed mode.
    return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String order) {
    File file = resolve(uri);
    // A null projection means both openable columns.
    if (projection == null) projection = new String[] {
        android.provider.OpenableColumns.DISPLAY_NAME,
        android.provider.OpenableColumns.SIZE
    };
    MatrixCursor cursor = new MatrixCursor(projection);
    Object[] row = new Object[projection.length];
    // Columns other than display name and size are left null in the single returned row.
    for (int index = 0; index < projection.length; index++) {
      if (android.provider.OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
        row[index] = file.getName();
      }
      if (android.provider.OpenableColumns.SIZE.equals(projection[index])) {
        row[index] = file.length();
      }
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
  @Override public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  private File resolve(Uri uri) {
    // Rejects URIs with zero or several segments before any file lookup.
    if (uri.getPathSegments().size() != 1) throw new IllegalArgumentException("Invalid photo URI");
    return new SurveyStore(getContext()).photo(uri.getLastPathSegment());
  }
}
