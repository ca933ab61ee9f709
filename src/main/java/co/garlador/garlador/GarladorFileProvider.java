package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Lends the app's own files to the apps a share goes to, as content uris under the app's files
 * and cache directories. It must be declared in the manifest under the authority
 * "<package>.garlador_file_provider", with grantUriPermissions.
 */
public class GarladorFileProvider extends ContentProvider {

  /**
   * Throws NullPointerException when no provider is declared with this authority, and
   * IllegalArgumentException for a file outside the files and cache directories.
   */
  public static Uri getUriForFile(Context context, String authority, File file) {
    ProviderInfo provider = context.getPackageManager().resolveContentProvider(authority, 0);
    if (provider == null) {
      throw new NullPointerException("No provider declared with the authority " + authority);
    }
    try {
      String path = file.getCanonicalPath();
      for (String root : new String[] {"files", "cache"}) {
        String rootPath = rootDirectory(context, root).getCanonicalPath() + "/";
        if (path.startsWith(rootPath)) {
          return new Uri.Builder()
              .scheme("content")
              .authority(authority)
              .appendPath(root)
              .appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/"))
              .build();
        }
      }
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
    throw new IllegalArgumentException("Not in the files or cache directory: " + file);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * The type that the file's name tells, else the one its first bytes tell.
   */
  @Override
  public String getType(Uri uri) {
    String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    if (type == null) {
      try {
        InputStream input = new BufferedInputStream(new FileInputStream(fileOf(uri)));
        try {
          type = URLConnection.guessContentTypeFromStream(input);
        } finally {
          input.close();
        }
      } catch (IOException e) {
        Logger.warn("Could not read %s: %s", uri, e);
      }
    }
    return type != null ? type : "application/octet-stream";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private File fileOf(Uri uri) throws FileNotFoundException {
    String path = uri.getPath();
    int slash = path.indexOf('/', 1);
    if (slash < 0) {
      throw new FileNotFoundException(uri.toString());
    }
    File root = rootDirectory(getContext(), path.substring(1, slash));
    return new File(root, path.substring(slash + 1));
  }

  private static File rootDirectory(Context context, String root) {
    return "cache".equals(root) ? context.getCacheDir() : context.getFilesDir();
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
