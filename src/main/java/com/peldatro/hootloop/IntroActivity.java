/*
 * Runs a five-slide swipeable intro and then hands off to the logged-out screen. Navigation is by
 * swipe gestures or by the previous, next and skip controls, and setUI re-syncs those controls
 * after every slide change. Slide images are decoded off the main thread, scaled to each view's
 * measured size, and kept in an LRU cache. onPause drops and recycles those bitmaps, and onResume
 * reloads them. The displayed slide index survives recreation through the saved-instance bundle.
 */
package com.peldatro.hootloop;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.priteno.R;

public class IntroActivity extends Activity implements View.OnClickListener {
	/**
	 * X position of the last ACTION_DOWN; onTouchEvent compares it with the ACTION_UP position to
	 * pick the swipe direction.
	 */
	private float lastX;
	private ViewFlipper vFlip;
	/**
	 * Per-slide bitmaps are kept so onPause can clear and recycle each one; they are filled either
	 * from the cache or by SetImageTask.
	 */
	private Bitmap slide0Pic;
	private Bitmap slide1Pic;
	private Bitmap slide2Pic;
	private Bitmap slide3Pic;
	private Bitmap slide4Pic;
	private TextView skipLink;
	private ImageView prevView;
	private ImageView nextView;
	private ImageView playView;
	/**
	 * Shared by configureImages, which reads it, and SetImageTask, which writes it; keys are
	 * "slide0" to "slide4".
	 */
	private LruCache<String, Bitmap> imgCache;

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		// Max heap in kilobytes, divided by eight for the cache capacity; for example, a 65536 KB
		// heap gives 8192.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;

		imgCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Each entry is sized by its bitmap's byte count.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		skipLink = (TextView) findViewById(R.id.intro_skip);
		skipLink.setOnClickListener(this);

		nextView = (ImageView) findViewById(R.id.intro_next);
		nextView.setOnClickListener(this);

		prevView = (ImageView) findViewById(R.id.intro_prev);
		prevView.setOnClickListener(this);



		// Intialize vFlip
		vFlip = (ViewFlipper) findViewById(R.id.intro_flipper);

		// Restores the slide saved by onSaveInstanceState, so a rotation keeps the user on the
		// same slide.
		if (savedInstanceState != null) {
			int savedView = savedInstanceState.getInt("currentChild");
			vFlip.setDisplayedChild(savedView);
		}

