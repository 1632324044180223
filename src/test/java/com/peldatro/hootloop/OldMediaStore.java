package com.peldatro.hootloop;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * A device of the app's time with a gallery and a camera app: its MediaStore keeps each image's
 * file in _data (also the row the app inserts for a photo) and answers every
 * query with all images, each with its thumbnail, newest first. Used by the tests and the start.
 */
public class OldMediaStore extends ContentProvider {
	final List<ContentValues> rows = new ArrayList<>();

	static OldMediaStore install() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		OldMediaStore store = new OldMediaStore();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
		return store;
	}

	/** The gallery's answer when the user picks the image: its media store row's Uri. */
	Intent picked(File image) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
		return new Intent().setData(insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
	}

	/** The camera app's shot: the image left where the request's EXTRA_OUTPUT row says. */
	File shoot(Intent capture, File image) throws IOException {
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = new File(rows.get((int) ContentUris.parseId(output) - 1).getAsString(MediaStore.Images.Media.DATA));
		shot.getParentFile().mkdirs();
		Files.copy(image.toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return shot;
	}

	public boolean onCreate() {
		return true;
	}

	public Uri insert(Uri uri, ContentValues v) {
		rows.add(new ContentValues(v));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(columns);
		for (int i = rows.size(); i > 0; i--) {
			Object[] row = new Object[columns.length];
			for (int j = 0; j < columns.length; j++) {
				row[j] = columns[j].equals("_data") ? rows.get(i - 1).get("_data") : columns[j].equals("kind") ? 1 : i;
			}
			c.addRow(row);
		}
		return c;
	}

	public String getType(Uri uri) {
		return null;
	}

	public int delete(Uri uri, String where, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues v, String where, String[] args) {
		return 0;
	}
}
