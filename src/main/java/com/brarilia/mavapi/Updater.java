/*
 * Downloads and installs update modules from a list of update servers, with rollback to backup
 * copies when an attempt fails. download validates the configuration, runs each module's
 * beforeUpdate hook, then tries each server in turn: it fetches and parses every module's info
 * file, renames the current files to ".bak", downloads the new files and calls afterDownload.
 * Outcomes are mapped to UpdaterResult codes, and only a download error moves on to the next
 * server. The shared UpdaterStatus lets attemptStopDownload abort a running download. A
 * "UpdaterRollbackAvailable" preference flag marks an unfinished update so tryRecover can restore
 * the ".bak" files later.
 */
package com.brarilia.mavapi;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.brarilia.mavapi.update.Downloader;
import com.brarilia.mavapi.update.FailedValidationException;
import com.brarilia.mavapi.update.Module;
import com.brarilia.mavapi.update.ModuleAVKCCert;
import com.brarilia.mavapi.update.ModuleIndex;
import com.brarilia.mavapi.update.ModuleVDF;
import com.brarilia.mavapi.update.UpdateInfoParser;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

import okio.Okio;

/**
 * Class responsible to download the update modules
 */
public class Updater {
	private static final String TAG = "Updater";

	/**
	 * Registry of supported modules keyed by module id, shared by every Updater instance and by
	 * the static tryRecover and cleanup. A target module id missing from this map is rejected
	 * before any download starts.
	 */
	private static final HashMap<String, Module> modules = new HashMap<String, Module>() {{
		put("axvdf-common-int", new ModuleVDF());
		put("avkccert-common-int", new ModuleAVKCCert());
	}};

	/**
	 * One downloader per Updater, re-initialized with the configuration on each download call and
	 * stopped by attemptStopDownload.
	 */
	private Downloader downloader = new Downloader();

	/**
	 * Shared between download and attemptStopDownload: download moves it through CHECKING,
	 * DOWNLOADING and DONE, and a stop makes those transitions fail.
	 */
	private UpdaterStatus status = new UpdaterStatus();

	/**
	 * Stops delayed any connection to the update servers.
	 */
	public UpdaterStatus.AbortResponse attemptStopDownload() {
		Log.d(TAG, "Sending attempt stop command");
		// The downloader is interrupted only if the status actually reports stopped after the
		// request; the response is returned either way.
		UpdaterStatus.AbortResponse response = status.stop();
		if (status.isStopped()) {
			downloader.attemptStop();
		}
		return response;
	}

	/**
	 * Check if an update is needed or not. If one is available it will be downloaded and applied.
	 * Configuration set in the {@link Mavapi} service will be used.
	 * For more details @see {@link #download(MavapiConfig)}
	 *
	 * @return an updater result code
	 */
	public UpdaterResult download() {
		return download(Mavapi.getConfig());
	}

