/*
 * Robolectric tests of the startup prompt, which asks whether to run the wallpaper as a static
 * image or as a live wallpaper, and of the static path that renders a wallpaper bitmap.
 * startPrompt builds the activity and checks that the mode dialog is up. Each choice test then
 * clicks one button and idles the main looper so that the posted work runs. It then checks
 * OSLWEngine's static-only flag and the activity started next. That flag is a static field shared
 * by every test class, so each test sets it before acting.
 */
package com.lannoren.christmas_magic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OSLWPromptTest {

	/**
	 * setup() runs create, start and resume, so the dialog shown during startup is the latest
	 * AlertDialog. Checking its message ensures the button clicks in the tests land on the mode
	 * dialog and not on some other dialog.
	 */
	private OSLWPrompt startPrompt() {
		OSLWPrompt prompt = Robolectric.buildActivity(OSLWPrompt.class).setup().get();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals(prompt.getString(R.string.modedesc), shadowOf(dlg).getMessage().toString());
		return prompt;
	}

	@Test
	public void staticChoiceOpensManagerInStaticMode() {
		// Starts from the opposite value, so the assertion below proves that the positive button
		// set the flag and that it was not left over from another test.
		OSLWEngine.OSLW_STATIC_ONLY = false;
		OSLWPrompt prompt = startPrompt();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(OSLWEngine.OSLW_STATIC_ONLY);
		Intent next = shadowOf(prompt).getNextStartedActivity();
		assertEquals(OSLWTabs.class.getName(), next.getComponent().getClassName());
		// Once it has handed over to the manager tabs, the prompt finishes itself.
		assertTrue(prompt.isFinishing());
	}

	@Test
	public void liveChoiceShowsScreenSizeAndAsksForChooser() {
		OSLWEngine.OSLW_STATIC_ONLY = true;
		OSLWPrompt prompt = startPrompt();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(OSLWEngine.OSLW_STATIC_ONLY);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker's message must end with the size, for example "480x800". The width check
		// stops a 0x0 size from passing just because the message ends in "0x0".
		String size = OSLWEngine.OSLW_DEVICE_WIDTH + "x" + OSLWEngine.OSLW_DEVICE_HEIGHT;
		assertTrue(OSLWEngine.OSLW_DEVICE_WIDTH > 0);
		assertTrue(shadowOf(picker).getMessage().toString().endsWith(size));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER",
				shadowOf(prompt).getNextStartedActivity().getAction());
	}

	@Test
	public void staticModeOpenRendersWallpaperBitmap() throws Exception {
		// A bare Activity serves as the context. setAsDefault2 finishes it when its work is done,
		// and waitFor polls for that.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SamplePackages.mountStorage(activity);
		SamplePackages.installDefault("snowfall", "k1");
		OSLWEngine.OSLW_STATIC_ONLY = true;
		OSLWEngine.OSLW_DEVICE_WIDTH = 320;
		OSLWEngine.OSLW_DEVICE_HEIGHT = 480;
		OSLWUtil.setAsDefault2(activity, "k1");
		WallpaperManager wm = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
		SamplePackages.waitFor(new SamplePackages.Condition() {
			public boolean met() {
				return activity.isFinishing();
			}
		});
		Bitmap set = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(set);
		// The expected width comes from the activity's display, not from the 320 set above. On a
		// display 480 pixels wide, the bitmap must be 960 wide.
		assertEquals(2 * activity.getWindowManager().getDefaultDisplay().getWidth(), set.getWidth());
		assertEquals("k1", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));
		// Resets the shared flag so later tests start in live mode. This runs only if every
		// assertion above passed.
		OSLWEngine.OSLW_STATIC_ONLY = false;
	}
}
