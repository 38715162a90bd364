/*
 * Robolectric tests of the screenlet editor and how its saves reach the live wallpaper. Each test
 * installs a sample package as k1, opens the editor and drives its surface with touches, its
 * SeekBars and its menu items. The tests check the engine's values, the panels' state, and the
 * saved package as reopened by a new editor or drawn by the wallpaper.
 */
package com.lannoren.christmas_magic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phone.BitmapHolder;

@RunWith(RobolectricTestRunner.class)
public class OSLWPreviewTest {
	private static final int CLOCK = 2; // the sample's digital clock, 200x80 at 380,300

	@Before
	public void install() throws Exception {
		// Runs before every test, so each one starts from a fresh default package k1.
		SamplePackages.mountStorage(RuntimeEnvironment.getApplication());
		SamplePackages.installDefault("snowfall", "k1");
	}

	/** Starts the editor on package k1 and lets the surface open it. */
	private OSLWPreview open() {
		// At 10 fps a frame takes 100 ms, so the 200 ms idle below gives the surface time to open
		// the package.
		OSLWEngine.OSLW_FPS = 10;
		OSLWEngine.OSLW_USER_XOFFSET = 0;
		Application app = RuntimeEnvironment.getApplication();
		OSLWPreview p = Robolectric.buildActivity(OSLWPreview.class,
				new Intent(app, OSLWPreview.class).putExtra("lwp", "k1")).setup().get();
		OSLWPreviewSurface s = (OSLWPreviewSurface) p.findViewById(R.id.surface);
		// Giving the editor's surface a size makes it open the package.
		s.surfaceChanged(s.getHolder(), 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(p.getEngine().isOpen());
		return p;
	}

	private static void touch(OSLWPreview p, int x, int y) {
		OSLWPreviewSurface s = (OSLWPreviewSurface) p.findViewById(R.id.surface);
		// A down and an up at one point make a tap, which picks the screenlet under it.
		s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Moves a panel SeekBar as a user's drag does. */
	private static void slide(OSLWPreview p, int id, int progress) {
		SeekBar b = (SeekBar) p.findViewById(id);
		// setProgress alone reports fromUser as false, which the editor ignores, so the listener
		// is called again with true.
		b.setProgress(progress);
		shadowOf(b).getOnSeekBarChangeListener().onProgressChanged(b, progress, true);
	}

	private static void menu(OSLWPreview p, int item) {
		// Item 0 is save, 1 is fly mode and 2 is leave.
		shadowOf(p).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editsSavesAndReopensWithTipOnce() throws Exception {
		Field tip = OSLWPreviewSurface.class.getDeclaredField("tipShown");
		tip.setAccessible(true);
		// Clears the static flag so this editor shows the tip once.
		tip.set(null, false);

		OSLWPreview p = open();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(p.getString(R.string.edittip), shadowOf(d).getMessage().toString());
		d.dismiss();

		// an empty spot picks nothing and keeps the panels hidden
		touch(p, 20, 20);
		assertEquals(-1, p.getEngine().getFocus());
		assertEquals(View.GONE, p.findViewById(R.id.toppanel).getVisibility());
		// (400,340) lies inside the clock's box, which runs from (380,300) to (580,380).
		touch(p, 400, 340);
		assertEquals(CLOCK, p.getEngine().getFocus());
		assertEquals(View.VISIBLE, p.findViewById(R.id.bottompanel).getVisibility());
		assertEquals(255, ((SeekBar) p.findViewById(R.id.alpha)).getProgress());
		// Size progress is scale × 100 minus 10: a scale of 1.0 shows as 90, and 140 below sets
		// 1.5.
		assertEquals(90, ((SeekBar) p.findViewById(R.id.size)).getProgress());

		slide(p, R.id.size, 140);
		slide(p, R.id.alpha, 100);
		assertEquals(1.5f, p.getEngine().getScale(), 0.001f);
		assertEquals(100, p.getEngine().getAlpha());
		menu(p, 0);
		assertEquals(p.getString(R.string.saveok), ShadowToast.getTextOfLatestToast());
		menu(p, 2);
		assertTrue(p.isFinishing());
		assertFalse(p.getEngine().isOpen());
		OSLWPreviewSurface s = (OSLWPreviewSurface) p.findViewById(R.id.surface);
		// Frees the surface, as happens once the finished activity goes away.
		s.surfaceDestroyed(s.getHolder());

		// a new editor's engine loads the saved values; the tip is not shown again
		OSLWPreview q = open();
		// Still the first dialog, so no second tip was shown.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		OSLWEngine e = q.getEngine();
		// The values are read from the focused screenlet.
		e.setFocus(CLOCK);
		assertEquals(1.5f, e.getScale(), 0.001f);
		assertEquals(100, e.getAlpha());
		e.close();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedPlacesShowOnWallpaper() throws Exception {
		SamplePackages.installDefault("workshop", "k1");
		OSLWEngine.OSLW_USER_XOFFSET = 0;
		// 720×1280 is the screen that 360×640 dp at xhdpi gives; native graphics mode lets the
		// pixels be compared.
		BitmapHolder holder = new BitmapHolder(720, 1280);
		OSLWService service = Robolectric.buildService(OSLWService.class).create().get();
		WallpaperService.Engine shown = service.onCreateEngine();
		shown.onCreate(holder);
		shown.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
		shown.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Rect battery = new Rect(384, 160, 608, 256);
		// Pixels of the battery gauge before any edit.
		Bitmap before = Bitmap.createBitmap(holder.getBitmap(), battery.left, battery.top, battery.width(), battery.height());
		// the settings screen closes the wallpaper while the editor shows
		service.forceClose();
		shown.onVisibilityChanged(false);

		OSLWPreview p = Robolectric.buildActivity(OSLWPreview.class,
				new Intent(RuntimeEnvironment.getApplication(), OSLWPreview.class).putExtra("lwp", "k1")).setup().get();
		OSLWPreviewSurface s = (OSLWPreviewSurface) p.findViewById(R.id.surface);
		// the surface covers the screen, as the wallpaper's does
		assertEquals(1280, s.getHeight());
		s.surfaceChanged(s.getHolder(), 0, s.getWidth(), s.getHeight());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// drag the elf, (480,960)-(640,1120) on this screen, down by 100
		s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 560, 1040, 0));
		s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 560, 1140, 0));
		s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 560, 1140, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// the top panel's controls start below the action bar over the surface
		assertTrue(((ViewGroup) p.findViewById(R.id.toppanel)).getChildAt(0).getTop() >= p.getActionBar().getHeight());
		menu(p, 0);
		menu(p, 2);
		s.surfaceDestroyed(s.getHolder());

		shown.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// the battery was not edited: drawn where it was
		assertTrue(before.sameAs(Bitmap.createBitmap(holder.getBitmap(), battery.left, battery.top, battery.width(), battery.height())));
		// a tap near the moved elf's lower right corner rings its bell
		shown.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 630, 1210, 0));
		// Up 20 ms later with no move. The moved elf spans (480,1060)-(640,1220), so the point is
		// inside it; the 500 ms idle lets the gesture detector confirm a single tap.
		shown.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 630, 1210, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The SoundPool shadow records the paths it played; the bell was loaded from under
		// OSLW_PATH_TMP.
		assertTrue(shadowOf(service.getEngine().getSoundStore().pool).wasPathPlayed(OSLWEngine.OSLW_PATH_TMP + "/bell.wav"));
		service.onDestroy();
	}

	@Test
	public void pinStopsSpeed() throws Exception {
		OSLWPreview p = open();
		touch(p, 400, 340);
		// This toggle leaves fly mode off, as asserted next.
		menu(p, 1);
		assertFalse(p.getEngine().getFlyMode());
		slide(p, R.id.speedh, 15);
		slide(p, R.id.speedv, 3);
		// Speed progress is the value plus 10: 15 gives 5 and 3 gives -7.
		assertEquals(5, p.getEngine().getSpeedH());
		assertEquals(-7, p.getEngine().getSpeedV());

		// performClick toggles the check box and runs its listener, so the engine pins the
		// screenlet and the panels refresh.
		p.findViewById(R.id.pin).performClick();
		assertTrue(p.getEngine().isPin());
		assertEquals(0, p.getEngine().getSpeedH());
		assertEquals(0, p.getEngine().getSpeedV());
		// Progress 10 shows a speed of 0.
		assertEquals(10, ((SeekBar) p.findViewById(R.id.speedh)).getProgress());
		// a pinned screenlet refuses speed
		slide(p, R.id.speedh, 18);
		// 18 would mean a speed of 8, but the pinned screenlet keeps 0.
		assertEquals(0, p.getEngine().getSpeedH());
		p.getEngine().close();
	}
}
