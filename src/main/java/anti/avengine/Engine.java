/*
 * Detects files by definitions held in one database file: a header, then MD5:Size:Name lines
 * loaded into a hash table that is searched by size and then by the full definition. initialize
 * fixes the file under the app's files folder and must run before update, which fails without it.
 * isUpdateAvailable and update both go through download, which fetches the server file into a temp
 * file. update validates the header, swaps the file in behind a .bak backup and reloads it,
 * restoring the backup when any step fails.
 */
package anti.avengine;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The definitions engine. Its database is one file in the app's files folder: a
 * {@link DatabaseHeader}, then one "MD5:Size:Name" line a definition. Updates come from the
 * server address given when the engine is made.
 */
public class Engine implements IEngine {

	private final static String	TAG				= Engine.class.getSimpleName();
	static final String			DATABASE_FILE	= "avengine.db";
	private static final String	VERSION			= "1.0.0";
	// 2026-08-01 00:00 UTC
	private static final long	BUILD_TIME		= 1785542400000L;
	/**
	 * Bucket count given to each new DefinitionsHashTable that load builds.
	 */
	private static final int	TABLE_SIZE		= 4099;

	private final String		updateUrl;
	/**
	 * Null until initialize runs.
	 */
	private File				databaseFile;
	/**
	 * header and database are replaced together, only after a complete load; while both are null
	 * the getters return null and 0.
	 */
	private DatabaseHeader		header;
	private IDatabase			database;
	/**
	 * When set, download appends it to the server URL as the label parameter.
	 */
	private String				labelID;

	/**
	 * @param updateUrl the address of the database file on the definitions server
	 */
	public Engine(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	@Override
	public Date getBuildDate() {
		return new Date(BUILD_TIME);
	}

	@Override
	public Date getDatabaseBuildDate() {
		return header == null ? null : header.getBuildDate();
	}

	@Override
	public int getDefinitionsCount() {
		return database == null ? 0 : database.getCount();
	}

	@Override
	public String getLabelID() {
		return labelID;
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public boolean initialize(Context context) {
		// The path is set before loading, so even after a failed load update can still install a
		// server copy there.
		databaseFile = new File(context.getFilesDir(), DATABASE_FILE);
		try {
			load(databaseFile);
			return true;
		} catch (IOException | RuntimeException ex) {
			Log.e(TAG, "Cannot load " + databaseFile + ": " + ex);
			return false;
		}
	}

	/**
	 * Reads the header and the definitions; the engine keeps what it had when that fails.
	 */
	private void load(File file) throws IOException {
		// The header is read from the same stream first, so the reader starts at the first
		// definition line.
		try (FileInputStream inputStream = new FileInputStream(file)) {
			DatabaseHeader loadedHeader = DatabaseHeader.deserialize(inputStream);
			// A new table is filled and assigned only at the end, so a failure midway leaves the
			// previous header and table in use.
			IDatabase loaded = new DefinitionsHashTable(TABLE_SIZE);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.US_ASCII));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				VirusDefinition definition = new VirusDefinition(line.trim());
				// Lines that VirusDefinition leaves without a name are skipped rather than failing
				// the load.
				if (definition.name != null) {
					loaded.add(definition);
				}
			}
			header = loadedHeader;
			database = loaded;
		}
	}

	@Override
	public boolean isUpdateAvailable() {
		File downloaded = null;
		try {
			downloaded = download(null);
			try (FileInputStream inputStream = new FileInputStream(downloaded)) {
				// With nothing loaded the current version counts as 0, so any server version above
				// 0 reports an update.
				int current = header == null ? 0 : header.getVersion();
				return DatabaseHeader.deserialize(inputStream).getVersion() > current;
			}
		} catch (IOException ex) {
			Log.e(TAG, "Cannot check for an update: " + ex);
			return false;
		} finally {
			if (downloaded != null) {
				downloaded.delete();
			}
		}
	}

	@Override
	public String scan(File file, ScanCallback scanCallback) {
		String virusName = null;
		VirusDefinition scanned = new VirusDefinition(file);
		// The size lookup runs first, and the full definition is compared only when some
		// definition has this size. With no database, or a path that is not a regular file, the
		// result is null.
		if (database != null && file.isFile() && database.find(scanned.size)) {
			VirusDefinition found = database.find(scanned);
			if (found != null) {
				virusName = found.name;
			}
		}
		if (scanCallback != null) {
			scanCallback.onScanCompleted(virusName);
		}
		return virusName;
	}

	@Override
	public void setLabelID(String labelID) {
		this.labelID = labelID;
	}

	@Override
	public boolean update(IDownloadProgressReceiver downloadProgressReceiver) {
		File downloaded = null;
		try {
			if (databaseFile == null) {
				throw new IOException("The engine is not initialized");
			}
			downloaded = download(downloadProgressReceiver);
			try (FileInputStream inputStream = new FileInputStream(downloaded)) {
				// Parsing the header rejects a download that isn't a database before the local
				// file is touched.
				DatabaseHeader.deserialize(inputStream);
			}
			// Any older backup is removed first so the rename into .bak can succeed.
			File previous = new File(databaseFile.getPath() + ".bak");
			previous.delete();
			if (databaseFile.exists() && !databaseFile.renameTo(previous)) {
				throw new IOException("Cannot back up " + databaseFile);
			}
			if (!downloaded.renameTo(databaseFile)) {
				previous.renameTo(databaseFile);
				throw new IOException("Cannot replace " + databaseFile);
			}
			// If the new file won't load, it is deleted and the backup restored; memory still
			// holds the old data because load assigns only at the end.
			try {
				load(databaseFile);
			} catch (IOException | RuntimeException ex) {
				databaseFile.delete();
				previous.renameTo(databaseFile);
				throw ex;
			}
			previous.delete();
			downloadProgressReceiver.onCompleted(null);
			return true;
		} catch (IOException | RuntimeException ex) {
			Log.e(TAG, "Update failed: " + ex);
			if (downloaded != null) {
				downloaded.delete();
			}
			downloadProgressReceiver.onCompleted(ex);
			return false;
		}
	}

	/**
	 * Downloads the server's database beside the local one, with the label as a parameter.
	 */
	private File download(IDownloadProgressReceiver receiver) throws IOException {
		// Example: for updateUrl U without a '?' and label "a b", fileURL is U?label=a+b; a URL
		// that already has a query gets &label= instead.
		String fileURL = labelID == null ? updateUrl
				: updateUrl + (updateUrl.contains("?") ? "&" : "?") + "label=" + URLEncoder.encode(labelID, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(fileURL).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + fileURL);
			}
			// getContentLength returns -1 when the server sends no length, and that value is
			// passed on to onProgress unchanged.
			int dataLength = connection.getContentLength();
			// Before initialize the temp file goes to the default temp folder. After it, the file
			// is created beside the database, where update renames it.
			File target = File.createTempFile(DATABASE_FILE, ".tmp", databaseFile == null ? null : databaseFile.getParentFile());
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				int read;
				int dataRead = 0;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					// dataRead is the running total, so each onProgress call reports the bytes
					// received so far.
					dataRead += read;
					if (receiver != null) {
						receiver.onProgress(fileURL, dataRead, dataLength);
					}
				}
			} catch (IOException ex) {
				// A partial file is removed before the error is passed on.
				target.delete();
				throw ex;
			}
			return target;
		} finally {
			connection.disconnect();
		}
	}

}
