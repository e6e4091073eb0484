/*
 * Prepares a landscape for sharing. createStreamBundle turns the landscape's file or content uri
 * into an EXTRA_STREAM bundle. createShareIntent copies that bundle into an ACTION_SEND intent
 * with localized subject, plain text and HTML text, and returns it wrapped in a chooser.
 */
package yo.host.ui.landscape.cover;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

import rs.lib.mp.locale.ErrorStrings;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;

public final class LandscapeShareIntents {

    public static final Bundle createStreamBundle(Context context, LandscapeInfo landscapeInfo) {
        Bundle bundle = new Bundle();
        Uri uri = null;
        // A local file path takes precedence; a landscape without one is shared by its id only
        // when that id is a content uri.
        if (landscapeInfo.getLocalPath() != null) {
            File file = new File(landscapeInfo.getLocalPath());
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
            }
        } else if (landscapeInfo.isContentUri()) {
            uri = Uri.parse(landscapeInfo.getId());
        }
        // When neither source applies, the bundle stays empty and the share intent carries no
        // stream, only the text extras.
        if (uri != null) {
            bundle.putParcelable(Intent.EXTRA_STREAM, uri);
        }
        return bundle;
    }

    public static final Intent createShareIntent(Bundle bundleWithStreams) {
        String chooserTitle = ErrorStrings.get("Share");
        String siteName = ErrorStrings.get("YoWindow Weather");
        String title = ErrorStrings.get("Landscape");
        String subject = siteName + " | " + title;
        String text = ErrorStrings.get("YoWindow Weather app required to open the landscape.") + "\n" + ErrorStrings.get("Download YoWindow Weather") + " https://link.example/landscape\n";
        String htmlText = ErrorStrings.get("YoWindow Weather app required to open the landscape.") +
                "\n<br/><a href=\"https://link.example/landscape\">Download Nimbus Sky</a>\n<br/>";
        Intent shareIntent = new Intent();
        // The stream extras are copied in first, so the subject and text extras added afterwards
        // are set on top of them.
        shareIntent.putExtras(bundleWithStreams);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType("application/yowindow");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        // The NEW_TASK flag is set on the inner send intent before the chooser wraps it; the
        // returned chooser intent gets no flags here.
        shareIntent.setFlags(shareIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent = Intent.createChooser(shareIntent, chooserTitle);
        return shareIntent;
    }
}
