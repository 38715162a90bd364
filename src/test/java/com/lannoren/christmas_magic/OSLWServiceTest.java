/*
 * Drives the live wallpaper service end to end through the calls a home screen makes: onCreate,
 * onSurfaceChanged and onVisibilityChanged. These run on a 480x800 BitmapHolder surface. start
 * mounts storage, installs the default package or removes it, and sets the frame rate and x offset
 * on OSLWEngine's static fields. It then creates the service and its engine. Because a real thread
 * takes part in drawing, frames polls the holder's bitmap while advancing the main looper. Native
 * graphics mode makes pixel reads real, so colour checks work.
 */
package com.lannoren.christmas_magic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import phone.BitmapHolder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OSLWServiceTest {
	/**
	 * W and H size both the holder and onSurfaceChanged. SKY is the colour expected at pixel (10,
	 * 700) once the snowfall package draws.
	 */
	private static final int W = 480, H = 800, SKY = 0xFF0D2B5E;
	private final BitmapHolder holder = new BitmapHolder(W, H);
	private OSLWService service;
	private WallpaperService.Engine wallpaper;

	/** Mounts the card with a sample as default (or none) and starts the wallpaper as a home screen does. */
	private void start(String sample) throws Exception {
		SamplePackages.mountStorage(RuntimeEnvironment.getApplication());
		// With no default file, the engine has nothing to open. noDefaultShowsMessage relies on
		// this.
		if (sample != null) SamplePackages.installDefault(sample, "k1");
		else new File(OSLWEngine.OSLW_FILE_DEFAULT_LWP).delete();
		OSLWEngine.OSLW_FPS = 10;
		OSLWEngine.OSLW_USER_XOFFSET = 0;
		service = Robolectric.buildService(OSLWService.class).create().get();
		wallpaper = service.onCreateEngine();
		// The calls follow the framework's order: create, then surface size, then visible. The
		// idle(0) after them runs whatever they posted.
		wallpaper.onCreate(holder);
		wallpaper.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		wallpaper.onVisibilityChanged(true);
		idle(0);
	}

	/**
	 * idleFor advances the main looper's clock by ms and runs the tasks due in that window.
	 * idle(0) runs only the tasks due now.
	 */
	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs frames (the hourglass thread is real) until the check holds, for up to 10 s. */
	private static boolean frames(Check check) throws Exception {
		// Each pass checks the condition, sleeps 50 ms of real time so the worker can draw, then
		// advances the looper by 100 ms. After 10 s of wall clock, one last check decides the
		// result.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; idle(100)) {
			if (check.holds()) return true;
			Thread.sleep(50);
		}
		return check.holds();
	}

	private interface Check {
		boolean holds();
	}

	/** The lowest row holding a light (text or logo) pixel. */
	private static int lowestLitRow(Bitmap b) {
		// Scans rows from the bottom up and returns the first row with a pixel whose red byte is
		// above 0x40. For example, 0xFF808080 counts as lit. Returns -1 when no pixel is lit.
		for (int y = b.getHeight() - 1; y >= 0; y--)
			for (int x = 0; x < b.getWidth(); x++)
				if ((b.getPixel(x, y) & 0xFF0000) > 0x400000) return y;
		return -1;
	}

	@Test
	public void drawsDefaultPackage() throws Exception {
		start("snowfall");
		assertTrue(service.getEngine().isOpen());
		assertEquals("k1", service.getEngine().getCurrentLWP());
		// Recording the count means the check needs at least one frame posted after start, not
		// just the first one.
		final int posted = holder.getPostedFrames();
		assertTrue(frames(new Check() {
			public boolean holds() {
				return holder.getBitmap().getPixel(10, 700) == SKY && holder.getPostedFrames() > posted;
			}
		}));
	}

	@Test
	public void noDefaultShowsMessage() throws Exception {
		OSLWEngine.OSLW_DEVICE_WIDTH = W;
		OSLWEngine.OSLW_DEVICE_HEIGHT = H;
		BitmapHolder loading = new BitmapHolder(W, H);
		// Draws the loading screen into a separate holder to get a baseline for how low the
		// loading text reaches.
		OSLWUtil.drawHourglass(RuntimeEnvironment.getApplication(), loading,
				RuntimeEnvironment.getApplication().getString(R.string.loadlwp));
		// the message is longer than the loading line: its text reaches lower down
		final int loadingBottom = lowestLitRow(loading.getBitmap());
		start(null);
		assertFalse(service.getEngine().isOpen());
		assertTrue(frames(new Check() {
			public boolean holds() {
				// The message must reach more than 15 rows below that baseline, so a frame that
				// shows only the loading line does not pass.
				return lowestLitRow(holder.getBitmap()) > loadingBottom + 15;
			}
		}));
	}

	@Test
	public void tapReachesActor() throws Exception {
		start("workshop");
		// the actor spans (300,600)-(400,700) and plays bell.wav on a tap while the touch sound is on
		wallpaper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 350, 650, 0));
		wallpaper.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 350, 650, 0));
		idle(500);
		assertTrue(shadowOf(service.getEngine().getSoundStore().pool)
				.wasPathPlayed(OSLWEngine.OSLW_PATH_TMP + "/bell.wav"));
	}

	@Test
	public void reloadBroadcastOpensNewDefault() throws Exception {
		start("snowfall");
		// Installs a second copy under k2. setAsDefault on the service then makes k2 the default.
		SamplePackages.install("snowfall", "k2");
		OSLWUtil.setAsDefault(service, "k2");
		idle(0);
		// Straight after the call the engine still shows k1. Within 100 ms of looper time it has
		// switched to k2, so the reload is delayed.
		assertEquals("k1", service.getEngine().getCurrentLWP());
		idle(100);
		assertEquals("k2", service.getEngine().getCurrentLWP());
		assertTrue(service.getEngine().isOpen());
	}

	@Test
	public void forceCloseReopensWhenVisible() throws Exception {
		start("snowfall");
		service.forceClose();
		// the editor, shown meanwhile, set the engine's screen to its own surface
		OSLWEngine.OSLW_DEVICE_HEIGHT = H - 112;
		idle(1000);
		// The engine stays closed for a full second, even though the wallpaper stays visible.
		assertFalse(service.getEngine().isOpen());
		// Hiding and then showing the wallpaper reopens the engine. Reopening restores
		// OSLW_DEVICE_HEIGHT to H, the surface height from the last onSurfaceChanged.
		wallpaper.onVisibilityChanged(false);
		wallpaper.onVisibilityChanged(true);
		idle(0);
		assertTrue(service.getEngine().isOpen());
		assertEquals(H, OSLWEngine.OSLW_DEVICE_HEIGHT);
	}
}
