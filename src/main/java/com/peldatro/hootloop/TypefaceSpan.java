/*
 * Span that gives the covered text a font loaded from fonts/<name> in the assets, both when the
 * text is measured and when it is drawn. Loaded typefaces are shared by all spans through a static
 * cache.
 */
package com.peldatro.hootloop;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Sets a font from the app's assets (assets/fonts/) on the text it spans. */
public class TypefaceSpan extends MetricAffectingSpan {

	/**
	 * Keyed by file name and holding up to eight typefaces; beyond that the least recently used
	 * one is dropped and loaded again from assets on its next use.
	 */
	private static final LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(8);

	private final Typeface mTypeface;

	public TypefaceSpan(Context context, String typefaceName) {
		Typeface typeface = sTypefaceCache.get(typefaceName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
					"fonts/" + typefaceName);
			sTypefaceCache.put(typefaceName, typeface);
		}
		mTypeface = typeface;
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(mTypeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
