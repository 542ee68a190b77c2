/*
 * Turns a Uri into a filesystem path by branching on its kind. Document Uris are split by provider
 * authority into either a primary-storage path or a MediaStore or downloads query. Plain content
 * Uris are queried directly, and file Uris return their own path. Every query goes through
 * getDataColumn, which reads the single data column and closes its cursor; any case that matches
 * nothing yields null.
 */
package com.ralsarex.lib.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 文件工具：把选图等返回的 Uri 换成本地文件路径
 */
public class FileUtils {

	/**
	 * Uri 对应的本地文件路径。支持 file:// 、媒体库 content:// 以及 API 19 起的文档 Uri
	 * （外部存储、下载、媒体文档）。找不到路径时返回 null。
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// The id is split at ':'. Only an id whose first part is primary (case ignored)
				// and that has a second part is mapped, e.g. primary:DCIM/a.jpg becomes <external
				// storage>/DCIM/a.jpg.
				String[] split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				return null;
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// A raw: prefix carries the path itself, so only the four prefix characters are
				// cut off.
				if (docId.startsWith("raw:")) {
					return docId.substring(4);
				}
				// Any other id must be a number, which is appended to the public downloads Uri; a
				// non-numeric id throws NumberFormatException and yields null.
				try {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// Ids look like image:42. The part before ':' chooses the MediaStore table and the
				// rest is the row _id, so an unknown prefix or a missing second part gives null.
				String[] split = docId.split(":");
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri == null || split.length < 2) {
					return null;
				}
				// The _id is passed as a selection argument, not spliced into the selection text.
				return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
			return null;
		}
		// This is reached for non-document Uris, and below API 19 for every content Uri, which is
		// queried as it is.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * 查询 Uri 的 _data 列（文件路径）
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		String column = MediaStore.MediaColumns.DATA;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection,
					selectionArgs, null);
			// Only the first row is read. A null cursor, an empty result or a query exception all
			// end in null, and the finally block closes the cursor on every path.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(column));
			}
		} catch (Exception e) {
			LogUtils.e("getDataColumn: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
