package com.lannoren.christmas_magic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.robolectric.shadows.ShadowEnvironment;

import store.LwpPacker;

/** Test helper: a mounted storage card and sample wallpapers of stubs/store installed on it. */
public class SamplePackages {
	/**
	 * Resolved against the test's working directory.
	 */
	public static final File STORE = new File("stubs/store");

	/** Mounts the card and points the engine's paths at it, as the app does at start. */
	public static void mountStorage(Context context) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The engine's paths are set by initOSLW, so the folders can only be created after it.
		OSLWEngine.initOSLW(context);
		OSLWUtil.checkExists(OSLWEngine.OSLW_PATH_LWP, true);
		OSLWUtil.checkExists(OSLWEngine.OSLW_PATH_TMP, true);
		OSLWUtil.checkExists(OSLWEngine.OSLW_PATH_MOD, true);
	}

	/** Installs sample folder name under key as the store's install does, without a default. */
	public static void install(String name, String key) throws IOException {
		File folder = new File(STORE, name);
		// The package file is named by the key. Its preview lies beside it as key + ".p".
		Files.write(new File(OSLWEngine.OSLW_PATH_LWP, key).toPath(), LwpPacker.pack(folder));
		Files.copy(new File(folder, "preview.png").toPath(), new File(OSLWEngine.OSLW_PATH_LWP, key + ".p").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Properties meta = new Properties();
		try (FileInputStream in = new FileInputStream(new File(folder, "meta.properties"))) {
			meta.load(in);
		}
		// The list maps key to the display name from meta.properties. getProperty gives null when
		// meta has no name.
		OSLWUtil.setProperty(OSLWEngine.OSLW_FILE_LWP_LIST, key, meta.getProperty("name"));
	}

	public interface Condition {
		boolean met();
	}

	/** Runs the main looper until the condition holds, while worker threads finish; fails after 10 s. */
	public static void waitFor(Condition condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check runs work that worker threads posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			// A short real sleep lets worker threads progress between checks.
			Thread.sleep(20);
		}
	}

	/** Installs sample folder name under key and makes it the default wallpaper. */
	public static void installDefault(String name, String key) throws IOException {
		install(name, key);
		OSLWUtil.writeLineToFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP, key);
	}
}
