/*
 * Chooses the load task for a landscape id according to the id's form.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.landscape.region.context.LandscapeContext;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.file.FileUtils;

import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask;

public final class LandscapeLoadTaskFactory {
  public static final LandscapeLoadTaskFactory INSTANCE = new LandscapeLoadTaskFactory();

  private LandscapeLoadTaskFactory() {
  }

  public static final LandscapeLoadTask build(LandscapeContext context, String landscapeId) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
    // Ids starting with "#" are rejected, and the id is put into crash reports first.
    if (StringsKt.startsWith(landscapeId, "#", false)) {
      CrashReporter.Companion.setStringKey("landscapeId", landscapeId);
      throw new IllegalArgumentException("unexpected landscape id");
    }
    if (StringsKt.startsWith(landscapeId, "/", false)) {
      Uri uri = Uri.parse(Intrinsics.stringPlus("file://", landscapeId));
      Intrinsics.checkNotNullExpressionValue(uri, "parse(\"file://$landscapeId\")");
      return new PhotoLandscapeLoadTask(context, uri);
    } else if (FileUtils.hasUrlScheme(landscapeId)) {
      Uri uri2 = Uri.parse(landscapeId);
      Intrinsics.checkNotNullExpressionValue(uri2, "parse(landscapeId)");
      return new PhotoLandscapeLoadTask(context, uri2);
    } else {
      // Any other id is treated as a class-based landscape.
      return new LandscapeClassLoadTask(context, landscapeId);
    }
  }
}