	/**
	 * Check if an update is needed or not. If one is available it will be downloaded and applied.
	 *
	 * <p>
	 * No changes will be made if an error occurs or no update is available.
	 * </p>
	 *
	 * @param config complete configuration for update
	 * @return an updater result code
	 */
	public UpdaterResult download(MavapiConfig config) {
		UpdaterResult result = UpdaterResult.DONE;

		// Cleared before validation so a stop from a previous run does not abort this one.
		status.reset();

		if (config == null) {
			Log.e(TAG, "No configuration found");
			return UpdaterResult.ERROR_BAD_CONFIGURATION;
		}

		String installPath = config.getInstallPath();
		File installPathDir = new File(installPath);

		if (config.getTargetModules().size() == 0) {
			Log.e(TAG, "No modules to update");
			return UpdaterResult.ERROR_BAD_CONFIGURATION;
		}

		if (config.getUpdateServers().size() == 0) {
			Log.e(TAG, "No update servers set");
			return UpdaterResult.ERROR_BAD_CONFIGURATION;
		}

		// some basic checks to fail fast if the modules or locations are not valid
		for (String targetModule : config.getTargetModules()) {
			if (!modules.containsKey(targetModule)) {
				Log.e(TAG, "Unknown module " + targetModule);
				return UpdaterResult.ERROR_BAD_CONFIGURATION;
			}
		}
		// Fails if a stop was requested, so an abort is reported before any directory is created.
		if (!status.trySetStatus(UpdaterStatus.STATUS.CHECKING)) {
			return UpdaterResult.ERROR_USER_ABORT;
		}

		// mkdirs runs only when the directory is missing; a failed creation is treated as a bad
		// configuration.
		if (!installPathDir.exists() && !installPathDir.mkdirs()) {
			Log.e(TAG, "Could not prepare install path " + installPathDir.getAbsolutePath());
			return UpdaterResult.ERROR_BAD_CONFIGURATION;
		}

		// List of servers to try to get the update from
		// If a download error occurs drop to the next one
		List<MavapiConfig.UpdateServer> servers = config.getUpdateServers();
		if (config.isRandomizeUpdateServerList()) {
			// Reorders the list returned by the configuration, so servers are tried in random
			// order.
			Collections.shuffle(servers);
		}

		// Prepare for update, the VDF module first
		if (config.getTargetModules().contains("axvdf-common-int")) {
			result = modules.get("axvdf-common-int").beforeUpdate(config, config.getAppContext());
			if (result != UpdaterResult.DONE) {
				return result;
			}
		}
		for (String moduleId : config.getTargetModules()) {
			// A stop is checked before each module, so later hooks are not run once aborted.
			if (status.isStopped()) {
				return UpdaterResult.ERROR_USER_ABORT;
			} else if (moduleId.equals("axvdf-common-int")) {
				continue;
			}
			result = modules.get(moduleId).beforeUpdate(config, config.getAppContext());
			if (result != UpdaterResult.DONE) {
				return result;
			}
		}

		final String agent = String.format(Locale.US, "@AUVI@1.0;MAVAPI-MAVUpdate/%s.%d (%s; MAVAPI; ; AVE %s; VDF %s; %s %d (%s %s %s) %s; ; ; ; ; ; ; )",
				"2.7.0",
				282,
				config.getProductCode(),
				ModuleVDF.getEngineVersion(),
				ModuleVDF.getVdfVersion(),
				"Android API ",
				Build.VERSION.SDK_INT,
				Build.MANUFACTURER,
				Build.MODEL,
				Build.FINGERPRINT,
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(new Date()));

		// configures the downloader to be used again
		downloader.initialize(config);
		// Every request made by the downloader for this run carries this User-Agent built from the
		// product code, engine and VDF versions and device build data.
		downloader.setAdditionalHeader("User-Agent", agent);

		if (!status.trySetStatus(UpdaterStatus.STATUS.DOWNLOADING)) {
			return UpdaterResult.ERROR_USER_ABORT;
		}
		final long begin = System.currentTimeMillis();
		SharedPreferences userSettings = config.getAppContext()
				.getSharedPreferences("mavapi_pref", 0);
		// Expected download size in bytes; reset per server so the final log reports only the last
		// server tried.
		long size = 0;

		for (MavapiConfig.UpdateServer serverInfo : servers) {
			HashMap<String, List<FileEntry>> modulesFilesToDownload = new HashMap<>();
			HashMap<String, List<File>> originalModuleFiles = new HashMap<>();
			size = 0;
			try {
				boolean hasChanged = false;
				// collect information about updates
				for (String moduleId : config.getTargetModules()) {
					modulesFilesToDownload.put(moduleId, new ArrayList<FileEntry>());
					String resource = moduleId + ".info";
					String moduleInfo;
					try {
						// A 404 means the server does not know the module; this returns straight
						// out of the method, skipping rollback, cleanup and the afterUpdate hooks.
						// Other downloader errors are rethrown and end this server's attempt.
						moduleInfo = downloader.downloadInfo(moduleId, serverInfo.getAddress());
					} catch (Downloader.DownloaderException e) {
						Log.e(TAG, e.getMessage());
						if (e.errorCode != 404) {
							throw e;
						}
						// the module is not known by the server
						return UpdaterResult.ERROR_BAD_CONFIGURATION;
					}
					// The info text is written as "<module>.info.tmp" and only renamed to
					// "<module>.info" after all files downloaded, so the old info file stays valid
					// if anything fails.
					String updateInfoFilePath = FileUtils.writeTextToFile(new File(installPath, resource).getAbsolutePath() + ".tmp", moduleInfo);

					ModuleEntry moduleEntry = UpdateInfoParser.verifyAndParseFile(new File(updateInfoFilePath));
					// The module filters or checks the parsed entry; a non-DONE result is kept in
					// result, and the UpdaterException catch leaves it untouched so it becomes the
					// return code.
					result = modules.get(moduleId).beforeDownload(moduleEntry);
					if (result != UpdaterResult.DONE) {
						// Cannot process module
						throw new UpdaterException("Conditions for downloading " + moduleId + " where not met. Error " + result);
					}

					modulesFilesToDownload.get(moduleId).addAll(moduleEntry.files.values());
					// True once any module lists at least one file; with no files for any module
					// the update stops as up to date.
					hasChanged |= !modulesFilesToDownload.get(moduleId).isEmpty();
				}

				if (result == UpdaterResult.DONE && !hasChanged) {
					// Removes leftover ".bak" and ".tmp" files, including the just-written info
					// files; this return also skips the afterUpdate hooks.
					cleanup(config);
					// Already the latest files
					return UpdaterResult.UP_TO_DATE;
				}

				// Set before any file is renamed so a crash from here on can be undone by
				// tryRecover on the next start.
				userSettings.edit().putBoolean("UpdaterRollbackAvailable", true).apply();

				for (String moduleId : config.getTargetModules()) {

					ArrayList<File> files = new ArrayList<>();
					files.add(new File(config.getInstallPath(), moduleId + ".info"));
					for (FileEntry moduleFile : modulesFilesToDownload.get(moduleId)) {
						size += moduleFile.zipSize;
						// Only the part after the last "/" is used as the local name, e.g.
						// "dir/x.dat" gives "x.dat"; a name without "/" is kept whole since
						// lastIndexOf returns -1.
						files.add(new File(modules.get(moduleId).installPath(), moduleFile.name.substring(moduleFile.name.lastIndexOf("/") + 1)));
					}

					// Renames the info file and each file to be replaced to a ".bak" copy; a null
					// result stops the attempt with ERROR_BACKUP.
					List<File> backupFiles = FileUtils.addExtension(files, ".bak");
					if (backupFiles != null) {
						originalModuleFiles.put(moduleId, backupFiles);
					} else {
						result = UpdaterResult.ERROR_BACKUP;
						throw new UpdaterException("Failed to create backup");
					}
				}

				// starts to download the files
				for (String moduleId : config.getTargetModules()) {
					for (FileEntry moduleFile : modulesFilesToDownload.get(moduleId)) {
						downloader.downloadFile(moduleFile, modules.get(moduleId).installPath(), serverInfo.getAddress());
					}
				}

				// A stop that arrived during downloading makes this fail, and the attempt then
				// rolls back as a user abort.
				if (!status.trySetStatus(UpdaterStatus.STATUS.DONE)) {
					throw new Downloader.UserAbortException("Force stop call");
				}
				for (String moduleId : config.getTargetModules()) {
					File downloadedFile = new File(config.getInstallPath(), moduleId + ".info.tmp");
					if (downloadedFile.exists()) {
						downloadedFile.renameTo(new File(config.getInstallPath(), moduleId + ".info"));
					}
				}

				for (String moduleId : config.getTargetModules()) {
					// A failing module keeps its result code as the return value, and the whole
					// update is rolled back.
					result = modules.get(moduleId).afterDownload();
					if (result != UpdaterResult.DONE) {
						throw new UpdaterException("Failed to apply changes for " + moduleId + ". Error: " + result);
					}
				}
				// Cleared only after all modules applied their changes; failures clear it in the
				// rollback branch instead.
				userSettings.edit().remove("UpdaterRollbackAvailable").apply();
			} catch (FailedValidationException e) {
				Log.e(TAG, "Content validation failed. " + e.getMessage());
				result = UpdaterResult.ERROR_VALIDATION;
			} catch (SSLPeerUnverifiedException e) {
				Log.e(TAG, "SSL Pinning error: " + e.getMessage());
				result = UpdaterResult.ERROR_SSL_PINNING_FAILED;
			} catch (IOException e) {
				Log.e(TAG, "I/O error: " + e.getMessage());
				result = UpdaterResult.ERROR_DOWNLOAD;
			} catch (ParseException e) {
				Log.e(TAG, "Unrecognized content - module information could not be parsed");
				result = UpdaterResult.ERROR_PARSE;
			} catch (UpdaterException e) {
				Log.e(TAG, e.getMessage());
			} catch (Downloader.UserAbortException e) {
				Log.e(TAG, "Downloader: " + e.getMessage());
				result = UpdaterResult.ERROR_USER_ABORT;
			} catch (Downloader.DownloaderException e) {
				Log.e(TAG, "Downloader: " + e.getMessage());
				result = UpdaterResult.ERROR_DOWNLOAD;
			} catch (ExceptionInInitializerError e) {
				Log.e(TAG, "Cannot access library. " + e.getMessage());
				result = UpdaterResult.ERROR_INITIALIZATION_REQUIRED;
			} catch (Exception e) {
				Log.e(TAG, "Unknown exception received", e);
				result = UpdaterResult.ERROR_INTERNAL;
			} finally {
				// Runs after every catch so that an error caused by a stop is reported as a user
				// abort rather than a download or I/O error.
				if (status.isStopped() && result != UpdaterResult.ERROR_USER_ABORT) {
					Log.w(TAG, "The return code was updated to user abort ");
					result = UpdaterResult.ERROR_USER_ABORT;
				}
			}

			// On success the ".bak" copies are no longer needed and are deleted.
			if (result == UpdaterResult.DONE) {
				for (String module : config.getTargetModules()) {
					FileUtils.deleteFiles(originalModuleFiles.get(module));
				}
			} else {
				Log.w(TAG, "Update failed, reverting back changed files");
				for (String module : config.getTargetModules()) {
					// Modules not reached while collecting info have no downloaded files to
					// remove.
					if (!modulesFilesToDownload.containsKey(module)) {
						continue;
					} else if (module.equals("axvdf-common-int") && ((ModuleVDF) modules.get("axvdf-common-int")).noInitialVDFsFound()) {
						Log.i(TAG, "No VDF files where present before update. " +
								"Keeping the downloaded files to avoid downloading them again next time.");
						continue;
					}
					for (FileEntry moduleFile : modulesFilesToDownload.get(module)) {
						// A module whose backup was never made keeps its files, since deleting
						// them would leave nothing to restore.
						if (!originalModuleFiles.containsKey(module)) {
							continue;
						}
						String fileName = moduleFile.name.substring(moduleFile.name.lastIndexOf("/") + 1);
						FileUtils.deleteFile(
								new File(modules.get(module).installPath(), fileName));
					}
				}
				for (String module : config.getTargetModules()) {
					// Renaming ".bak" copies back restores the previous files and info file.
					FileUtils.removeExtension(originalModuleFiles.get(module), ".bak");
				}
				userSettings.edit().remove("UpdaterRollbackAvailable").apply();
			}
			cleanup(config);
			// Only ERROR_DOWNLOAD moves on to the next server; success and every other error end
			// the loop, since another server would not change them.
			if (result != UpdaterResult.ERROR_DOWNLOAD) {
				// download finished or has other error than download - don't attempt in the next server
				break;
			}
		}

		// Every target module is told the final result, whether the update succeeded or not.
		for (String moduleId : config.getTargetModules()) {
			if (modules.containsKey(moduleId)) {
				modules.get(moduleId).afterUpdate(result);
			}
		}

		// Times are in seconds and sizes in MB, e.g. 3145728 bytes logs as 3.00MB; the expected
		// size is the compressed sizes listed by the last server tried.
		Log.d(TAG, String.format("Update finished %s. Time took %.2fs. Expected to download %.2fMB. Downloaded %.2fMB. ",
				result == UpdaterResult.DONE ? "successfully" : "with error",
				(float) (System.currentTimeMillis() - begin) / 1000,
				(float) size / (1024 * 1024),
				(float) downloader.getTotalDownloadSize() / (1024 * 1024)));

		return result;
	}

