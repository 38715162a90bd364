/*
 * Tests the preferences screen. A changed preference reaches OSLWEngine's static fields at once
 * and is also stored, so a service created later reads the same values back. The sound switches
 * appear only when a running wallpaper's package has sounds, and the edit entry opens a preview of
 * the default package. open builds the activity and idles the main looper. running installs a
 * sample as the default and opens it in a newly created service's engine.
 */
package com.lannoren.christmas_magic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OSLWSettingsTest {

	/**
	 * Idling runs the work posted during startup, so the preference tree is final before any
	 * lookups.
	 */
	private static OSLWSettings open() {
		OSLWSettings settings = Robolectric.buildActivity(OSLWSettings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	@Test
	public void changesReachEngineAndServiceReadsThem() {
		// Creating and destroying a service first means no wallpaper is running when the settings
		// screen opens.
		Robolectric.buildService(OSLWService.class).create().destroy();
		OSLWEngine.OSLW_FPS = 10;
		OSLWEngine.OSLW_SOUND = 1;
		OSLWSettings settings = open();
		((ListPreference)settings.findPreference("fps")).setValue("20");
		assertEquals(20, OSLWEngine.OSLW_FPS);
		// no running wallpaper: the sound switches are gone from the screen, their keys still work
		assertNull(settings.findPreference("sound_main"));
		settings.getPreferenceManager().getSharedPreferences().edit()
				.putBoolean("sound_touch", false).putBoolean("sound_shake", true).commit();
		// With touch off and shake on, OSLW_SOUND becomes 4. ScreenletsTest shows that this value
		// plays shake sounds but not tap sounds.
		assertEquals(4, OSLWEngine.OSLW_SOUND);
		// a wallpaper started later reads the stored values
		OSLWEngine.OSLW_FPS = 5;
		OSLWEngine.OSLW_SOUND = 1;
		// The service's create reads the stored preferences back into the static fields,
		// overwriting the 5 and 1 set just above.
		Robolectric.buildService(OSLWService.class).create();
		assertEquals(20, OSLWEngine.OSLW_FPS);
		assertEquals(4, OSLWEngine.OSLW_SOUND);
	}

	/** Starts the wallpaper service with the sample open in its engine. */
	private static OSLWService running(String sample) throws Exception {
		SamplePackages.mountStorage(RuntimeEnvironment.getApplication());
		SamplePackages.installDefault(sample, "k1");
		OSLWEngine.OSLW_DEVICE_WIDTH = 480;
		OSLWEngine.OSLW_DEVICE_HEIGHT = 800;
		OSLWService svc = Robolectric.buildService(OSLWService.class).create().get();
		// open returns 0 on success; ScreenletsTest compares the same result with OSLW_ERR_NONE.
		assertEquals(0, svc.getEngine().open());
		return svc;
	}

	@Test
	public void soundsShowOnlyForWallpaperWithSounds() throws Exception {
		// snowfall has no sounds, so the sound section is left out.
		running("snowfall");
		assertNull(open().findPreference("sound_main"));
		OSLWService svc = running("workshop");
		// Set before the screen opens, so the checkboxes reflect the bits: touch off and shake on.
		OSLWEngine.OSLW_SOUND = 4;
		OSLWSettings settings = open();
		assertNotNull(settings.findPreference("sound_main"));
		assertFalse(((CheckBoxPreference)settings.findPreference("sound_touch")).isChecked());
		assertTrue(((CheckBoxPreference)settings.findPreference("sound_shake")).isChecked());
		// the settings screen closed the wallpaper's engine
		assertEquals(0, svc.getEngine().getSoundCount());
	}

	@Test
	public void editOpensPreviewOfDefault() throws Exception {
		SamplePackages.mountStorage(RuntimeEnvironment.getApplication());
		// Only the default key is written, with no package installed; the edit entry needs nothing
		// more than the key.
		OSLWUtil.writeLineToFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP, "k1");
		OSLWSettings settings = open();
		Preference edit = settings.findPreference("oslwedit");
		// onPreferenceClick returns true to mark the click as handled.
		assertTrue(edit.getOnPreferenceClickListener().onPreferenceClick(edit));
		Intent i = shadowOf(settings).getNextStartedActivity();
		assertEquals(OSLWPreview.class.getName(), i.getComponent().getClassName());
		assertEquals("k1", i.getStringExtra("lwp"));
	}
}
