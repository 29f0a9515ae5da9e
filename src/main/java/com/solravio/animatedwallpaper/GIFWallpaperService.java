package com.solravio.animatedwallpaper;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;

/* Live wallpaper service that can animate the GIF. */
public class GIFWallpaperService extends WallpaperService {

	private static final String TAG = "WallpaperService";

	public String frameDur = "20";
	public static final String SHARED_PREFS_NAME = "livewallpaper_settings";
	public static final String MY_SERVICE = "com.solravio.animatedwallpaper.GIFWallpaperService";

	public static String mBackgroundImage = "1.gif";
	private SharedPreferences mPreferences;
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	private boolean mScrolling;

	public void setFrameDuration() {
		SharedPreferences mPreferences = getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
		frameDur = mPreferences.getString("frame_duration", "45");
	}

	// Reads the wallpaper preferences and creates the engine for the GIF
	@Override
	public Engine onCreateEngine() {

		GIFWallpaperEngine engine = null;

		// Get wallpaper preferences
		SharedPreferences mPreferences = getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);

		mScrolling = mPreferences.getBoolean("parallax_scrolling", true);
		frameDur = mPreferences.getString("frame_duration", "20");

		// mScrolling changes take effect on the next offset change of the running engine.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				SharedPreferences mPreferences = getSharedPreferences(
						SHARED_PREFS_NAME, MODE_PRIVATE);
				frameDur = mPreferences.getString("frame_duration", "45");
				mScrolling = mPreferences.getBoolean("parallax_scrolling", true);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.commit();
				Log.d(TAG, "LMAO");
				Log.d(TAG, "onCreateEngine called " + frameDur);
				Log.d("TAG", mScrolling ? "true" : "false");
			}
		};

		mPreferences.registerOnSharedPreferenceChangeListener(listener);

		Log.d(TAG, "OnCreate Called");

		try {
			// Load the GIF as an InputStream
			InputStream gifStream = getResources().getAssets().open(
					"1.gif");

			// Decode it as a Movie
			Movie movie = Movie.decodeStream(gifStream);
			gifStream.close();

			// Return animated Movie GIF
			engine = new GIFWallpaperEngine(movie);
		} catch (IOException e) {
			Log.d("GIF", "Could not load asset");
		}

		// This is null when the asset cannot be opened.
		return engine;
	}

	private class GIFWallpaperEngine extends Engine {

		private Handler handler;
		private Movie movie;

		private SurfaceHolder holder;
		private boolean visible;
		// mmPixel is the location of the draw.
		public float mmPixel = -120f;
		private float scaler;
		int height;
		int width;
		private int frameDurationValue;
		private float screenHeight;
		private float screenWidth;
		int mOrientation;
		private boolean isOnOffsetsChangedWorking = false;

		/**
		 * frameDur is parsed only here, so later preference changes do not alter this engine's
		 * frame delay. A non-numeric value makes parseInt throw.
		 */
		public GIFWallpaperEngine(Movie movie) {

			// Set variables on engine construction
			// Set the movie the user passed in
			frameDurationValue = Integer.parseInt(frameDur);
			height = getApplicationContext().getResources()
					.getDisplayMetrics().heightPixels;
			width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			screenHeight = height;
			screenWidth = width;
			mOrientation = getResources().getConfiguration().orientation;
			this.movie = movie;
			this.handler = new Handler();
		}

		// Takes the W/H of the device and uses it to scale the source gif
		public float setScaler() {
			// If the screen is wider than high
			if (screenWidth > screenHeight) {
				// in portrait orientation, set the scaler
				// to screen width / src img width
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					// Portrait divides the longer side and landscape the shorter side. For
					// example, 1080x1920 in portrait gives 1920 / 563 ≈ 3.41.
					scaler = (screenWidth / 563);
				} else {
					// otherwise set the scaler
					// to screen height / src img width
					scaler = (screenHeight / 563);
				}
			} else {
				// the other way round when the screen is higher than wide
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					scaler = (screenHeight / 563);
				} else {
					scaler = (screenWidth / 563);
				}
			}
			return scaler;
		}
		
		public void updateOrientation() {
			mOrientation = getResources().getConfiguration().orientation;	
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Offsets are only used once a value other than 0 or 0.5
			// has been reported, i.e. the launcher really scrolls.
			if (!isOnOffsetsChangedWorking && xOffset != 0.00f
					&& xOffset != 0.5f) {
				// Once set, this stays true for the life of the engine.
				isOnOffsetsChangedWorking = true;
			}

			// In landscape the GIF is drawn from x = 0 and never scrolls.
			if (isOnOffsetsChangedWorking && mScrolling
					&& mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
				// 0 = leftmost, 0.5 = middle, 1 = furthest right
				if (screenWidth > 1080) {
					// Wider screens are capped at 1080 for the shift. For example, xOffset 1.0 on
					// a 1440-wide screen gives -540, and xOffset 0.5 on a 720-wide screen gives
					// -180.
					mmPixel = (float) ((xOffset * 0.5) * (1080) * -1);
				} else {
					mmPixel = (float) ((xOffset * 0.5) * (screenWidth) * -1);
				}
			} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mmPixel = 0f;
			} else {
				mmPixel = -120f;
			}
			Log.d(TAG, "mmPixel = " + Float.toString(mmPixel));
		}

		// Called when the engine is created
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			// Retrieve the surface holder
			holder = surfaceHolder;
		}

		// This is our main function that controls animation by scheduling the
		// next frame
		private Runnable drawGIF = new Runnable() {
			public void run() {
				draw();
			}
		};

		private void draw() {
			// Continue only if the wallpaper is visible
			if (visible) {
				updateOrientation();
				Log.d(TAG, Integer.toString(mOrientation));
				Log.d(TAG, Integer.toString(width));
				// Lock the canvas for editing
				Canvas c = holder.lockCanvas();
				if (c != null) {

					// Draw the next frame

					// Save the canvas
					c.save();

					// The scale is applied before drawing, so mmPixel is in unscaled GIF units and is
					// itself multiplied by the scaler on screen.
					c.scale(setScaler(), setScaler());

					// Draw the GIFFFFF
					movie.draw(c, mmPixel, 0f, null);

					// Restore the canvas
					c.restore();

					// Finish editing pixels in the surface
					holder.unlockCanvasAndPost(c);
				}

				// Calculate the GIF frame we need next
				long now = System.currentTimeMillis();
				// Wall-clock time modulo the GIF length picks the frame, so frames stay in step
				// with real time however long drawing takes. For example, a 1000 ms GIF at a time
				// ending in 2345 ms shows frame time 345.
				int relTime = (int) (now % movie.duration());
				movie.setTime(relTime);

				// Schedule the next frame update
				handler.removeCallbacks(drawGIF);
				// Removing first keeps at most one frame pending on the handler.
				handler.postDelayed(drawGIF, frameDurationValue);
			}
		}

		@SuppressWarnings("static-access")
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Store visibility before posting so draw() sees it.
			this.visible = visible;
			if (visible) {
				Log.d(TAG, "onVisibilityChnaged " + frameDur);
				handler.post(drawGIF);
			} else {
				handler.removeCallbacks(drawGIF);
			}
		}

		// Called when the engine shuts down
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawGIF);
		};
	}
}
