/*
 * Tests the store's detail screen OSLWDetail and the sign-up screen OSLWRegister, using the server
 * and the settle and message helpers of StoreTestBase. Each helper acts on a screen and then calls
 * settle, so background replies are handled before the next assertion. The server's per-wallpaper
 * counters (downloads, installs, uninstalls, ratings, usage) show what the app reported. Local
 * effects are checked through OSLWUtil: installed files, the package list and the default file.
 */
package com.lannoren.christmas_magic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest extends StoreTestBase {
	private static OSLWDetail open(String key) throws InterruptedException {
		// The "lwp" extra names the store key whose details the screen loads.
		OSLWDetail detail = Robolectric.buildActivity(OSLWDetail.class, new Intent().putExtra("lwp", key)).setup().get();
		settle();
		return detail;
	}

	private static String text(OSLWDetail detail, int id) {
		return ((TextView)detail.findViewById(id)).getText().toString();
	}

	/**
	 * settle after each click lets the request the click started finish before anything is
	 * checked.
	 */
	private static void click(OSLWDetail detail, int id) throws InterruptedException {
		detail.findViewById(id).performClick();
		settle();
	}

	private static void confirm() throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void showsWallpaperData() throws Exception {
		OSLWDetail detail = open("snowfall");
		assertEquals("Snowfall", detail.getTitle().toString());
		assertEquals("Snowfall", text(detail, R.id.lwpname));
		assertEquals("santa", text(detail, R.id.lwpowner));
		assertEquals("Snow falls on a night sky, with a clock.", text(detail, R.id.lwpdesc));
		assertEquals("3", text(detail, R.id.lwpslcount));
		assertEquals("0", text(detail, R.id.lwpused));
		// The package is not installed yet, so the install button shows.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.butinstall).getVisibility());
		// the avatar came from the store, not the layout's stand-in
		ImageView avatar = (ImageView)detail.findViewById(R.id.avatar);
		assertNotEquals(R.drawable.avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void installsListsAndOpens() throws Exception {
		OSLWDetail detail = open("snowfall");
		// A first install saves the package and its preview, adds its name to the list and makes
		// it the default. The server counts one download and one install.
		click(detail, R.id.lwpinstall);
		assertEquals(detail.getString(R.string.saveok), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(OSLWEngine.OSLW_PATH_LWP, "snowfall.p").isFile());
		assertEquals("Snowfall", OSLWUtil.getProperty(OSLWEngine.OSLW_FILE_LWP_LIST).getProperty("snowfall"));
		assertEquals("snowfall", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.butopendelete).getVisibility());
		assertEquals(1, server.wallpaper("snowfall").downloads);
		assertEquals(1, server.wallpaper("snowfall").installs);
		OSLWEngine.OSLW_DEVICE_WIDTH = 480;
		OSLWEngine.OSLW_DEVICE_HEIGHT = 800;
		// A fresh engine opening the installed package with result 0 proves the files written are
		// usable.
		OSLWEngine engine = new OSLWEngine(RuntimeEnvironment.getApplication());
		assertEquals(0, engine.open());
		engine.close();

		// a second install keeps the default; My wallpapers lists both; open makes it the default
		detail = open("flurry2");
		click(detail, R.id.lwpinstall);
		// The default file still names the first package, so only an install with no default
		// present sets one.
		assertEquals("snowfall", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));
		// The tabs activity is built first so the store has a manager instance. The list then
		// holds two items, with "Flurry 2" ahead of "Snowfall".
		Robolectric.buildActivity(OSLWTabs.class).setup();
		OSLWMyStore mine = Robolectric.buildActivity(OSLWMyStore.class).setup().get();
		ListView list = mine.getListView();
		assertEquals(2, list.getCount());
		assertEquals("Flurry 2", ((OSLWStoreItem)list.getItemAtPosition(0)).getName());
		click(detail, R.id.lwpopen);
		assertEquals("flurry2", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));
		// and closes the manager from its worker
		for (int i = 0; i < 500 && !OSLWTabs.quit; i++)
			Thread.sleep(10);
		assertTrue(OSLWTabs.quit);
	}

	@Test
	public void deletesOnlyWhenAnotherStays() throws Exception {
		SamplePackages.installDefault("snowfall", "snowfall");
		OSLWDetail detail = open("snowfall");
		// With snowfall as the only installed package, deleting it is refused with the lwpinuse
		// alert and the package stays.
		click(detail, R.id.lwpdelete);
		assertEquals(detail.getString(R.string.lwpinuse), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(OSLWUtil.isInstalled("snowfall"));

		// A second package under key flurry1 lets the delete go ahead after confirmation, and the
		// default moves to flurry1.
		SamplePackages.install("snowfall", "flurry1");
		click(detail, R.id.lwpdelete);
		confirm();
		assertFalse(OSLWUtil.isInstalled("snowfall"));
		assertFalse(new File(OSLWEngine.OSLW_PATH_LWP, "snowfall").exists());
		assertEquals("flurry1", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.butinstall).getVisibility());
		assertEquals(1, server.wallpaper("snowfall").uninstalls);
	}

	@Test
	public void ratingReachesStoreAndComments() throws Exception {
		SamplePackages.installDefault("snowfall", "snowfall");
		// The stored user name is the one the rating is recorded under on the server.
		OSLWUtil.setUserInfo(RuntimeEnvironment.getApplication(), "elf", "cookies");
		OSLWDetail detail = open("snowfall");
		RatingBar myrate = (RatingBar)detail.findViewById(R.id.myrate);
		myrate.setRating(4);
		// Calls the listener with fromUser set to true, as a touch would. This opens the comment
		// dialog that confirm() then accepts.
		myrate.getOnRatingBarChangeListener().onRatingChanged(myrate, 4, true);
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)post.findViewById(R.id.comment)).setText("Lovely & white");
		confirm();
		assertEquals(Integer.valueOf(4), server.wallpaper("snowfall").ratings.get("elf"));

		// The comment button shows the list, and the first item is the comment just posted, with
		// its rating.
		click(detail, R.id.lwpcomment);
		ListView comments = (ListView)detail.findViewById(R.id.commentview);
		assertEquals(View.VISIBLE, comments.getVisibility());
		OSLWCommentItem item = (OSLWCommentItem)comments.getItemAtPosition(0);
		assertEquals("elf", item.getUsername());
		assertEquals("Lovely & white", item.getComment());
		assertEquals(4, item.getRate());

		// the next visit shows the user's own rating and the average
		detail = open("snowfall");
		assertEquals(4f, ((RatingBar)detail.findViewById(R.id.myrate)).getRating(), 0f);
		assertEquals(4f, ((RatingBar)detail.findViewById(R.id.lwprating)).getRating(), 0f);
	}

	@Test
	public void signsUpNewNamesOnly() throws Exception {
		OSLWRegister reg = Robolectric.buildActivity(OSLWRegister.class).setup().get();
		((EditText)reg.findViewById(R.id.username)).setText("rudolph");
		((EditText)reg.findViewById(R.id.password)).setText("rednose");
		// Without an email the form refuses, and only after the email is filled in does sign-up
		// finish the screen.
		reg.findViewById(R.id.signup).performClick();
		assertEquals(reg.getString(R.string.fieldempty), ShadowToast.getTextOfLatestToast());
		((EditText)reg.findViewById(R.id.email)).setText("r@north.example");
		reg.findViewById(R.id.signup).performClick();
		settle();
		assertTrue(reg.isFinishing());
		// A successful sign-up stores the user name and password locally.
		assertArrayEquals(new String[] { "rudolph", "rednose" }, OSLWUtil.getUserInfo(reg));

		reg = Robolectric.buildActivity(OSLWRegister.class).setup().get();
		((EditText)reg.findViewById(R.id.username)).setText("rudolph");
		((EditText)reg.findViewById(R.id.password)).setText("other");
		((EditText)reg.findViewById(R.id.email)).setText("x@north.example");
		// Signing up with the same name again fails with signupfail, and the locally stored
		// password keeps its first value.
		reg.findViewById(R.id.signup).performClick();
		settle();
		assertEquals(reg.getString(R.string.signupfail), ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());
		assertEquals("rednose", OSLWUtil.getUserInfo(reg)[1]);
	}

	@Test
	public void usageReported() throws Exception {
		// Two reports of 90 and 30 add up to 120 on the server once settle has let them through.
		OSLWUtil.updateUsage("snowfall", 90);
		OSLWUtil.updateUsage("snowfall", 30);
		settle();
		assertEquals(120, server.wallpaper("snowfall").usage);
	}
}
