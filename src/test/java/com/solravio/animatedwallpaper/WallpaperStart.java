/*
 * Drives a short wallpaper session by hand and prints each step along with what the Screen
 * receives. run() creates the service and engine, shows the engine through a Screen, lets seven
 * frames pass and scrolls. It then unticks parallax on the settings screen, scrolls back, hides
 * and destroys the engine, waits three more frames and prints the total. GIFWallpaperServiceTest
 * also reads its results from Screen.
 */
package com.solravio.animatedwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/* The start: does the wallpaper system's part on Robolectric's device and prints what reaches the screen. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

	/* The surface that shows an engine: a canvas the size of the screen noting what reaches it. */
	static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * posted counts unlockCanvasAndPost calls. The other fields keep the last x scale factor,
		 * the last bitmap left edge and the last top-left pixel drawn.
		 */
		int posted;
		float scale;
		float x;
		int color;
		private final Canvas canvas;

		Screen(WallpaperService.Engine engine) {
			DisplayMetrics size = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
			canvas = new Canvas(Bitmap.createBitmap(size.widthPixels, size.heightPixels,
					Bitmap.Config.ARGB_8888)) {
				// These overrides only record values, so nothing is scaled or drawn into the
				// bitmap.
				@Override
				public void scale(float sx, float sy) {
					scale = sx;
				}

				@Override
				public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
					x = left;
					color = bitmap.getPixel(0, 0);
				}
			};
			// The Screen hands itself to the engine as its holder and makes the engine visible. It
			// then runs the main looper's pending work, so whatever the engine posted runs before
			// the constructor returns.
			engine.onCreate(this);
			engine.onVisibilityChanged(true);
			shadowOf(Looper.getMainLooper()).idle();
		}

		@Override
		public Canvas lockCanvas() {
			return canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas c) {
			posted++;
			// Prints only once a log stream is set, as run() does. The mask drops the alpha, so
			// the colour shows as six hex digits.
			if (ShadowLog.stream != null) {
				ShadowLog.stream.printf("screen: GIF frame #%06x at x %.1f, scale %.4f%n", color & 0xffffff, x, scale);
			}
		}
	}

	private void frames(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			// The GIF frame follows the wall clock, the next draw Robolectric's clock
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private void scroll(WallpaperService.Engine engine, float xOffset) throws InterruptedException {
		System.out.println("launcher: scrolls to xOffset " + xOffset);
		// A 0.25 step means five launcher pages, with 1 as the last.
		engine.onOffsetsChanged(xOffset, 0f, 0.25f, 0f, 0, 0);
		frames(1);
	}

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		GIFWallpaperService service = Robolectric.setupService(GIFWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		System.out.println("system: shows the wallpaper");
		Screen screen = new Screen(engine);
		frames(7);
		scroll(engine, 1f);
		System.out.println("picker: opens the settings, where the user unticks parallax scrolling");
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		((CheckBoxPreference) settings.findPreference("parallax_scrolling")).setChecked(false);
		scroll(engine, 0.5f);
		System.out.println("system: hides and destroys the wallpaper");
		// The three frames after destroy show whether drawing has stopped. The total counts every
		// post since the Screen was made.
		engine.onVisibilityChanged(false);
		engine.onDestroy();
		frames(3);
		System.out.println("screen: " + screen.posted + " frames in all");
	}
}
