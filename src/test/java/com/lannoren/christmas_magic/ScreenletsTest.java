/*
 * Tests OSLWEngine directly, drawing into a 480x800 ARGB bitmap without the service. It covers
 * loading every screenlet, edit focus across a reopen, missing fonts, OSLWUtil.unzip, the clock,
 * date and battery gauges, actor sounds driven by the OSLW_SOUND bits, and an SMS screenlet. open
 * installs the sample under its own name as the default, fixes the device size and offsets, and
 * opens a new engine. Pixel checks compare the screen against colours read from the sample's PNG
 * files by colour(). Each test closes the engine it opened.
 */
package com.lannoren.christmas_magic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenletsTest {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1. Sunday is 1 there, so index 0 is "sun".
	 */
	private static final String[] WEEKDAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test starts with a fresh bitmap.
	 */
	private final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

	private OSLWEngine open(String name) throws Exception {
		SamplePackages.mountStorage(app);
		// The key equals the name, so the mod file saved later lives at OSLW_PATH_MOD/<name>.
		SamplePackages.installDefault(name, name);
		OSLWEngine.OSLW_DEVICE_WIDTH = 480;
		OSLWEngine.OSLW_DEVICE_HEIGHT = 800;
		OSLWEngine.OSLW_USER_XOFFSET = 0;
		OSLWEngine.OSLW_USER_YOFFSET = 0;
		OSLWEngine e = new OSLWEngine(app);
		assertEquals(OSLWEngine.OSLW_ERR_NONE, e.open());
		return e;
	}

	private void battery(int level, int scale) {
		// The broadcast is sticky, so an engine opened later still receives the last level when it
		// registers. Idling delivers it to receivers that are already registered.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour of a placeholder image of the workshop sample (below its middle: rings are hollow). */
	private static int colour(String png) {
		Bitmap b = BitmapFactory.decodeFile("stubs/store/workshop/" + png + ".png");
		// Samples the centre column at four fifths of the height; for an image 40 pixels high,
		// that is row 32.
		return b.getPixel(b.getWidth() / 2, b.getHeight() * 4 / 5);
	}

	/** Asserts the pixel at angle degrees clockwise from 12 and r pixels from the clock's centre. */
	private void assertHand(String png, float angle, int r) {
		double a = Math.toRadians(angle);
		// The clock's centre is (120, 120). Angle 90 and r 50 give x = 120 + 50 = 170 and y = 120
		// - 0 = 120.
		int x = (int) Math.round(120 + r * Math.sin(a));
		int y = (int) Math.round(120 - r * Math.cos(a));
		assertEquals(png + " at " + angle, colour(png), screen.getPixel(x, y));
	}

	@Test
	public void everySampleScreenletLoads() throws Exception {
		String[] names = { "workshop", "reindeer" };
		// the workshop has one of each of the twelve tags loadLWP knows
		int[] counts = { 12, 4 };
		for (int i = 0; i < names.length; i++) {
			OSLWEngine e = open(names[i]);
			e.setEditMode(true);
			// saveMod writes twelve settings per screenlet, so the mod holds 144 entries for
			// workshop and 48 for reindeer.
			assertTrue(e.saveMod()); // twelve settings a screenlet
			Properties mod = OSLWUtil.getProperty(OSLWEngine.OSLW_PATH_MOD + "/" + names[i]);
			assertEquals(names[i], counts[i] * 12, mod.size());
			assertTrue(e.isInteractive());
			e.close();
		}
	}

	@Test
	public void reopenWithFewerScreenletsDropsTheEditFocus() throws Exception {
		OSLWEngine e = open("workshop");
		e.setEditMode(true);
		// Index 11 is the last of workshop's twelve screenlets. reindeer has only four, so
		// reopening must reset the focus to -1 and the scale to 1.0.
		e.setFocus(11);
		SamplePackages.installDefault("reindeer", "reindeer");
		// Reopens the same engine, which now reads the default just rewritten to reindeer.
		assertEquals(OSLWEngine.OSLW_ERR_NONE, e.open());
		assertEquals(-1, e.getFocus());
		assertEquals(1.0f, e.getScale(), 0f);
		e.close();
	}

	@Test
	public void missingFontFileGivesNoTypeface() throws Exception {
		OSLWEngine e = open("workshop");
		assertNull(e.getFontStore().getFont("snow.ttf"));
		e.close();
	}

	/** How many of this process's open files lie in dir. */
	private static int openFilesIn(File dir) throws IOException {
		int n = 0;
		// On Linux, each entry in /proc/self/fd is a symlink to a file the process has open. An
		// entry that closes between the listing and the read throws, and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				if (Files.readSymbolicLink(fd.toPath()).startsWith(dir.getCanonicalPath()))
					n++;
			} catch (IOException closed) {
			}
		return n;
	}

	@Test
	public void unzipsOverItsFoldersAndClosesEachFile() throws Exception {
		File dir = Files.createTempDirectory("unzip").toFile();
		File zip = new File(dir, "p.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The archive holds one directory entry, a file inside it and two files at the root.
			// Each file's content is its own entry name.
			out.putNextEntry(new ZipEntry("fonts/"));
			for (String name : new String[] { "fonts/a.ttf", "b.png", "c.png" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		File dst = new File(dir, "out");
		assertTrue(OSLWUtil.unzip(zip.getPath(), dst.getPath()));
		// A second unzip over the folders already written must still succeed.
		assertTrue(OSLWUtil.unzip(zip.getPath(), dst.getPath()));
		assertEquals("fonts/a.ttf", OSLWUtil.readLineFromFile(dst + "/fonts/a.ttf"));
		// Counting open descriptors under out shows that no extracted file was left open after
		// either unzip.
		assertEquals(0, openFilesIn(dst));
	}

	@Test
	public void gaugesShowTimeDateAndBatteryLevel() throws Exception {
		// Sent before the engine opens, so the battery gauge gets 114 of 200 when it registers.
		battery(114, 200);
		OSLWEngine e = open("workshop");
		long before, after;
		// Redraws until a draw starts and ends within the same second, so the time read afterwards
		// matches what was drawn.
		do {
			before = System.currentTimeMillis();
			e.drawLWP(new Canvas(screen), false);
			after = System.currentTimeMillis();
		} while (before / 1000 != after / 1000);
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(before);
		// the clock's gmt element asks for GMT+9 (540 minutes)
		Calendar clock = (Calendar) local.clone();
		// Shifts local time to GMT+9 by adding 540 minutes minus the zone's raw offset in minutes.
		// In a UTC+1 zone, for example, that adds 480.
		clock.add(Calendar.MINUTE, 540 - TimeZone.getDefault().getRawOffset() / 60000);
		int minute = clock.get(Calendar.MINUTE);
		// The hour hand moves 30 degrees per hour plus half a degree per minute: 3:20 gives 100
		// degrees, checked 30 pixels out. The minute and second hands move 6 degrees per unit and
		// are checked at 50 and 70 pixels.
		assertHand("hour", clock.get(Calendar.HOUR) * 30 + minute / 2f, 30);
		assertHand("minute", minute * 6, 50);
		assertHand("second", clock.get(Calendar.SECOND) * 6, 70);
		assertEquals(colour("cover"), screen.getPixel(120, 120));

		int month = local.get(Calendar.MONTH) + 1;
		int day = local.get(Calendar.DAY_OF_MONTH);
		// Month and day each draw as two digit images. For month 7, the screen shows d0 at x 260
		// and d7 at x 295.
		assertEquals(colour("d" + month / 10), screen.getPixel(260, 50));
		assertEquals(colour("d" + month % 10), screen.getPixel(295, 50));
		assertEquals(colour("d" + day / 10), screen.getPixel(340, 50));
		assertEquals(colour("d" + day % 10), screen.getPixel(375, 50));
		assertEquals(colour(WEEKDAYS[local.get(Calendar.DAY_OF_WEEK) - 1]), screen.getPixel(425, 50));

		// 114 of 200 is 57%: no hundreds digit
		assertEquals(colour("panel"), screen.getPixel(265, 130));
		assertEquals(colour("d5"), screen.getPixel(310, 130));
		assertEquals(colour("d7"), screen.getPixel(355, 130));
		// 100 of 100 is 100%, so the next frame shows d1, d0 and d0 without reopening the engine.
		// The gauge therefore follows later broadcasts.
		battery(100, 100);
		e.drawLWP(new Canvas(screen), false);
		assertEquals(colour("d1"), screen.getPixel(265, 130));
		assertEquals(colour("d0"), screen.getPixel(310, 130));
		assertEquals(colour("d0"), screen.getPixel(355, 130));

		// the compass ring lies 45..75 pixels from its centre (100, 340)
		assertEquals(colour("ring"), screen.getPixel(40, 340));
		e.close();
		// After close, no receiver for battery changes is left registered with the application.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			assertFalse(w.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED));
	}

	@Test
	public void actorSoundsFollowTheSoundBits() throws Exception {
		OSLWEngine e = open("workshop");
		ShadowSoundPool pool = shadowOf(e.getSoundStore().pool);
		String tap = OSLWEngine.OSLW_PATH_TMP + "/bell.wav";
		String shake = OSLWEngine.OSLW_PATH_TMP + "/jingle.wav";
		assertEquals(2, e.getSoundCount());

		// With OSLW_SOUND 4, tapping the actor plays nothing; with 1, it plays bell.wav. The tap
		// returns true both times because it hits the actor.
		OSLWEngine.OSLW_SOUND = 4;
		assertTrue(e.onSingleTapConfirmed(350, 650));
		assertFalse(pool.wasPathPlayed(tap));
		OSLWEngine.OSLW_SOUND = 1;
		assertTrue(e.onSingleTapConfirmed(350, 650));
		assertTrue(pool.wasPathPlayed(tap));

		// runShake is run directly. With the value 1 it plays no jingle; after switching to 4 it
		// does.
		e.runShake.run();
		assertFalse(pool.wasPathPlayed(shake));
		OSLWEngine.OSLW_SOUND = 4;
		e.runShake.run();
		assertTrue(pool.wasPathPlayed(shake));
		e.close();
	}

	@Test
	public void tapOnShownSmsOpensItsConversation() throws Exception {
		// The fake "sms" provider returns one row whatever is asked. Its values line up with the
		// engine's projection by position, and conversation 42 comes back in the view intent
		// below.
		ShadowContentResolver.registerProviderInternal("sms", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(projection);
				c.addRow(new Object[] { 1, 42, "5551234", 1700000000000L, "Hi" });
				return c;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		OSLWEngine e = open("workshop");
		e.drawLWP(new Canvas(screen), false);
		// Before any SMS is received, the letter is not drawn and a tap on its area returns false,
		// even though the provider has a row.
		assertNotEquals(colour("letter"), screen.getPixel(25, 445));
		assertFalse(e.onSingleTapConfirmed(100, 500));

		// GSM SMS-DELIVER from 5551234 with the UCS-2 body "Hi"
		byte[] pdu = { 0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0x00, 0x08, 0x42, 0x10, 0x10,
				0x21, 0x43, 0x65, 0x00, 0x04, 0x00, 0x48, 0x00, 0x69 };
		shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		// Idling delivers the broadcast to the engine's receiver before the next draw.
		shadowOf(Looper.getMainLooper()).idle();
		e.drawLWP(new Canvas(screen), false);
		assertEquals(colour("letter"), screen.getPixel(25, 445));

		// The tap now returns true and starts ACTION_VIEW on conversation 42, taken from the
		// provider's row.
		assertTrue(e.onSingleTapConfirmed(100, 500));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://mms-sms/conversations/42", view.getDataString());
		e.close();
	}
}
