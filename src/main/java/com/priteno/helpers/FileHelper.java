/*
 * Turns a Uri into a file path according to its kind. file Uris give their path directly.
 * Media-provider document Uris on KitKat and later are looked up in MediaStore images by the id
 * after the colon. Other content Uris are queried for their DATA column. getDataColumn runs the
 * query, returns null when it fails or finds nothing, and closes its cursor in every case.
 */
package com.priteno.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileHelper {

	/**
	 * The file path behind a file: or content: Uri (an image picked from the gallery or a
	 * document provider's media image), or null where the provider has no file path for it.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// The version check comes first because DocumentsContract exists only from KitKat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isMediaDocument(context, uri)) {
			// Document ids look like "type:id"; "image:42" is looked up in MediaStore images with
			// _ID 42, and other types give null.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("image".equals(split[0])) {
				return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static boolean isMediaDocument(Context context, Uri uri) {
		return DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index != -1) {
					return cursor.getString(index);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
