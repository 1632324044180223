/*
 * Stand-in for Glide's old static API (Glide.load(url).centerCrop()/circleCrop()/placeholder()/
 * animate()/into(view)), which no served Glide has. It fetches the image with Volley's
 * ImageRequest through the app's request queue (a local file it decodes itself), crops it as asked
 * and sets it on the view; the placeholder shows until then and stays if the load fails.
 */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.peldatro.hootloop.PritenoApplication;
import com.peldatro.hootloop.PritenoUtilities;

import java.util.Map;
import java.util.WeakHashMap;

public class Glide {

	private static final int MAX_SIZE = 1024;
	/** The load each view waits for, so that a reused view shows only its latest image. */
	private static final Map<ImageView, Request<Bitmap>> pending = new WeakHashMap<ImageView, Request<Bitmap>>();

	private final String url;
	private boolean centerCrop;
	private boolean circleCrop;
	private int placeholderId;
	private int animationId;

	private Glide(String url) {
		this.url = url;
	}

	public static Glide load(String url) {
		return new Glide(url);
	}

	public Glide centerCrop() {
		centerCrop = true;
		return this;
	}

	public Glide circleCrop() {
		circleCrop = true;
		return this;
	}

	public Glide placeholder(int drawableId) {
		placeholderId = drawableId;
		return this;
	}

	public Glide animate(int animationId) {
		this.animationId = animationId;
		return this;
	}

	public void into(final ImageView view) {
		Request<Bitmap> previous = pending.remove(view);
		if (previous != null) {
			previous.cancel();
		}
		if (placeholderId != 0) {
			view.setImageResource(placeholderId);
		} else {
			view.setImageDrawable(null);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			Bitmap bitmap = decodeFile(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
			if (bitmap != null) {
				show(view, bitmap);
			}
			return;
		}
		final ImageRequest[] request = new ImageRequest[1];
		request[0] = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				if (pending.get(view) == request[0]) {
					pending.remove(view);
					show(view, bitmap);
				}
			}
		}, MAX_SIZE, MAX_SIZE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (pending.get(view) == request[0]) {
					pending.remove(view);
				}
			}
		});
		pending.put(view, request[0]);
		PritenoApplication.getInstance().addToRequestQueue(request[0], "Glide");
	}

	private static Bitmap decodeFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= MAX_SIZE || options.outHeight / (sample * 2) >= MAX_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private void show(ImageView view, Bitmap bitmap) {
		if (circleCrop) {
			bitmap = PritenoUtilities.getRoundBitmap(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()));
		} else if (centerCrop) {
			bitmap = crop(bitmap, view.getWidth(), view.getHeight());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		view.setImageBitmap(bitmap);
		if (animationId != 0) {
			view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animationId));
		}
	}

	/** The centre of the bitmap in the view's proportions (the whole bitmap while the view has no size). */
	private static Bitmap crop(Bitmap bitmap, int width, int height) {
		if (width <= 0 || height <= 0) {
			return bitmap;
		}
		int cropWidth = bitmap.getWidth();
		int cropHeight = Math.round(cropWidth * (float) height / width);
		if (cropHeight > bitmap.getHeight()) {
			cropHeight = bitmap.getHeight();
			cropWidth = Math.round(cropHeight * (float) width / height);
		}
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2, (bitmap.getHeight() - cropHeight) / 2,
				Math.max(1, cropWidth), Math.max(1, cropHeight));
	}
}
