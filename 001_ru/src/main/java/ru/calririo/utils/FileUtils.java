/*
 * Helpers for app files: copying picked content into a file, decoding down-sampled bitmaps,
 * closing streams, and locating and clearing the app's external temp folder. The temp folder sits
 * under the app's external files directory. The directory getters throw
 * ExternalMemoryUnAvailableException unless storage is mounted read-write. getTempFile and
 * getAvatarFile build on getAppExternalTempDir, and clearTempDir swallows that exception.
 */
package ru.calririo.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.calririo.WomanApp;
import ru.calririo.exceptions.ExternalMemoryUnAvailableException;

public class FileUtils {
	public static final String APP_PARAMS_CACHE_FILE = "app_params.obj";
	public static final String RUBRICS_CACHE_FILE = "rubrics.obj";
	public static final String HOROSCOPES_CACHE_FILE = "horoscopes.obj";
	public static final String TEMP_FOLDER = "temp";
	public static final String IMAGE_CACHE_FOLDER = "images";
	public static final String CAMERA_AVATAR_FILE = "fotoFromCamera.png";

	public static File saveIntentDataToImageFile(Context context, Intent data, File destination) {

		// A null destination copies nothing and returns null. An I/O error is only printed, and
		// the destination is still returned, possibly partly written.
		if (destination != null) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = context.getContentResolver().openInputStream(data.getData());
				os = new FileOutputStream(destination);
				// Copies the content behind the intent's data URI in 1 KB chunks. read returns -1
				// at the end, which ends the loop.
				byte[] buffer = new byte[1024];
				int length = is.read(buffer, 0, buffer.length);
				while (length > 0) {
					os.write(buffer, 0, length);
					length = is.read(buffer, 0, buffer.length);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return destination;
	}

	public static Bitmap decodeFile(String pathName, int maxSize) {
		Bitmap result = null;
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions without allocating pixels. The file is
			// reopened for the second pass because the first stream has been consumed.
			o.inJustDecodeBounds = true;
			File file = new File(pathName);
			FileInputStream stream1 = new FileInputStream(file);
			try {
				BitmapFactory.decodeStream(stream1, null, o);
			} finally {
				stream1.close();
			}

			//Find the correct scale value, a power of 2
			int scale = 1;
			// Doubles the scale while halving again keeps both sides at least maxSize. E.g.
			// 2000x1500 with maxSize 400: at scale 1, 1000 and 750 pass, so scale becomes 2; at
			// scale 2, 500 and 375 fail, so the decode uses scale 2, about 1000x750.
			while (o.outWidth / scale / 2 >= maxSize && o.outHeight / scale / 2 >= maxSize) {
				scale *= 2;
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream stream2 = new FileInputStream(file);
			try {
				result = BitmapFactory.decodeStream(stream2, null, o2);
			} finally {
				stream2.close();
			}
		} catch (IOException e) {
			//ignore
		}
		// Null when the file cannot be opened or the image cannot be decoded.
		return result;
	}

	/** Closes the stream, if any, ignoring a failure to close. */
	public static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static boolean isExternalMemoryAvailable() {
		String state = Environment.getExternalStorageState();
		// Only read-write mounted storage counts as available; read-only media returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			return false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			return false;
		}
	}

	public static void clearDir(File directory) {
		if(directory != null && directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				// Empties each subdirectory before deleting it, since a non-empty directory cannot
				// be deleted. The directory passed in is kept and only its contents are removed.
				for (File file : files) {
					if (file.isFile()) {
						file.delete();
					} else if (file.isDirectory()) {
						clearDir(file);
						file.delete();
					}
				}
			}
		}
	}

	public static void clearTempDir() {
		try {
			clearDir(getAppExternalTempDir());
		} catch (ExternalMemoryUnAvailableException e) {}
	}


	public static File getAppExternalCacheDir() throws ExternalMemoryUnAvailableException {
		// getExternalFilesDir can return null. Both a null directory and unmounted storage end in
		// the exception.
		File extDir = WomanApp.getInstance().getExternalFilesDir(null);
		if(extDir != null) {
			if (!isExternalMemoryAvailable()) {
				extDir = null;
			}
		}
		if(extDir == null) {
			throw new ExternalMemoryUnAvailableException();
		}
		return extDir;
	}

	/**
	 * @return temp file dir or throw exception if error occurred
	 */
	public static File getAppExternalTempDir() throws ExternalMemoryUnAvailableException {
		// Rechecks the storage state and creates the temp folder on first use.
		File dir = new File(getAppExternalCacheDir(), FileUtils.TEMP_FOLDER);
		if(dir != null) {
			if (!isExternalMemoryAvailable()) {
				dir = null;
			} else if(!dir.exists()) {
				dir.mkdirs();
			}
		}
		if(dir == null) {
			throw new ExternalMemoryUnAvailableException();
		}
		return dir;
	}

	/**
	 * Universal Container for images cache files
	 */
	public static File getImageCacheDir() {
		// Resolves Android/data/<package>/cache/images through Universal Image Loader's
		// StorageUtils.
		return StorageUtils.getOwnCacheDirectory(WomanApp.getInstance(), "Android/data/" + WomanApp.getInstance().getPackageName() + "/cache/" + IMAGE_CACHE_FOLDER);
	}

	public static File getAvatarFile() throws ExternalMemoryUnAvailableException {
		return getTempFile(CAMERA_AVATAR_FILE);
	}

	public static File getTempFile(String fileName) throws ExternalMemoryUnAvailableException {
		File file = new File(getAppExternalTempDir(), fileName);
		File fileDir = file.getParentFile();
		// Throws if the parent folder is missing and cannot be created.
		if (fileDir == null || !(fileDir.exists() || fileDir.mkdirs())) {
			throw new ExternalMemoryUnAvailableException();
		}
		return file;
	}

	public static String getFileNameFromDate() {
		// The quoted '.png' is a literal suffix. hh is the 12-hour field, and the formatter uses
		// the default locale and zone.
		Format formatter = new SimpleDateFormat("yyyy.MM.dd_hh.mm.ss'.png'");
		return formatter.format(new Date());
	}
}