		// Sets the arrows and skip text for the restored or first slide.
		setUI(true);
	}

	public void onResume() {
		
		// Each resume re-registers layout listeners, because onPause cleared and recycled every
		// slide bitmap.
		configureImages();

		super.onResume();
	}
	public void addToCache(String key, Bitmap bitmap) {
	    // Only the first bitmap stored under a key is kept; a later put for the same key is
	    // ignored.
	    if (getBitmapFromMem(key) == null) {
	        imgCache.put(key, bitmap);
	    }
	}

	public Bitmap getBitmapFromMem(String key) {
	    return imgCache.get(key);
	}
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		// Index of the last slide, e.g. 4 when the flipper holds five children.
		int childMax = (vFlip.getChildCount()) - 1;

		switch (touchevent.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastX = touchevent.getX();
			break;
		}

		// A swipe counts only if the finger moved more than 20 pixels horizontally. For example,
		// down at 100 and up at 150 gives deltaX 50, a left-to-right move, so the flipper goes
		// back one slide.
		case MotionEvent.ACTION_UP: {
			float currentX = touchevent.getX();
			float deltaX = Math.abs(lastX - currentX);
			int child = vFlip.getDisplayedChild();

			// handle left to right screen swap
			if (lastX < currentX) {
				if (deltaX > 20) {
					if (child == 0) {
						// This break leaves the whole switch, so at the first slide neither
						// setDisplayedChild nor setUI runs.
						break;
					} else {
						// Animations are cleared and then set per direction, so the slides slide
						// in from the side the finger came from.
						vFlip.setInAnimation(null);
						vFlip.setOutAnimation(null);
						vFlip.setInAnimation(this, R.anim.in_from_left);
						vFlip.setOutAnimation(this, R.anim.out_to_right);
						child--;
					}
				}
			}

			// handle right to left screen swap
			if (lastX > currentX) {
				if (deltaX > 20) {
					if (vFlip.getDisplayedChild() == childMax) {
						// At the last slide a leftward swipe also breaks out of the switch and
						// changes nothing.
						break;
					} else {
						vFlip.setInAnimation(null);
						vFlip.setOutAnimation(null);
						vFlip.setInAnimation(this, R.anim.in_from_right);
						vFlip.setOutAnimation(this, R.anim.out_to_left);
						child++;
					}
				}
			}

			// Shorter moves are treated as taps and leave the slide unchanged.
			if (deltaX > 20) {
				vFlip.setDisplayedChild(child);
			}

			setUI(true);
		}
		}

		return false;
	}

	// Updates the navigation controls for the currently displayed slide
	@SuppressWarnings("deprecation")
	private void setUI(Boolean showNav) {
		// The false branch hides all navigation, including playView.
		if (showNav) {
			// Get current child and maximum number of childs
			int currentChild = vFlip.getDisplayedChild();
			int childMax = (vFlip.getChildCount()) - 1;

			if (currentChild == 0) {
				prevView.setVisibility(View.INVISIBLE);
			} else {
				prevView.setVisibility(View.VISIBLE);
			}

			// On the last slide the next arrow becomes a go arrow whose own listener calls
			// startApp, and the skip label reads finish. The else branch puts back this activity
			// as the listener, so moving back from the last slide restores normal next behaviour.
			if (currentChild == childMax) {
				skipLink.setText(getResources().getString(R.string.finish));
				nextView.setImageDrawable(getResources().getDrawable(
						R.drawable.go_arrow));
				nextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startApp();
					}
				});
			} else {
				nextView.setVisibility(View.VISIBLE);
				nextView.setImageDrawable(getResources().getDrawable(
						R.drawable.navigation_next));
				nextView.setOnClickListener(this);
				skipLink.setText(getResources().getString(R.string.skip));
			}
		} else {
			prevView.setVisibility(View.INVISIBLE);
			nextView.setVisibility(View.INVISIBLE);
			playView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Animations are set even at the last slide, but the slide and the UI change only when a later
	 * slide exists.
	 */
	private void navNext(int curChild) {
		int childMax = (vFlip.getChildCount()) - 1;
		vFlip.setInAnimation(null);
		vFlip.setOutAnimation(null);
		vFlip.setInAnimation(this, R.anim.in_from_right);
		vFlip.setOutAnimation(this, R.anim.out_to_left);

		if (curChild != childMax) {
			vFlip.setDisplayedChild(curChild + 1);
			setUI(true);
		}
	}

	private void navPrev(int curChild) {
		vFlip.setInAnimation(null);
		vFlip.setOutAnimation(null);
		vFlip.setInAnimation(this, R.anim.in_from_left);
		vFlip.setOutAnimation(this, R.anim.out_to_right);

		// At slide 0 nothing changes; otherwise the flipper steps back one and the controls are
		// refreshed.
		if (curChild != 0) {
			vFlip.setDisplayedChild(curChild - 1);
			setUI(true);
		}
	}

	@Override
	public void onClick(View v) {

		// Routes the skip link and both arrows; on the last slide the next arrow's listener is
		// replaced by setUI, so intro_next is reached here only before the end.
		switch (v.getId()) {
		case R.id.intro_skip:
			startApp();
			break;

		case R.id.intro_prev:
			navPrev(vFlip.getDisplayedChild());
			break;

		case R.id.intro_next:
			navNext(vFlip.getDisplayedChild());
			break;

		}

	}

	private void startApp() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEdit = prefs.edit();
		// Clearing isFirstRun marks the intro as seen; commit writes it synchronously before the
		// activity switch.
		prefEdit.putBoolean("isFirstRun", false);
		prefEdit.commit();

		Intent intent = new Intent(IntroActivity.this, LoggedOutActivity.class);

		// CLEAR_TOP together with finish removes the intro from the back stack, so Back does not
		// return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
		finish();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void configureImages() {
         
		final ImageView slide0 = (ImageView) findViewById(R.id.flipImg0);
		final ImageView slide1 = (ImageView) findViewById(R.id.flipImg1);
		final ImageView slide2 = (ImageView) findViewById(R.id.flipImg2);
		final ImageView slide3 = (ImageView) findViewById(R.id.flipImg3);
		final ImageView slide4 = (ImageView) findViewById(R.id.flipImg4);

		// Decoding waits for a global layout pass because SetImageTask sizes the bitmap from the
		// view's measured width and height. Before layout those are zero, and calcSampleSize would
		// then keep doubling until the halved dimensions drop to zero.
		slide0.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onGlobalLayout() {
					   // A cache hit is shown at once; a miss starts a background decode that
					   // stores the result in the cache.
					   if (getBitmapFromMem("slide0") != null) {
						   slide0Pic = getBitmapFromMem("slide0");
						   slide0.setImageBitmap(slide0Pic);
					   } else {
						new SetImageTask(slide0, R.drawable.slide_0_img, 0)
								.execute(slide0);
					   }

						// The listener removes itself after its first call, so each resume loads
						// each slide once; the removal method was renamed in API 16, hence the
						// version check.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							slide0.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							slide0.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

					}
				});

		slide1.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onGlobalLayout() {
						if (getBitmapFromMem("slide1") != null) {
							slide1Pic = getBitmapFromMem("slide1");
							slide1.setImageBitmap(slide1Pic);
					     }	else {
						new SetImageTask(slide1, R.drawable.slide_1_img, 1)
								.execute(slide1);
					     }

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							slide1.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							slide1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

					}
				});

		slide2.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onGlobalLayout() {
						if (getBitmapFromMem("slide2") != null) {
							slide2Pic = getBitmapFromMem("slide2");
							slide2.setImageBitmap(slide2Pic);
					     }	else {
						new SetImageTask(slide2, R.drawable.slide_2_img, 2)
								.execute(slide2);
					     }

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							slide2.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							slide2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

					}
				});

		slide3.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onGlobalLayout() {
						if (getBitmapFromMem("slide3") != null) {
							slide3Pic = getBitmapFromMem("slide3");
							slide3.setImageBitmap(slide3Pic);
					     }	else {
						new SetImageTask(slide3, R.drawable.slide_3_img, 3)
								.execute(slide3);
					     }

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							slide3.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							slide3.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

					}
				});

		slide4.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onGlobalLayout() {
						if (getBitmapFromMem("slide4") != null) {
							slide4Pic = getBitmapFromMem("slide4");
							slide4.setImageBitmap(slide4Pic);
					     }	else {
						new SetImageTask(slide4, R.drawable.slide_4_img, 4)
								.execute(slide4);
					     }

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							slide4.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							slide4.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

					}
				});
	}

	/**
	 * Decodes one slide drawable at its view's size off the main thread, then on the main thread
	 * stores it in the matching slideNPic field and the cache.
	 */
	class SetImageTask extends AsyncTask<ImageView, Void, Bitmap> {
		ImageView iView;
		int resId;
		int slideIndex;

		public SetImageTask(ImageView iView, int resId, int slideIndex) {
			this.iView = iView;
			this.resId = resId;
			this.slideIndex = slideIndex;
		}

		@Override
		protected Bitmap doInBackground(ImageView... params) {

			Resources res = getResources();
			// Reads the target view's measured size, which configureImages guarantees by starting
			// this task only from a layout callback.
			Bitmap bMap = decodeBitmap(res, resId, iView.getMeasuredWidth(),
					iView.getMeasuredHeight());

			return bMap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// slideIndex selects both the field that onPause later recycles and the cache key; an
			// index outside 0 to 4 only sets the image.
			switch (slideIndex) {
			case 0:
				slide0Pic = result;
				iView.setImageBitmap(slide0Pic);
				imgCache.put("slide0", slide0Pic);
				break;
			case 1:
				slide1Pic = result;
				iView.setImageBitmap(slide1Pic);
				imgCache.put("slide1", slide1Pic);
				break;
			case 2:
				slide2Pic = result;
				iView.setImageBitmap(slide2Pic);
				imgCache.put("slide2", slide2Pic);
				break;
			case 3:
				slide3Pic = result;
				iView.setImageBitmap(slide3Pic);
				imgCache.put("slide3", slide3Pic);
				break;
			case 4:
				slide4Pic = result;
				iView.setImageBitmap(slide4Pic);
				imgCache.put("slide4", slide4Pic);
				break;
			}

			iView.setImageBitmap(result);
		}

	}

	/**
	 * Two-pass decode: the first pass with inJustDecodeBounds reads only outWidth and outHeight,
	 * allocating no pixels. The second pass decodes pixels downsampled by the computed factor.
	 */
	private Bitmap decodeBitmap(Resources res, int resId, int reqWidth,
			int reqHeight) {
		// First decode bitmap dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate sample size
		options.inSampleSize = calcSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with sample size set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Returns a power-of-two sample factor, never below 2. For example, a 2000x1500 raw image for
	 * a 500x400 view gives halves 1000x750. The loop stops at 2 because 750/2 is not above 400.
	 * For a 200x150 view, the factor doubles to 8, since 750/8 = 93 is no longer above 150.
	 */
	private int calcSampleSize(BitmapFactory.Options opts, int reqWidth,
			int reqHeight) {
		// Raw width and height
		final int height = opts.outHeight;
		final int width = opts.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Half Height and Width
			final int halfH = height / 2;
			final int halfW = width / 2;

			// Calc sample size
			while ((halfH / inSampleSize) > reqHeight
					&& (halfW / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		// Even an image already smaller than the view is decoded at half resolution.
		if (inSampleSize < 2) {
			inSampleSize = 2;
		}

		return inSampleSize;
	}

	@Override
	public void onPause() {
		super.onPause();

		ImageView slide0 = (ImageView) findViewById(R.id.flipImg0);
		ImageView slide1 = (ImageView) findViewById(R.id.flipImg1);
		ImageView slide2 = (ImageView) findViewById(R.id.flipImg2);
		ImageView slide3 = (ImageView) findViewById(R.id.flipImg3);
		ImageView slide4 = (ImageView) findViewById(R.id.flipImg4);
		
		// Views drop their bitmaps before recycle, so no view draws a recycled bitmap.
		slide0.setImageBitmap(null);
		slide1.setImageBitmap(null);
		slide2.setImageBitmap(null);
		slide3.setImageBitmap(null);
		slide4.setImageBitmap(null);
		
		if (slide0Pic != null) {
			slide0Pic.recycle();
		}
		
		if (slide1Pic != null) {
			slide1Pic.recycle();
		}
		
		if (slide2Pic != null) {
			slide2Pic.recycle();
		}
		
		if (slide3Pic != null) {
			slide3Pic.recycle();
		}
		
		if (slide4Pic != null) {
			slide4Pic.recycle();
		}
		
		// The recycled bitmaps leave the cache, so onResume decodes the slides again.
		imgCache.evictAll();
		// Requests a garbage collection right after releasing the slide bitmaps.
		System.gc();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the displayed index under "currentChild", the key onCreate reads back.
		savedInstanceState.putInt("currentChild",
				vFlip.getDisplayedChild());
	}

}
