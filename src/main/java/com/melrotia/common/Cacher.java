/*
 * Persists objects by Java serialization in app-private files and reads them back. It decodes
 * bitmaps from the app's files directory, optionally scaled to a width or height limit. It also
 * purges files that have not been modified for a given age. Failures are logged and reported as
 * false or null rather than thrown.
 */
package com.melrotia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Cacher {
		

	/**
	 * Returns false if opening, writing, syncing or closing raises an IOException; MODE_PRIVATE
	 * replaces any earlier content of the file.
	 */
	public static boolean writeObjectToFile(Context context, Object objectToWrite, String filename) {
        ObjectOutputStream objectOut = null;
        boolean bSuccess = true;
        try {
        	FileOutputStream fileOut = context.openFileOutput( filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(objectToWrite);
            // Forces the written bytes to storage before the stream is closed, so a later read
            // sees the whole object.
            fileOut.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            bSuccess = false;
        } finally {
        	if (objectOut != null)
	            try {
	                objectOut.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	                // Returning here overrides bSuccess, so a failed close reports failure even
	                // when the write went through.
	                return false;
	            }
        }
        
        return bSuccess;
    }
	
	/**
	 * Returns null when the file is missing, cannot be read or holds a class unknown here; the
	 * caller must cast the result.
	 */
	public static Object readObjectFromFile(Context context, String filename) {
        Object objectToRead = null;
        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;
        try {
        	fileIn = context.getApplicationContext().openFileInput(filename);
            objectIn = new ObjectInputStream(fileIn);
            objectToRead = objectIn.readObject();
        } catch (FileNotFoundException e) {
        	DebugHelper.e(e);
        } catch (IOException e) {
        	DebugHelper.e(e);
        } catch (ClassNotFoundException e) {
        	DebugHelper.e(e);
        } finally {
        	// Closing objectIn also closes fileIn; the else branch covers the case where the file
        	// opened but its stream header could not be read.
        	if (objectIn != null)
	            try {
	                objectIn.close();
	            } catch (IOException e) {
	            }
        	else if (fileIn != null)
	            try {
	                fileIn.close();
	            } catch (IOException e) {
	            }
        }
        return objectToRead;
    }
	
	public static Bitmap readImageFromFile(Context context, String filename) {
    	String fileNameFullPath = context.getFilesDir().getAbsolutePath() + "/" + filename;
    	return BitmapFactory.decodeFile(fileNameFullPath);
	}
	
	public static Bitmap readImageFromFile(Context context, String filename, int maxWidth, int maxHeight) {
    	String fileNameFullPath = context.getFilesDir().getAbsolutePath() + "/" + filename;
    	return readImageFromFile(fileNameFullPath, maxWidth, maxHeight);
	}
    
	/**
	 * With both limits 0 the file is decoded as is. With both set, it is stretched to exactly
	 * those sizes. With one set, the other follows the aspect ratio, e.g. 800x600 with maxWidth
	 * 400 gives ratio 1.333 and height 300.
	 */
	public static Bitmap readImageFromFile(String fileStringNameFullPath, int maxWidth, int maxHeight) {
    	Bitmap bitmapNew = null;
    	
    	if (maxWidth == 0 && maxHeight == 0) {
    		bitmapNew = BitmapFactory.decodeFile(fileStringNameFullPath);
    	} else {
	    	Bitmap bitmap = BitmapFactory.decodeFile(fileStringNameFullPath);
	    	if (bitmap == null) {
	    		bitmapNew = null;
	    	} else if (bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
	    		// nothing to scale, keep the decoded bitmap as it is
	    		bitmapNew = bitmap;
	    	} else if (maxWidth != 0 && maxHeight == 0) {
				// Images narrower than the limit are returned unscaled; a width equal to the limit
				// still goes through scaling.
				if (bitmap.getWidth() < maxWidth) {
					return bitmap;
				}
	    		float ratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
	    		// The floor of 1 keeps the size positive: a 1000x1 image scaled to width 10 would
	    		// otherwise get height 0.
	    		maxHeight = Math.max(1, (int) (maxWidth / ratio));
	    	} else if (maxWidth == 0 && maxHeight != 0) {
				if (bitmap.getHeight() < maxHeight) {
					return bitmap;
				}
				float ratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
	    		maxWidth = Math.max(1, (int) (ratio * maxHeight));
	    	}
	    	
	    	// bitmapNew is still null only when a scaling branch set both limits, so the decoded
	    	// bitmap is resized and the original's pixel memory is released.
	    	if (bitmap != null && bitmapNew == null) {
	        	Bitmap returnBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
	        	bitmap.recycle();
	        	bitmapNew = returnBitmap;
	    	}
    	}

    	return bitmapNew;
	}

	public static void deleteOldFiles(Context context, long howOld, String[] extensions) {
		deleteOldFiles(context, howOld, extensions, null);
	}
	
	/**
	 * Checks only files directly in the files directory. A file counts as old when its age in
	 * milliseconds exceeds howOld, e.g. 86400000 for a day. It is then deleted if its name ends
	 * with any given extension or starts with any given prefix; a null array skips that test.
	 */
	public static void deleteOldFiles(Context context, long howOld, String[] extensions, String[] prefixs) {
		File fileDir = context.getFilesDir();
		
		if (fileDir.isDirectory()) {
			long now = System.currentTimeMillis();
			File[] files = fileDir.listFiles();
			
			Date date = null;
			DateFormat format = null;
			// The date and formatter are built only in debug mode, where each deletion is logged
			// with its modification time.
			if (DebugHelper.debug) {
				date = new Date();
				format = SimpleDateFormat.getDateTimeInstance();
			}
			
			for (File f : files) {
				if (now - f.lastModified() > howOld ) {
					String fileName = f.getName();
					if (extensions != null) {
						for (String fileExtensionToDelete : extensions) {
							if (fileName.endsWith(fileExtensionToDelete)) {
								if (DebugHelper.debug) {
									date.setTime(f.lastModified());
									DebugHelper.d("DELETE File : " + f.getName() + " - created : " + f.lastModified() + " --> " + format.format(date));
								}
								f.delete();
								break;
							}
						}
					}
					// The prefix test runs even when the extension test has already deleted the
					// file.
					if (prefixs != null) {
						for (String fileNamePrefix : prefixs) {
							if (fileName.startsWith(fileNamePrefix)) {
								if (DebugHelper.debug) {
									date.setTime(f.lastModified());
								}
								f.delete();
								break;
							}							
						}
					}
				}
			}
		}
	}
}
