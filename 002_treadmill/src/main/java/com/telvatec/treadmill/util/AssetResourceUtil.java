/*
 * Copies files out of the application's packaged assets, or from one file path to another, and
 * checks an asset copy byte by byte. copyFromAssetsToSdcard drives the flow: it calls
 * copyAssetsFiles, then checkSame, and repeats with overwriting forced until the contents match or
 * 20 attempts pass. The copy methods skip writing when the destination's length already equals the
 * source's available() count, so a size match counts as up to date unless overwriting is forced.
 * I/O exceptions are printed and not rethrown.
 */
package com.telvatec.treadmill.util;

import android.util.Log;

import com.telvatec.treadmill.application.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetResourceUtil {
	private static final String TAG = "TtsUtil";
	
	/**创建目录
	 * @param path
	 */
	public static void makeDir(String path){
		// mkdirs also creates any missing parent directories; an existing path is left alone.
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
	}
	
	/**
	 * Copies the asset named by source to dest when isCover is true or dest does not exist yet,
	 * with no length comparison.
	 */
	private void copyFromAssetsToSdcard2(boolean isCover,final String source, final String dest) {
		File file = new File(dest);
		if (isCover || (!isCover && !file.exists())) {
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				is = MyApplication.getContext().getResources().getAssets().open(source);
				fos = new FileOutputStream(dest);
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = is.read(buffer, 0, buffer.length)) >= 0) {
					fos.write(buffer, 0, length);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 拷贝assets里面的文件到sdcard
	 * 
	 * @param source
	 * @param dest
	 */
	public static void copyFromAssetsToSdcard(String source, String dest) {
		boolean iscCover = false;
		// The first pass copies only if lengths differ; after a failed comparison, later passes
		// force an overwrite. Example: dest has the asset's length but different bytes, so pass
		// one returns early, checkSame finds the mismatch, and pass two rewrites the file. After
		// 20 mismatches the loop simply ends.
		for (int i = 0; i < 20; i++) {
			copyAssetsFiles(iscCover, source, dest);
			if(checkSame(source, dest)){
				break;
			} else {
				iscCover = true;
			}
		}
	}
	
	/**
	 * 拷贝assets里面的文件到sdcard
	 * 
	 * @param iscCover
	 * @param source
	 * @param dest
	 */
	public static void copyAssetsFiles(boolean iscCover,String source,String dest){
		File destFile = new File(dest);
		InputStream is = null;
		FileOutputStream fos = null;
		// A missing destination counts as length 0, so an empty asset with no destination file and
		// iscCover false writes nothing.
		long destFileLen = 0;
		if (destFile.exists()) {
			destFileLen = destFile.length();
		}

		try {
			is = MyApplication.getContext().getResources().getAssets().open(source);
			// The asset stream's available() count is taken as its full size; equal lengths
			// without forced cover return before dest is opened, and the finally block still
			// closes the stream.
			if(is.available()!=destFileLen || iscCover){
				fos = new FileOutputStream(dest);
			} else {
				return;
			}
			byte[] buffer = new byte[1024];
			int length = 0;
			// Copies in 1024-byte chunks until read returns -1; FileOutputStream has already
			// truncated any earlier contents of dest.
			while ((length = is.read(buffer, 0, buffer.length)) >= 0) {
				fos.write(buffer, 0, length);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 检查assets里的文件与destfile内容是否相同
	 * @param source
	 * @param dest
	 * @return
	 */
	public static boolean checkSame(final String source, final String dest){
		File file = new File(dest);
		InputStream is = null;
		FileInputStream fis = null;
		long destFileLen = 0;
		if (file.exists()) {
			destFileLen = file.length();
		}
		// only counts as same once the lengths have matched
		boolean ret = false;
		try {
			is = MyApplication.getContext().getResources().getAssets().open(source);
			int available = is.available();
			// A length mismatch returns false before any bytes are read.
			if(available!=destFileLen){
				return false;
			} else {
				ret = true;
				fis = new FileInputStream(dest);
				// Both buffers take the asset's available() count, which equals the dest length
				// here, and are filled with readFully; the first differing byte logs and returns
				// false.
				byte[] buffer1 = new byte[available];
				byte[] buffer2 = new byte[buffer1.length];
				readFully(is, buffer1);
				readFully(fis, buffer2);
				for(int a=0;a<buffer1.length;a++){
					if(buffer1[a]!=buffer2[a]){
						Log.e(TAG, "content is not same");
						return false;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try{
				if (is != null) {
					is.close();
				}
				if(fis!=null){
					fis.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Stops when buf is full or read yields no bytes at end of stream, so a short stream leaves
	 * the tail of buf as zeros.
	 */
	private static void readFully(InputStream in, byte[] buf) throws IOException {
		int off = 0;
		int n;
		while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
			off += n;
		}
	}

	/**
	 * Same skip-or-copy rule as copyAssetsFiles, but the source is a filesystem path opened with
	 * FileInputStream, and no content check follows.
	 */
	public static void copyFiles(boolean iscCover,String sourcepath,String destpath){
		File destFile = new File(destpath);
		FileInputStream is = null;
		FileOutputStream fos = null;
		long destFileLen = 0;
		if (destFile.exists()) {
			destFileLen = destFile.length();
		}

		try {
			is = new FileInputStream(sourcepath);
			if(is.available()!=destFileLen || iscCover){
				fos = new FileOutputStream(destpath);
			} else {
				return;
			}
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = is.read(buffer, 0, buffer.length)) >= 0) {
				fos.write(buffer, 0, length);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
