/*
 * Download progress and completion callbacks; completion carries any exception raised.
 */
package anti.avengine;

public interface IDownloadProgressReceiver {

	void onCompleted(Exception ex);

	void onProgress(String fileURL, int dataRead, int dataLength);

}
