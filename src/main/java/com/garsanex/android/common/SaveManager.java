/*
 * Stores the player profile in app-private files named profileN.sav, each holding an Adler32
 * checksum seeded with checksumKey, followed by the serialized HashMap. Construction reads the
 * stored version code to detect a first run, records a newer build version, and copies
 * profile0.sav to an updbackup file after an upgrade. saveProfile shifts older saves up one slot
 * before writing profile0.sav. loadFirstProfile tries profile0 to profile5 in order, deletes each
 * one that fails, and remembers the one that loads as currentFile for saveBackup.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

public class SaveManager {

	private Activity activity;
	
	/**
	 * Fed into Adler32 before the data on both write and load; a different key makes every
	 * existing save fail with error code 2.
	 */
	private String checksumKey;
	
	private boolean firstRun;
	private boolean versionChanged;
	/**
	 * Set only when a newer build is detected: -1 on a first run, otherwise the old version code;
	 * it stays 0 when the version is unchanged.
	 */
	private int previousVersion;
	
	/**
	 * Null until loadFirstProfile succeeds.
	 */
	private String currentFile;
	
	public SaveManager(Activity activity, String checksumKey) {
		this.activity = activity;
		this.checksumKey = checksumKey;
		// firstRun must be read before checkVersionChanged stores the new versionCode, or a first
		// run would never be seen.
		this.firstRun = (readSavedVersion() == -1);
		
		checkVersionChanged();
		backupOnVersionChange();
	}
	
	public boolean isFirstRun() {
		return firstRun;
	}
	
	public String getCurrentFile() {
		return currentFile;
	}
	
	private int readSavedVersion() {
		SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);		
		return prefs.getInt("versionCode", -1);
	}
	
	/**
	 * Updates the stored version only when it is lower than the build's: with 41 stored and build
	 * 42, it writes 42 and sets previousVersion to 41. A downgrade leaves the stored value and the
	 * flag unchanged.
	 */
	private boolean checkVersionChanged() {
 		int versionCode = AndroidHelpers.getBuildVersion(activity);
 		int savedVersion = readSavedVersion();
		
		if (savedVersion < versionCode) {
			SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("versionCode", versionCode);
			edit.commit();
			
			previousVersion = savedVersion;
			versionChanged = true;
		} 
		
		return versionChanged;
	}
	
	/**
	 * Skipped on a first run. Otherwise profile0.sav is copied to updbackup_<build>.sav, such as
	 * updbackup_42.sav, and copy failures are only logged.
	 */
	public void backupOnVersionChange() {
		if (!firstRun && versionChanged) {
			Log.v("SaveManager", "backup on new ver");
 			createBackup(profileFileName(0), "updbackup_" + AndroidHelpers.getBuildVersion(activity), null);			
		}
	}

	public void saveBackup(HashMap<String, Object> meta) {
		if (currentFile != null)
			createBackup(currentFile, "backup_" + AndroidHelpers.getBuildVersion(activity), meta);
	}
	
	/**
	 * Error codes set by loadProfile: 0 none, 1 file not found, 2 checksum mismatch, 3 any other
	 * exception, with its stack trace as the message.
	 */
	public class LoadErrorInfo {
		private int errorCode = 0;
		private String message;
		
		public int getErrorCode() {
			return errorCode;
		}
		
		public String getMessage() {
			return message;
		}

		public int getErrCode() {
			return getErrorCode();
		}

		public String getDesc() {
			return getMessage();
		}
		
		public void setErrorCode(int error) {
			errorCode = error;
		}
		
		public void setMessage(String msg) {
			message = msg;
		}
	}
	
	/**
	 * Reads the layout written by writeSaveFile. The outer stream yields the stored checksum, and
	 * the inner ObjectInputStream reads through a CheckedInputStream seeded with checksumKey, so
	 * the checksum covers exactly the bytes the profile was read from. The comparison happens
	 * after readObject, and a mismatch discards the profile.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> loadProfile(String fileName, LoadErrorInfo error)
	{
		HashMap<String, Object> profile = null;
		
		try {
			FileInputStream fis = activity.openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			
			long checksumValue = ois.readLong();
			
			Checksum checksum = new Adler32();
			checksum.update(checksumKey.getBytes(), 0, checksumKey.length());

			CheckedInputStream cisChk = new CheckedInputStream(ois, checksum);
			ObjectInputStream oisChk = new ObjectInputStream(cisChk);
						
			profile = (HashMap<String, Object>)oisChk.readObject();
			
			ois.close();
			fis.close();
			
			if (checksumValue != checksum.getValue()) {
				if (error != null) {
					error.setErrorCode(2);
				}
				profile = null;
			}
			
		} catch (FileNotFoundException e) {
			if (fileName != null) {
				Log.v("SaveManager", "file not found: " + fileName);
			}
			if (error != null) {
				error.setErrorCode(1);
			}
		} catch (Exception e) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(os);
			e.printStackTrace(ps);
			if (error != null) {
				error.setErrorCode(3);
				error.setMessage(os.toString());
			}
			e.printStackTrace();
		}
		
		return profile;
	}

	public HashMap<String, Object> readSaveDictFromPath(String fileName, LoadErrorInfo error) {
		return loadProfile(fileName, error);
	}

	public HashMap<String, Object> loadGameDict(ArrayList<LoadErrorInfo> errors) {
		return loadFirstProfile(errors);
	}

	public HashMap<String, Object> loadFirstProfile(ArrayList<LoadErrorInfo> errors) {
		HashMap<String, Object> profile = null;
	
		// Inclusive bound: six files, profile0.sav to profile5.sav.
		for (int i = 0; i <= 5; i++) {
            String fileName = profileFileName(i);
            LoadErrorInfo error = new LoadErrorInfo();
            profile = loadProfile(fileName, error);
            if (profile != null) {
            	currentFile = fileName;
                break;
            } else {
                if (errors != null) {
                	errors.add(error);
                }
                // Failed files are deleted, including ones with a bad checksum, so the next older
                // slot is tried. If all six fail, null is returned and currentFile is unchanged.
                activity.deleteFile(fileName);
            }
        }
		
		return profile;
	}
	
	public static String profileFileName(int i) {
		return String.format("profile%d.sav", i);
	}
	
	private static String indexedFileName(String base, int i) {
		return base + i + ".sav";
	}
	
	/**
	 * Two passes. The first fills each missing slot from 0 to 4 with the next existing higher
	 * slot. The second shifts 4 to 5 down to 0 to 1, replacing any existing target, so the old
	 * slot 5 is lost and slot 0 is left free. Example: with profile0 and profile2, pass one moves
	 * 2 to 1, and pass two moves 1 to 2 and 0 to 1.
	 */
	private void rotateBackups(String base) {
		File savePath = activity.getFilesDir();
		String fileName = null;
		
		for (int i = 0; i < 5; ++i) {
			fileName = indexedFileName(base, i);
			
			File file = new File(savePath, fileName);			
			if (file.exists())
				continue;
			
			for (int j = i + 1; j <= 5; ++j) {
				String nextFileName = indexedFileName(base, j);
								
				File nextFile = new File(savePath, nextFileName);
				if (nextFile.exists()) {
					nextFile.renameTo(file);
					break;
				}
			}
		}
		
		for (int i = 4; i >= 0; --i) {
			fileName = indexedFileName(base, i);			
			String nextName = indexedFileName(base, i + 1);
			
			File file = new File(savePath, fileName);
			if (!file.exists())
				continue;
			
			File nextFile = new File(savePath, nextName);
			if (nextFile.exists()) {
				nextFile.delete();
			}
			
			file.renameTo(nextFile);
		}		
	}
	
	public boolean saveProfile(HashMap<String, Object> profile)
	{
		return writeSaveFile(profile, profileFileName(0), true);
	}
	
	public boolean saveGame(HashMap<String, Object> profile)
	{
		return saveProfile(profile);
	}

	/**
	 * Serializes into memory first, so a failure there returns false before any file is moved or
	 * written. The checksum is always written; withChecksum only controls rotation. The file holds
	 * an outer ObjectOutputStream with the long checksum, followed by the raw inner stream bytes.
	 */
	public boolean writeSaveFile(HashMap<String, Object> profile, String fileName, boolean withChecksum)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Checksum checksum = new Adler32();
			checksum.update(checksumKey.getBytes(), 0, checksumKey.length());
			
			CheckedOutputStream cosChk = new CheckedOutputStream(bos, checksum);
			ObjectOutputStream osChk = new ObjectOutputStream(cosChk);
			osChk.writeObject(profile);
			osChk.close();
			
			long checksumValue = checksum.getValue();
			// Rotation happens before the write, so if writing then fails, the previous save is
			// already in profile1.sav, where loadFirstProfile finds it.
			if (withChecksum) {
				rotateBackups("profile");
			}
			
			FileOutputStream fos = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeLong(checksumValue);
			os.write(bos.toByteArray());
			os.close();
			return true;
		} catch (IOException e) {
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Copies sourceFile to targetFile + ".sav". If meta is given, it also writes targetFile +
	 * ".meta" as "key:value" pairs in HashMap iteration order. Any exception is logged and not
	 * rethrown.
	 */
	public void createBackup(String sourceFile, String targetFile, HashMap<String, Object> meta) {
		if (sourceFile == null || targetFile == null)
			return;
		
		try {
			File file1 = new File(activity.getFilesDir(), sourceFile);
			String fileName = targetFile + ".sav";
			File file2 = new File(activity.getFilesDir(), fileName);
		    FileUtils.copyFile(file1, file2);
		    
		    if (meta != null) {
			    StringBuilder metaBuilder = new StringBuilder(200);
			    Set<String> keys = meta.keySet();
			    int idx = 0;
			    int size = keys.size();
			    for (String key : keys) {
			    	metaBuilder.append(key)
			    				.append(":")
			    				.append(meta.get(key));
			    	++idx;
			    	// Adds a comma only between entries: {a=1, b=2} gives "a:1,b:2".
			    	if (idx < size)
			    		metaBuilder.append(",");
			    }
			    
			    String metaName = targetFile + ".meta";
			    file2 = new File(activity.getFilesDir(), metaName);
			    FileWriter fwMeta = new FileWriter(file2);
			    fwMeta.write(metaBuilder.toString());
			    fwMeta.close();
		    }
		    
		} catch (Exception e) {
		    Log.e("createBackup", "failed to backup " + sourceFile + " to " + targetFile);
		} 	
	}
	
	public void makeFileBackup(String sourceFile, String targetFile, HashMap<String, Object> meta) {
		createBackup(sourceFile, targetFile, meta);
	}

	public void createOnLoadBackup(HashMap<String, Object> meta) {
		saveBackup(meta);
	}

	public String getLoadedFileName() {
		return getCurrentFile();
	}

	public boolean isUpdated() {
		return isVersionChanged();
	}

	public int updatedVersionCode() {
		return getPreviousVersion();
	}

	public boolean isVersionChanged() {
		return versionChanged;
	}
	
	public int getPreviousVersion() {
		return previousVersion;
	}
}
