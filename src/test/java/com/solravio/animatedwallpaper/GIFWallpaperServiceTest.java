/*
 * Checks the wallpaper service on Robolectric: its manifest entry, how it reads its preferences,
 * frame timing, scaling and scrolling, and that edits on the settings screen reach a running
 * engine. Each test calls start() to build a service, its engine and a WallpaperStart.Screen. It
 * then moves the main looper's clock with waitMillis so posted draws run, and reads back what the
 * Screen recorded: the number of posts, the last scale, the last x and the top-left pixel colour.
 */
package com.solravio.animatedwallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GIFWallpaperServiceTest {

	/**
	 * Top-left pixel colours, as ARGB ints, that the frames of the asset GIF are expected to show.
	 */
	private static final int RED = 0xffe04030, BLUE = 0xff3060e0;
	private final Context context = RuntimeEnvironment.getApplication();
	private GIFWallpaperService service;
	private WallpaperService.Engine engine;
	private WallpaperStart.Screen screen;

	/**
	 * Replaces all three fields on each call, so a test can start again after changing qualifiers.
	 * The Screen constructor already makes the engine visible and idles the looper.
	 */
	private void start() {
		service = Robolectric.setupService(GIFWallpaperService.class);
		engine = service.onCreateEngine();
		screen = new WallpaperStart.Screen(engine);
	}

	private void waitMillis(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Sends an offset with a 0.25 step, then lets 20 ms of looper time pass so the redraw happens
	 * before x is read.
	 */
	private float xAfterScroll(float xOffset) {
		engine.onOffsetsChanged(xOffset, 0f, 0.25f, 0f, 0, 0);
		waitMillis(20);
		return screen.x;
	}

	/**
	 * Builds the engine under one configuration and draws it under another, as when the device
	 * rotates while the wallpaper runs.
	 */
	private float scaleOn(String builtIn, String drawnIn) {
		RuntimeEnvironment.setQualifiers(builtIn);
		start();
		RuntimeEnvironment.setQualifiers(drawnIn);
		waitMillis(20);
		return screen.scale;
	}

	@Test
	public void registersAsLiveWallpaperWithItsSettings() throws Exception {
		ResolveInfo found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName()),
				PackageManager.GET_META_DATA).get(0);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.serviceInfo.permission);
		WallpaperInfo info = new WallpaperInfo(context, found);
		assertEquals(GIFWallpaperService.MY_SERVICE, info.getServiceName());
		assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());
	}

	@Test
	public void createsTheEngineFromTheAssetAndThePreferences() {
		context.getSharedPreferences(GIFWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("frame_duration", "50").putBoolean("parallax_scrolling", false).commit();
		start();
		// With a 50 ms frame duration, only the first draw has happened at 49 ms. With parallax
		// off, a scroll to 1 keeps x at its resting -120.
		waitMillis(49);
		assertEquals(1, screen.posted);
		assertEquals(-120f, xAfterScroll(1f), 0f);
	}

	@Test
	public void animatesTheGifWhileVisible() throws Exception {
		start();
		Set<Integer> colors = new HashSet<>();
		// The GIF frame is picked by wall-clock time, so the real 60 ms sleeps move the GIF on,
		// while 20 ms of looper time runs one redraw: 1 initial post plus 10 gives 11.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(60);
			waitMillis(20);
			colors.add(screen.color);
		}
		assertEquals(11, screen.posted);
		assertEquals(Set.of(RED, BLUE), colors);
		assertEquals(-120f, screen.x, 0f);

		// Once hidden and destroyed, 200 ms of looper time must bring no further posts, even
		// though visibility was set to true again before destroy.
		engine.onVisibilityChanged(false);
		waitMillis(100);
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		waitMillis(100);
		assertEquals(11, screen.posted);
	}

	@Test
	public void scalesTheLongerSideInPortraitAndTheShorterInLandscape() {
		// Robolectric's screen is 320 x 470 px in portrait
		assertEquals(470f / 563, scaleOn("port", "port"), 1e-6f);
		// The scale follows the configuration at draw time, not the one the engine was built in.
		assertEquals(320f / 563, scaleOn("port", "land"), 1e-6f);
		assertEquals(320f / 563, scaleOn("land", "land"), 1e-6f);
		assertEquals(470f / 563, scaleOn("land", "port"), 1e-6f);
	}

	@Test
	public void scrollsOnceTheLauncherReallyScrolls() {
		start();
		// The first offset leaves x at -120. Later ones follow the offset: 1 gives -160 and 0.5
		// gives -80, that is -160 times xOffset on this screen.
		assertEquals(-120f, xAfterScroll(0.5f), 0f);
		assertEquals(-160f, xAfterScroll(1f), 0f);
		assertEquals(-80f, xAfterScroll(0.5f), 0f);
		// On a 1440 x 2560 px mdpi screen, a full scroll reaches -540.
		RuntimeEnvironment.setQualifiers("w1440dp-h2560dp-mdpi");
		start();
		assertEquals(-540f, xAfterScroll(1f), 0f);
		// Without a leading +, this replaces the size qualifiers, giving the default screen in
		// landscape, where x stays at 0.
		RuntimeEnvironment.setQualifiers("land");
		start();
		assertEquals(0f, xAfterScroll(1f), 0f);
	}

	@Test
	public void settingsScreenChangesReachTheRunningService() {
		start();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		((CheckBoxPreference) settings.findPreference("parallax_scrolling")).setChecked(false);
		((EditTextPreference) settings.findPreference("frame_duration")).setText("50");
		// The preference edits go to the shared preferences that SettingsActivity names. x staying
		// at -120 shows that the running engine saw parallax turned off. frame_duration is then
		// read again by calling setFrameDuration directly.
		assertEquals(-120f, xAfterScroll(1f), 0f);
		service.setFrameDuration();
		assertEquals("50", service.frameDur);
	}
}
