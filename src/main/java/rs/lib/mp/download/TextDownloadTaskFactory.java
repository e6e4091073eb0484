package rs.lib.mp.download;

/**
 * Makes the text download tasks; the host may replace instance.
 */
public class TextDownloadTaskFactory {
    public static TextDownloadTaskFactory instance = new TextDownloadTaskFactory();

    public TextDownloadTask createTextTask(String url) {
        return new TextDownloadTask(url);
    }
}
