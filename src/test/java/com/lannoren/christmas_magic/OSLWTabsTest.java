/*
 * Tests the wallpaper manager OSLWTabs and its two tabs. It also covers the My wallpapers list,
 * the alert shown when that list is empty, alerts sent from a background thread, and the sign-up
 * form's empty-field check. setUp mounts storage and clears the shared static-only flag before
 * each test. Robolectric's TabHost does not start the tabs' activities, so startMyStore builds
 * OSLWMyStore itself after OSLWTabs. The store then reaches the manager through
 * OSLWTabs.getInstance(), for example to switch tabs.
 */
package com.lannoren.christmas_magic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OSLWTabsTest {

	@Before
	public void setUp() {
		SamplePackages.mountStorage(RuntimeEnvironment.getApplication());
		// Resets the shared static flag, which a prompt test may have left true.
		OSLWEngine.OSLW_STATIC_ONLY = false;
	}

	private OSLWTabs startTabs() {
		OSLWTabs tabs = Robolectric.buildActivity(OSLWTabs.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	/** Robolectric's TabHost keeps the tabs' intents without starting them: start My wallpapers as its tab would. */
	private OSLWMyStore startMyStore() {
		startTabs();
		// Built after the tabs activity, so getInstance() already points at a live manager when
		// the store's alert wants to switch tabs.
		OSLWMyStore store = Robolectric.buildActivity(OSLWMyStore.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return store;
	}

	@Test
	public void tabsShowBothScreensAndSwitch() {
		OSLWTabs tabs = startTabs();
		// getInstance() returns the tabs activity just built, which confirms it is held in a
		// static field.
		assertSame(tabs, OSLWTabs.getInstance());
		ShadowTabHost host = Shadow.extract(tabs.getTabHost());
		assertEquals(OSLWMyStore.class.getName(),
				shadowOf(host.getSpecByTag("mystore")).getContentAsIntent().getComponent().getClassName());
		assertEquals(OSLWPubStore.class.getName(),
				shadowOf(host.getSpecByTag("pubstore")).getContentAsIntent().getComponent().getClassName());
		assertEquals("mystore", tabs.getTabHost().getCurrentTabTag());
		// Index 1 is the second tab added, the store tab "pubstore".
		tabs.setCurrentTab(1);
		assertEquals("pubstore", tabs.getTabHost().getCurrentTabTag());
	}

	@Test
	public void myStoreListsByNameTicksDefaultAndLongPressSetsIt() throws Exception {
		// workshop is installed first and snowfall second, with snowfall as the default. The
		// assertions check that rows follow display names ("Elf Workshop" before "Snowfall") and
		// that only the default row shows its tick.
		SamplePackages.install("workshop", "k2");
		SamplePackages.installDefault("snowfall", "k1");
		OSLWMyStore store = startMyStore();
		ListView lv = store.getListView();
		ListAdapter adapter = lv.getAdapter();
		assertEquals(2, adapter.getCount());
		View first = adapter.getView(0, null, lv);
		View second = adapter.getView(1, null, lv);
		assertEquals("Elf Workshop", ((TextView) first.findViewById(R.id.lwpname)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.lwpdefault).getVisibility());
		assertEquals("Snowfall", ((TextView) second.findViewById(R.id.lwpname)).getText().toString());
		assertEquals(View.VISIBLE, second.findViewById(R.id.lwpdefault).getVisibility());

		// A long press on row 0 (key k2) writes k2 as the default. waitFor then spins the looper
		// until a worker sets OSLWTabs.quit.
		lv.getOnItemLongClickListener().onItemLongClick(lv, first, 0, 0);
		assertEquals("k2", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));
		SamplePackages.waitFor(new SamplePackages.Condition() {
			public boolean met() {
				return OSLWTabs.quit;
			}
		});
	}

	@Test
	public void emptyListAlertTurnsToStore() {
		// No package is installed here, so the list is empty and the store shows the nolwp alert.
		OSLWMyStore store = startMyStore();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(store.getString(R.string.nolwp), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The alert's positive button switches the manager to tab 1, the store.
		assertEquals(1, OSLWTabs.getInstance().getTabHost().getCurrentTab());
	}

	@Test
	public void broadcastFromWorkerShowsAlertWhoseButtonStartsIntent() throws Exception {
		final OSLWTabs tabs = startTabs();
		// show() is called off the main thread. After join, idling the main looper runs the dialog
		// it posted.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				// The assertions below show the split of the packed string: the part before ';'
				// becomes the positive label "Look", and the action after the "i" is what that
				// button starts.
				new OSLWBroadcast().show(OSLWBroadcast.ACTION_CONTINUE, "New wallpapers", "Look;iandroid.intent.action.DIAL",
						"Later", 7, OSLWBroadcast.STYLE_REPEAT);
			}
		});
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New wallpapers", shadowOf(alert).getMessage().toString());
		assertEquals("Look", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The intent is started from the tabs activity, so it appears among that activity's
		// started intents.
		assertEquals("android.intent.action.DIAL", shadowOf(tabs).getNextStartedActivity().getAction());
	}

	@Test
	public void registerRefusesEmptyField() {
		// The email field is left empty, so sign-up must refuse with the fieldempty toast and stay
		// open.
		OSLWRegister register = Robolectric.buildActivity(OSLWRegister.class).setup().get();
		((EditText) register.findViewById(R.id.username)).setText("elf");
		((EditText) register.findViewById(R.id.password)).setText("secret");
		register.findViewById(R.id.signup).performClick();
		assertEquals(register.getString(R.string.fieldempty), ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
	}
}
