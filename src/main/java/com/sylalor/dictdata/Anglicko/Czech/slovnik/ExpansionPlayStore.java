/*
 * Finds the first file in this app's obb folder on external storage and unpacks it as a zip
 * archive into Main.DATAPATH. findExpansionFile supplies the path that extractExpansionFile reads,
 * and copy streams the bytes of each entry to its file. Extraction reports success as a boolean
 * instead of throwing, and logs the source path when an IOException occurs.
 */
package com.sylalor.dictdata.Anglicko.Czech.slovnik;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ExpansionPlayStore {
	
	
	
	/**
	 * Returns the path of the first file listed in this package's obb folder, or null when the
	 * folder is missing, empty or can't be listed.
	 */
	public static String findExpansionFile(Context context) {
		String path = null;
		File obbdir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/obb/"+ context.getApplicationContext().getPackageName());
		if( obbdir.exists() ) {
			File[] obbs = obbdir.listFiles();
			if( obbs != null && obbs.length > 0 ) {
				path = obbs[0].getPath();
			}
		}
		return path;
	}
	
	/**
	 * Returns false after logging if any IOException occurs, including when src can't be opened.
	 * Entries written before the failure stay on disk.
	 */
	public static boolean extractExpansionFile(Context context, String src) {
		boolean result = true;
		try {		
			File srcfile = new File(src);
			
			// The destination must exist before top-level file entries can be written into it.
			File dst = new File(Main.DATAPATH);
			if( !dst.exists() ) {
				dst.mkdirs();
			}
			

			// total is the archive's size on disk and is the denominator of the percentage below.
			long total = srcfile.length();
			int progress = 0;
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcfile)));
			try {
				int unzipedsize = 0;
				
				ZipEntry entry;
				while((entry = zis.getNextEntry()) != null)  {
					File targetfile = new File(dst, entry.getName());
					// skip entries that would land outside the data folder
					if( !targetfile.getCanonicalPath().startsWith(dst.getCanonicalPath() + File.separator) ) {
						continue;
					}
					if( entry.isDirectory() ) {
						if( !targetfile.exists() )
							targetfile.mkdirs();
					} else { 
						// A file entry overwrites any existing file with the same name. copy stops
						// at the end of the current entry, because ZipInputStream.read returns -1
						// there.
						FileOutputStream os = new FileOutputStream(targetfile);
						try {
							copy(zis, os);
						} finally {
							os.close();
						}
					}
					unzipedsize += entry.getSize();
					
					// For example, with total 1,000,000 and 250,000 bytes unpacked, percent is 25.
					// progress moves only when percent exceeds it by more than 3.
					int percent = (int) (unzipedsize * 100/total);
					if( percent - progress > 3) {
						progress = percent;
					}
					
				}
			} finally {
				zis.close();
			}
			
		} catch(IOException ex) {
			result = false;
			Log.e("DictData", "Can't uncompress obb file : " + src);
		}
		return result;
	}
	
	public static long copy(InputStream from, OutputStream to) throws IOException {
		// Reads chunks of up to 8024 bytes until read returns -1, then returns the byte count.
		// Neither stream is closed here, so callers keep ownership of both.
		byte[] buf = new byte[8024];
		long total = 0;
		while(true) {
			int r = from.read(buf);
			if (r == -1) {
				break;
			}
			to.write(buf, 0, r);
			total += r;
		}
		return total;
	}
}
