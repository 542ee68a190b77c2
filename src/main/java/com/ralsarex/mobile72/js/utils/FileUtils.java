/*
 * Builds per-user plugin directories under BaseApplication.PLUGIN, and copies streams or moves
 * files on disk. Failures are logged and reported as null or false instead of being thrown.
 */
package com.ralsarex.mobile72.js.utils;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.app.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 插件文件目录与下载落盘
 */
public class FileUtils {

	private static final int BUFFER_SIZE = 4 * 1024;

	/**
	 * 当前用户的插件目录 BaseApplication.PLUGIN/&lt;userId&gt;/（不存在时建好），以分隔符结尾
	 */
	public static String getPluginApkFile() {
		// The user id becomes the folder name through "" +; the directory is created on the first
		// call and reused after that.
		return mkdirs(new File(BaseApplication.PLUGIN,
				"" + BaseApplication.getInstance().getDefaultAccount().getUserId()));
	}

	/**
	 * 更新插件时旧 APK 的备份目录 BaseApplication.PLUGIN/bak/&lt;userId&gt;/（不存在时建好），以分隔符结尾
	 */
	public static String getPluginApkBakFile() {
		return mkdirs(new File(new File(BaseApplication.PLUGIN, "bak"),
				"" + BaseApplication.getInstance().getDefaultAccount().getUserId()));
	}

	private static String mkdirs(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The trailing separator lets callers append a file name directly.
		return dir.getAbsolutePath() + File.separator;
	}

	public static boolean doesExisted(File file) {
		return file != null && file.exists();
	}

	/**
	 * 把输入流写到 dir/fileName（建好目录），失败返回 null。输入流由调用方关闭。
	 */
	public static File write2SDFromInput(String dir, String fileName, InputStream input) {
		if (input == null) {
			return null;
		}
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileName);
		OutputStream output = null;
		try {
			// FileOutputStream truncates an existing file of the same name.
			output = new FileOutputStream(file);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			output.flush();
			return file;
		} catch (IOException e) {
			LogUtils.e("write2SDFromInput: " + e.getMessage());
			// The partially written file is deleted before null is returned.
			file.delete();
			return null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					LogUtils.e("write2SDFromInput: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * 把文件 from 移到 to（建好目标目录，目标已有时覆盖），成功返回 true
	 */
	public static boolean moveFile(String from, String to) {
		File src = new File(from);
		if (!src.exists()) {
			return false;
		}
		File dest = new File(to);
		File dir = dest.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		if (dest.exists()) {
			// Any existing target is deleted first, which makes the move overwrite it.
			dest.delete();
		}
		if (src.renameTo(dest)) {
			return true;
		}
		// 不同存储卷之间不能 rename：复制后删除
		InputStream in = null;
		try {
			in = new FileInputStream(src);
			// The copy reuses write2SDFromInput, which also deletes a partial target on failure.
			// That helper does not close its input, so this method closes it in finally.
			if (write2SDFromInput(dest.getParent(), dest.getName(), in) == null) {
				return false;
			}
		} catch (IOException e) {
			LogUtils.e("moveFile: " + e.getMessage());
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtils.e("moveFile: " + e.getMessage());
				}
			}
		}
		// The result now depends on whether the source was deleted, so false can come back even
		// though dest already holds the copy.
		return src.delete();
	}
}
