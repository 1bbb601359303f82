/*
 * Scanning engine contract: setup with an Android Context, file scans that report through
 * ScanCallback, update checks and downloads, and build and definition metadata.
 */
package anti.avengine;

import android.content.Context;

import java.io.File;
import java.util.Date;

public interface IEngine {

	Date getBuildDate();
	Date getDatabaseBuildDate();
	int getDefinitionsCount();

	String getLabelID();

	String getVersion();

	boolean initialize(Context context);

	boolean isUpdateAvailable();

	String scan(File file, ScanCallback scanCallback);

	void setLabelID(String labelID);

	public interface ScanCallback {

		void onScanCompleted(String virusName);

	}

	boolean update(IDownloadProgressReceiver downloadProgressReceiver);

}
