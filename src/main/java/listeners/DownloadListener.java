/*
 * Callbacks of DataDownloader.install, made on the installer's thread: onProgress for each file,
 * then either onComplete or one onError.
 */
package listeners;

/** Hears the first-run data loader (loading.LoadListener in other screens). */
public interface DownloadListener {

    /** percentage of the files done so far, and the file now being installed. */
    void onProgress(int percentage, String currentFile);

    /**
     * DataDownloader calls this once, after every file is copied and the realms are set up, and
     * never after onError.
     */
    void onComplete();

    /** The install stopped; error names what failed. */
    void onError(String error);
}
