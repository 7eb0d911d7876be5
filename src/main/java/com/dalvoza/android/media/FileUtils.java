package com.dalvoza.android.media;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
* The file read and write related information
*/
public class FileUtils {
	/**Common image format [jpg]*/
	public static final String IMAGE_FORMAT_JPEG = ".jpg";
	public static final String IMAGE_SUFFIX_JPEG = "jpg";
	public static final String IMAGE_SUFFIX_PNG = "png";
	/**Common audio format [amr]*/
	public static final String AUDIO_FORMAT = ".amr";
	public static final String AUDIO_SUFFIX = "amr";
	/**Common video format [mp4]*/
	public static final String VIDEO_FORMAT = ".mp4"; 
	public static final String VIDEO_SUFFIX = "mp4";
	
	/**The type of resource [image]*/
    public static final int TYPE_IMAGE = 0;
    /**The type of resource [audio]*/
    public static final int TYPE_AUDIO = 1;
    /**The type of resource [video]*/
    public static final int TYPE_VIDEO = 2;
    /**The type of resource [download]*/
    public static final int TYPE_DOWNLOAD = 3;
    
    /**The type of resource [image]*/
    public static final String FILE_TYPE_IMAGE = "IMAGE";
    /**The type of resource [audio]*/
    public static final String FILE_TYPE_AUDIO = "AUDIO";
    /**The type of resource [video]*/
    public static final String FILE_TYPE_VIDEO = "VIDEO";
    
    /**Camera directory*/ 
    private final static String CAMERA_DIR = "/dcim/";
    /**File coding format*/
    private static final String CHARSET = "UTF-8";
    
    /**
	 * Writing content to a file
	 * 
	 * @param context
	 *            The context of current
	 * @param fileName
	 *            The path of the file
	 * @param dataSources
	 *            The content to be written
	 */
	public static void writeToFile(Context context, String fileName, String dataSources) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file of this name in the app's internal storage.
			// The name must not contain a path separator.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			// Failures are only printed, so the caller gets no signal that nothing, or only part,
			// was written.
			fos.write(dataSources.getBytes(CHARSET));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fos);
		}
	}

	/**
	 * Read the contents of a file
	 * 
	 * @param context
	 *            The context of current
	 * @param fileName
	 *            The path of the file
	 * @return the contents of this file
	 */
	public static String readFromFile(Context context, String fileName) {
		// Stays null when the file is missing or a read fails. An existing empty file gives ""
		// instead.
		String fileContents = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    byte[] data = new byte[1024];
		    int count = -1;
		    while ((count = fis.read(data)) != -1)
		      baos.write(data, 0, count);
		    // Decoded with the platform default charset, which on Android is UTF-8, the same
		    // charset writeToFile uses.
		    fileContents = baos.toString();
		    baos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fis);
		}
		return fileContents;
	}

    /**
	 * According to the medium file path is converted to the byte []
	 * @param filePath resource path
	 * @return byte[] The result
	 */
	public static byte[] getByteArrayByFilePath(String filePath) {
		byte[] rBytes = null;
		File file = new File(filePath);
		// Returns null when external storage is not mounted read/write, even for a file elsewhere.
		// It also returns null for a missing file, or one longer than Integer.MAX_VALUE bytes, the
		// most a byte array can hold.
		if (!isExternalStorageAvailable() || !file.exists() || file.length() > Integer.MAX_VALUE) {
			return rBytes;
		}
		ByteArrayOutputStream out = null;
		FileInputStream inBuffer = null;
		try {
			inBuffer = new FileInputStream(file);
			out = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inBuffer.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			rBytes = out.toByteArray();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(inBuffer);
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rBytes;
	}

	/** Closes the stream, if any, on every path; a failed close is only printed. */
	public static void close(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
     * Checks if external storage is available for read and write
     * @return TRUE:available
     */
    public static boolean isExternalStorageAvailable()
    {
        // Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state give false.
        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        return false;
    }
    
	/**
	 * Returns subDir under the public external directory for type, creating it if needed. Gives
	 * null when storage is unavailable, type is not one of the four TYPE_ constants, or mkdirs
	 * fails. The unavailable case also shows a toast.
	 */
	private static File createFileStorageDir(Context context, int type, String subDir)
	{

	       File fileStorageDir = null;
	       if (false == isExternalStorageAvailable()) {  
	        	ToastUtils.shortToast(context, "External storage is not mounted READ/WRITE!");
	    		LogUtils.d(context, "External storage is not mounted READ/WRITE!");
	        } else {  
	        	switch (type) {
				case TYPE_IMAGE:
					// getExternalStoragePublicDirectory needs API level 8, so older devices fall
					// back to CAMERA_DIR under the storage root.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						fileStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), subDir);
					} else {
						fileStorageDir = new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + subDir);
					}
					break;
				case TYPE_AUDIO:
					fileStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), subDir);
					break;
				case TYPE_VIDEO:
					fileStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), subDir);
					break;
				case TYPE_DOWNLOAD:
					fileStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), subDir);
					break;
				}
	        	// An existing directory is returned as is. mkdirs also creates any missing
	        	// parents.
	        	if (null != fileStorageDir && false == fileStorageDir.exists()) {
					if (false == fileStorageDir.mkdirs()) {
						LogUtils.e(context, "Failed to create directory!");
						fileStorageDir = null;
					}
	        	}
	        }
	       
	       return fileStorageDir;
	}
	
	/**
	 * Builds prefix + (subPath or timestamp) + extension in the type's directory. For example,
	 * TYPE_VIDEO with subPath "clip1" gives "VID_clip1.mp4". Only TYPE_IMAGE, TYPE_AUDIO and
	 * TYPE_VIDEO set mediaFile; any other type gives null.
	 */
	public static File createMediaFile(Context context, int type, String subDir, String subPath)
	{
		File mediaFile = null;
		File fileStorageDir = null;
		StringBuffer mediaPath = new StringBuffer();
		String timeStamp = null;
		if (StringUtils.isEmpty(subPath)) {
			// The timestamp has one-second resolution, so two calls within the same second build
			// the same name and get the same file. The fixed locale keeps the digits independent
			// of the device locale.
			timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
		}

		switch (type) {
		case TYPE_IMAGE:
			fileStorageDir = createFileStorageDir(context, TYPE_IMAGE, subDir);
			mediaPath.append("IMG_").append(!StringUtils.isEmpty(subPath)?subPath:timeStamp).append(IMAGE_FORMAT_JPEG);
			// When the directory is null, File(null, name) resolves the name relative to the
			// working directory.
			mediaFile = new File(fileStorageDir, mediaPath.toString());
			break;
		case TYPE_AUDIO:
			fileStorageDir = createFileStorageDir(context, TYPE_AUDIO, subDir);
			mediaPath.append("AUD_").append(!StringUtils.isEmpty(subPath)?subPath:timeStamp).append(AUDIO_FORMAT);
			mediaFile = new File(fileStorageDir, mediaPath.toString());
			break;
		case TYPE_VIDEO:
			fileStorageDir = createFileStorageDir(context, TYPE_VIDEO, subDir);
			mediaPath.append("VID_").append(!StringUtils.isEmpty(subPath)?subPath:timeStamp).append(VIDEO_FORMAT);
			mediaFile = new File(fileStorageDir, mediaPath.toString());
			break;
		}
		
		//Create the file if it does not exist yet
		if (null != mediaFile && false == mediaFile.exists()) {
			try {
				mediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				LogUtils.e(context, e.getMessage());
			}
		}
		
		return mediaFile;
		
	}
}
