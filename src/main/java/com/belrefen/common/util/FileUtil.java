/*
 * Collects file helpers for readable sizes, reading assets and files, writing text, summing folder
 * sizes, and resolving app cache and files directories. The directory getters prefer the external
 * Android/data/<package> directory when storage is mounted and fall back to internal storage,
 * creating folders on demand with a .nomedia marker. Read and write failures are swallowed and
 * show only as null, empty or false returns.
 */
package com.belrefen.common.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class FileUtil {

	/**
	 * 将byte个数转换为KB,MB,GB,TB为单位的格式化数字,最多保留一位小数
	 * 
	 * @param byteNum
	 * @return
	 */
	public static final String formatSize(long byteNum) {
		DecimalFormat df = new DecimalFormat("#.0");
		// 1024*1024*1024*1024byte 一个T
		long tByteNum = 1024 * 1024 * 1024 * 1024L;
		// Units are tried from largest down and the first quotient strictly above 1 wins, so
		// exactly 1024 bytes prints "1024B" while 1536 bytes gives 1.5 and prints "1.5K".
		double tdouble = byteNum * 1.00 / tByteNum;
		if (tdouble > 1) {
			return df.format(tdouble) + "T";
		} else {
			// 1024*1024*1024byte 一个G
			long gByteNum = 1024 * 1024 * 1024L;
			double gdouble = byteNum * 1.00 / gByteNum;
			if (gdouble > 1) {
				return df.format(gdouble) + "G";
			} else {
				// 1024*1024byte 一个M
				long mByteNum = 1024 * 1024L;
				double mdouble = byteNum * 1.00 / mByteNum;
				if (mdouble > 1) {
					return df.format(mdouble) + "M";
				} else {
					// 1024byte 一个K
					long kByteNum = 1024L;
					double kdouble = byteNum * 1.00 / kByteNum;
					if (kdouble > 1) {
						return df.format(kdouble) + "K";
					} else {
						return byteNum + "B";
					}
				}
			}
		}
	}

	/**
	 * 读取assets目录下的文件的文本
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static final String readAssetText(Context context, String name) {
		byte[] bytes = readAssetBytes(context, name);
		if (bytes != null) {
			try {
				// Asset bytes are decoded as UTF-16LE, so the asset must be stored in that
				// encoding; a missing asset or a decoding error returns null.
				return new String(bytes, 0, bytes.length, "UTF-16LE");
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * 读取文件的内容
	 * 
	 * @param file
	 * @return
	 */
	public static final String readFileToString(File file) {
		StringBuffer buffer = new StringBuffer();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String data = null;
			// readLine strips line terminators and nothing is put between lines, so a multi-line
			// file comes back as one joined line; on IOException whatever was read so far is
			// returned, empty if the file never opened.
			while ((data = reader.readLine()) != null) {
				buffer.append(data);
			}
		} catch (IOException e) {
		}
		return buffer.toString();
	}

	/**
	 * 将内容写入到文件中
	 * 
	 * @param file
	 * @return
	 */
	public static final boolean writeStringToFile(File file, String text) {
		boolean flag = false;
		// Null or empty text writes nothing and returns false, leaving any existing file
		// unchanged; otherwise the file is overwritten, not appended.
		if (!TextUtils.isEmpty(text)) {
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(file));
				writer.write(text);
				writer.close();
				// 修改该文件的时间
				file.setLastModified(System.currentTimeMillis());
				flag = true;
			} catch (IOException e) {
			}
		}
		return flag;
	}

	/***************************************************************************
	 * 取得该文件夹的大小
	 * 
	 * @param folder
	 * @return
	 */
	public static final long getFolderSize(File folder) {
		long size = 0;
		if (folder != null && folder.exists()) {
			if (folder.isFile()) {
				size = folder.length();
			} else {
				// Names "." and ".." are skipped so recursion never re-enters the current or
				// parent entry; a null or missing folder counts as 0.
				if (!".".equals(folder.getName()) && !"..".equals(folder.getName())) {
					File[] children = folder.listFiles();
					for (File child : children) {
						size += getFolderSize(child);
					}
				}
			}
		}
		return size;
	}

	public static final byte[] readAssetBytes(Context context, String name) {
		if (name != null) {
			try {
				InputStream in = context.getAssets().open(name);
				// The buffer is sized from available() and filled by one read call; an empty asset
				// gives a zero-length array, and any failure returns null.
				int size = in.available();
				byte[] buffer = new byte[size];
				if (size > 0) {
					in.read(buffer);
				}
				in.close();
				return buffer;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * 获取磁盘cache文件夹
	 * 
	 * @param context
	 * @param folder
	 * @return
	 */
	public static final File getDiskCacheDir(Context context, String folder) {
		File dir = getExternalCacheDir(context, folder);
		// Null from the external getter means storage is unmounted or the directory could not be
		// created.
		if (dir == null) {
			dir = getInternalCacheDir(context, folder);
		}
		return dir;
	}

	private static void createNoMediaFile(File dir) {
		try {
			// createNewFile leaves an existing .nomedia in place; failures are ignored since the
			// marker only keeps media scanners out of the folder.
			new File(dir, ".nomedia").createNewFile();
		} catch (IOException e) {
		}
	}

	/**
	 * 获取磁盘files文件夹
	 * 
	 * @param context
	 * @param folder
	 * @return
	 */
	public static final File getDiskFilesDir(Context context, String folder) {
		File dir = getExternalFilesDir(context, folder);
		if (dir == null) {
			dir = getInternalFilesDir(context, folder);
		}
		return dir;
	}

	/*************************************************************
	 * Public ExternalCacheDirectory
	 ***************************************************************************/
	public static File getExternalCacheDir(Context context, String folder) {
		// external cache directory
		File externalCacheDir = null;
		File dir = null;
		// Builds <external storage>/Android/data/<package>/cache by hand, creating it if needed;
		// if creation fails the method returns null so callers fall back to internal storage.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			File parentDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
			dir = new File(new File(parentDir, context.getPackageName()), "cache");
			if (!dir.exists() && !dir.mkdirs()) {
				dir = null;
			} else {
				createNoMediaFile(dir);
			}
		}
		if (dir != null) {
			externalCacheDir = new File(dir, folder);
			// The subfolder gets its .nomedia marker only when first created here, and is returned
			// even if mkdirs fails.
			if (!externalCacheDir.exists()) {
				externalCacheDir.mkdirs();
				createNoMediaFile(externalCacheDir);
			}
		}
		return externalCacheDir;
	}

	/*************************************************************
	 * Public InternalCacheDirectory
	 ***************************************************************************/
	public static final File getInternalCacheDir(Context context, String folder) {
		File internalCacheDir = null;
		// An empty folder name returns the internal cache directory itself.
		if (TextUtils.isEmpty(folder)) {
			internalCacheDir = context.getCacheDir();
		} else {
			internalCacheDir = new File(context.getCacheDir(), folder);
		}
		if (!internalCacheDir.exists()) {
			internalCacheDir.mkdirs();
			createNoMediaFile(internalCacheDir);
		}
		return internalCacheDir;
	}

	/*************************************************************
	 * Public ExternalFilesDirectory
	 ***************************************************************************/
	public static final File getExternalFilesDir(Context context, String folder) {
		File externalFilesDir = null;
		File dir = null;
		// Same layout and fallback rules as getExternalCacheDir, but under files instead of cache.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			File parentDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
			dir = new File(new File(parentDir, context.getPackageName()), "files");
			if (!dir.exists() && !dir.mkdirs()) {
				dir = null;
			} else {
				createNoMediaFile(dir);
			}
		}
		if (dir != null) {
			externalFilesDir = new File(dir, folder);
			if (!externalFilesDir.exists()) {
				externalFilesDir.mkdirs();
				createNoMediaFile(externalFilesDir);
			}
		}
		return externalFilesDir;
	}

	/*************************************************************
	 * Public InternalFilesDirectory
	 ***************************************************************************/
	public static final File getInternalFilesDir(Context context, String folder) {
		File internalFilesDir = null;
		if (TextUtils.isEmpty(folder)) {
			internalFilesDir = context.getFilesDir();
		} else {
			internalFilesDir = new File(context.getFilesDir(), folder);
		}
		if (!internalFilesDir.exists()) {
			internalFilesDir.mkdirs();
			createNoMediaFile(internalFilesDir);
		}
		return internalFilesDir;
	}
}