	/**
	 * Collects the common install path and each target module's own path, then deletes every file
	 * ending in ".bak" or ".tmp" in them; unreadable directories are skipped.
	 */
	private static void cleanup(MavapiConfig config) {
		ArrayList<String> directories = new ArrayList<>();
		directories.add(config.getInstallPath());

		for (String moduleId : config.getTargetModules()) {
			directories.add(modules.get(moduleId).installPath(config));
		}

		for (String path : directories) {
			String[] files = new File(path).list();

			if (files == null) {
				continue;
			}

			for (String fileName : files) {
				if (fileName.endsWith(".bak") || fileName.endsWith(".tmp")) {
					FileUtils.deleteFile(new File(path, fileName));
				}
			}
		}
	}

	/**
	 * Restores an interrupted update when the rollback flag is set: every ".bak" file in each
	 * registered module's install path is renamed without the suffix, e.g. "x.bak" becomes "x".
	 * Leftovers are then removed by cleanup and the flag is cleared even if a rename failed.
	 */
	static void tryRecover(SharedPreferences userSettings) {
		if(!userSettings.getBoolean("UpdaterRollbackAvailable", false)){
			return;
		}
		Log.i(TAG, "Recovering from broken update");
		for (String moduleID : modules.keySet()) {
			File modulelFolder = new File(modules.get(moduleID).installPath(Mavapi.getConfig()));

			File[] files = modulelFolder.listFiles();
			if (files == null) {
				Log.w(TAG,
						String.format("Failed to recover file in '%s' for module '%s'. Failed to check content of" +
								" the path", modulelFolder.getAbsolutePath(), moduleID));
				continue;
			}

			for (File backupFiles : files) {
				if (backupFiles.getName().endsWith(".bak")) {
					// replace removes every ".bak" occurrence in the name, not only the trailing
					// one.
					File newFile = new File(modulelFolder, backupFiles.getName().replace(".bak", ""));
					if (!backupFiles.renameTo(newFile)) {
						Log.e(TAG, String.format("Failed to recover %s. Run Updater" +
								" to fix '%s' module", newFile.getAbsolutePath(), moduleID));
					}
				}
			}
		}
		cleanup(Mavapi.getConfig());
		userSettings.edit().remove("UpdaterRollbackAvailable").apply();
		Log.i(TAG, "Finished recovery");
	}

	/**
	 * @param moduleId the module whose local index file is compared
	 * @param remoteIndex the newest index
	 * @return true if a new version is available (different from the one that is available)
	 */
	@Deprecated
	protected boolean hasModuleIndexChanged(MavapiConfig config, String moduleId, ModuleIndex remoteIndex) {
		try {
			File localIndexFile = new File(String.format("%s/%s.idx", config.getInstallPath(), moduleId));
			if (localIndexFile.exists()) {
				ModuleIndex localIndex = ModuleIndex.Parse.fromString(Okio.buffer(Okio.source(localIndexFile)).readUtf8());
				return !localIndex.equals(remoteIndex);
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to check module index", e);
		}

		return true;
	}

	/**
	 * Signals a failed module step with a message naming the module and its result; the catch logs
	 * only the message, and the return code comes from the local result variable.
	 */
	class UpdaterException extends Exception {
		public UpdaterResult code = UpdaterResult.DONE;

		UpdaterException(String message) {
			super(message);
		}
	}

}
