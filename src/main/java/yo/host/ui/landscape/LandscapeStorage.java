/*
 * Manages a user-granted document tree that holds landscapes. The tree URI lives in HostPrefs
 * under storageYoWindowFolder: initializeWithUri takes persistent permission and saves it, and
 * forgetCurrentStorageFolder removes it and releases the permission. initDirs finds or creates the
 * top folder and its two subfolders and caches all three in dirCache. getDirDocumentOrInit reruns
 * that pass on each call, whereas isInsideDir reads only the cache.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import kotlin.NoWhenBranchMatchedException;
import androidx.documentfile.provider.DocumentFile;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import lib.android.AndroidApp;
import lib.android.Platform;
import rs.lib.mp.Logger;
import lib.android.io.storage.DocumentHelper;
import lib.android.io.storage.StorageAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.strings.ThreadAssert;

import yo.host.prefs.HostPrefs;

public final class LandscapeStorage {
  public static final Companion COMPANION = new Companion();
  private final Context context;
  /**
   * Only gates the initDirs debug log, so the URI is logged once per initialization; it never
   * stops initDirs from running.
   */
  private boolean rootDirInitialized;
  @Nullable
  private LandscapeStorage.DirectoryCache dirCache;

  @Nullable
  private DocumentFile getDirDocument(LandscapeStorage.DirType dirType) {
    LandscapeStorage.DirectoryCache cache = this.dirCache;
    DocumentFile dir;
    // Until initDirs first succeeds, every type yields null.
    if (cache == null) {
      dir = null;
    } else {
      switch(dirType) {
      case MY:
        dir = cache.getMyDir();
        break;
      case IMPORTED:
        dir = cache.getImportedDir();
        break;
      case YOWINDOW:
        dir = cache.getYoWindowDir();
        break;
      default:
        throw new NoWhenBranchMatchedException();
      }
    }

    return dir;
  }

  @Nullable
  private LandscapeStorage.DirectoryCache initDirs() {
    LandscapeStorage.DirectoryCache result = new LandscapeStorage.DirectoryCache();
    Uri uri = HostPrefs.getUri("storageYoWindowFolder");
    if (uri == null) {
      return null;
    } else {
      if (!this.rootDirInitialized) {
        Logger.debug("LandscapeStorage", "initDirs: %s", new Object[]{uri.toString()});
      }

      DocumentFile rootDir = DocumentFile.fromTreeUri(this.context, uri);
      if (rootDir == null) {
        Logger.error("Problem opening root dir document file");
        return null;
      } else {
        // A chosen tree that already has the top folder's name is used as is, rather than getting
        // a child of the same name.
        if (Intrinsics.areEqual(rootDir.getName(), DirType.YOWINDOW.folderName)) {
          result.setYoWindowDir(rootDir);
          Logger.info("LandscapeStorage", "initDirs: using root dir as YoWindow folder");
        } else {
          result.setYoWindowDir(DocumentHelper.getOrCreateDir(rootDir, DirType.YOWINDOW.folderName));
          if (result.getYoWindowDir() == null) {
            Logger.error("YoWindow dir was NOT created");
            return null;
          }
        }

        // Both subfolders are always children of the top folder, found or created by name.
        result.setMyDir(DocumentHelper.getOrCreateDir(result.getYoWindowDir(), DirType.MY.folderName));
        result.setImportedDir(DocumentHelper.getOrCreateDir(result.getYoWindowDir(), DirType.IMPORTED.folderName));
        // Both subfolders must exist for success; otherwise their URIs, or null, go into crash
        // report keys.
        if (result.getMyDir() != null && result.getImportedDir() != null) {
          this.rootDirInitialized = true;
          this.dirCache = result;
          return result;
        } else {
          DocumentFile myDir = result.getMyDir();
          CrashReporter.Companion.setStringKey("my_dir", String.valueOf(myDir == null ? null : myDir.getUri()));
          DocumentFile importedDir = result.getImportedDir();
          CrashReporter.Companion.setStringKey("imported_dir", String.valueOf(importedDir == null ? null : importedDir.getUri()));
          Logger.error("Failed to find or create a landscape dir");
          return null;
        }
      }
    }
  }

  public final boolean isInsideDir(@NotNull String uri, @NotNull LandscapeStorage.DirType dirType) {
    DocumentFile dir = this.getDirDocument(dirType);
    if (dir == null) {
      return false;
    } else {
      String dirUri = dir.getUri().toString();
      // A case-sensitive prefix test on the URI strings; false while the cache has no such folder.
      return StringsKt.startsWith(uri, dirUri, false);
    }
  }

  @Nullable
  public final DocumentFile getDirDocumentOrInit(@NotNull LandscapeStorage.DirType dirType) {
    // Runs the whole find-or-create pass on every call before reading the refreshed cache.
    return this.initDirs() == null ? null : this.getDirDocument(dirType);
  }

  public final void forgetCurrentStorageFolder() {
    Uri uri = HostPrefs.getUri("storageYoWindowFolder");
    if (uri != null) {
      Logger.debug("LandscapeStorage", "forgetCurrentStorageFolder: %s", new Object[]{uri.toString()});
      HostPrefs.remove("storageYoWindowFolder");
      this.rootDirInitialized = false;
      StorageAccess.releasePermission(this.context, uri);
    }
  }

  @SuppressLint({"NewApi"})
  public final void initializeWithUri(@NotNull Uri uri) {
    // Must run on the main thread. Permission is taken before the tree is opened and saved, so the
    // initDirs pass below can reach it.
    ThreadAssert.assertMainThread();
    StorageAccess.takePermission(this.context, uri);
    DocumentFile rootDir = DocumentFile.fromTreeUri(this.context, uri);
    if (rootDir != null) {
      HostPrefs.putString("storageYoWindowFolder", rootDir.getUri().toString());
    }

    // Resetting the flag makes initDirs log the new URI; if the pass fails, the saved URI is
    // cleared again.
    this.rootDirInitialized = false;
    LandscapeStorage.DirectoryCache cache = this.initDirs();
    if (cache == null) {
      Logger.warn("LandscapeStorage", "initializeWithUri: can not access storage dir");
      HostPrefs.putString("storageYoWindowFolder", null);
    }
  }

  public final boolean isStorageAccessible() {
    // Before scoped storage (API 29) the landscape folder is not a granted document tree.
    if (!Platform.scopedStorage) {
      return false;
    } else {
      Uri uri = HostPrefs.getUri("storageYoWindowFolder");
      return uri != null && StorageAccess.hasPermission(this.context, uri);
    }
  }

  public final boolean hasYoWindowDir() {
    if (!this.isStorageAccessible()) {
      return false;
    } else {
      // Beyond permission, the folders must be findable or creatable, so this check can create
      // them.
      return this.getDirDocumentOrInit(LandscapeStorage.DirType.YOWINDOW) != null;
    }
  }

  public LandscapeStorage() {
    super();
    this.context = AndroidApp.Companion.getInstance().getContext();
  }

  public static final class Companion {

    @NotNull
    public final LandscapeStorage.DirType fromValue(@NotNull String value) {
      LandscapeStorage.DirType[] types = LandscapeStorage.DirType.values();
      int count = types.length;

      for(int i = 0; i < count; ++i) {
        LandscapeStorage.DirType it = types[i];
        if (Intrinsics.areEqual(it.folderName, value)) {
          return it;
        }
      }

      String message = "Unknown value " + value;
      throw  new IllegalArgumentException(message.toString());
    }

    private Companion() {
      super();
    }
  }

  public static enum DirType {

    /**
     * Folder names on disk; fromValue and initDirs match on these strings.
     */
    YOWINDOW("YoWindow"),
    MY("my"),
    IMPORTED("imported");

    @NotNull
    public final String folderName;

    private DirType(String folderName) {
      this.folderName = folderName;
    }

  }

  private static final class DirectoryCache {

    private DocumentFile yoWindowDir;
    private DocumentFile myDir;
    private DocumentFile importedDir;

    public final DocumentFile getYoWindowDir() {
      return this.yoWindowDir;
    }

    public final void setYoWindowDir(DocumentFile yoWindowDir) {
      this.yoWindowDir = yoWindowDir;
    }

    public final DocumentFile getMyDir() {
      return this.myDir;
    }

    public final void setMyDir(DocumentFile myDir) {
      this.myDir = myDir;
    }

    public final DocumentFile getImportedDir() {
      return this.importedDir;
    }

    public final void setImportedDir(DocumentFile importedDir) {
      this.importedDir = importedDir;
    }

  }
}
