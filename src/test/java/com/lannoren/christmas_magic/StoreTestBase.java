package com.lannoren.christmas_magic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

/**
 * The store stand-in on port 80 for each test, over a catalogue of snowfall and ten copies of it,
 * "flurry1".."flurry10": flurry i by santa when i is even, else elf; category 1 + i % 3; featured
 * for i <= 8; made i days after snowfall (snowfall: santa, category 6, featured).
 */
public abstract class StoreTestBase {
	/**
	 * Built once and shared by all tests; each test gets a new StoreServer, so ratings, comments
	 * and counts start empty.
	 */
	private static File catalogue;
	protected StoreServer server;

	@Before
	public void startStore() throws IOException {
		SamplePackages.mountStorage(RuntimeEnvironment.getApplication());
		// Static fields outlive a test, so each test resets them first.
		OSLWEngine.OSLW_STATIC_ONLY = false;
		OSLWTabs.quit = false;
		server = new StoreServer(catalogue());
		server.start();
	}

	@After
	public void stopStore() {
		server.stop();
	}

	private static File catalogue() throws IOException {
		if (catalogue == null) {
			File root = Files.createTempDirectory("store").toFile();
			Files.copy(new File(SamplePackages.STORE, "avatar.png").toPath(), new File(root, "avatar.png").toPath());
			// a password that URL encoding changes
			Files.write(new File(root, "users.properties").toPath(), "santa=ho ho & ho\nelf=cookies\n".getBytes());
			for (int i = 0; i <= 10; i++) {
				File dir = new File(root, i == 0 ? "snowfall" : "flurry" + i);
				dir.mkdir();
				for (File f : new File(SamplePackages.STORE, "snowfall").listFiles())
					Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
				// For flurry i, Files.write replaces the meta.properties copied from snowfall;
				// snowfall keeps its own.
				if (i > 0)
					Files.write(new File(dir, "meta.properties").toPath(), ("name=Flurry " + i + "\nuser="
							+ (i % 2 == 0 ? "santa" : "elf") + "\ncategory=" + (1 + i % 3) + "\nfeatured="
							+ (i <= 8 ? 1 : 0) + "\ncreated=" + (1700000000 + i * 86400) + "\n").getBytes());
			}
			catalogue = root;
		}
		return catalogue;
	}

	/** Runs the main looper until no worker thread of the app ("Mag...") is left and nothing is posted. */
	protected static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Idling can run a task that starts a new worker, so the quiet must hold through a
			// second idle.
			if (!busy()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (!busy())
					return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("store workers still running");
	}

	private static boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().startsWith("Mag"))
				return true;
		return false;
	}

	protected static String message(AlertDialog dlg) {
		return shadowOf(dlg).getMessage().toString();
	}

	/** The keys an adapter lists, in order, joined by commas. */
	protected static String keys(OSLWStoreAdapter adapter) {
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			keys.add(adapter.getItem(i).getKey());
		return String.join(",", keys);
	}
}
