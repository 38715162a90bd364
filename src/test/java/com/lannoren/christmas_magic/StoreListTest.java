/*
 * Robolectric tests open the store list activity against the StoreServer that StoreTestBase starts
 * before each test, then check the listed keys, header, title, dialogs and toasts. Expected orders
 * follow from the catalogue: flurry i is made i days after snowfall, owned by santa when i is even
 * and by elf otherwise, in category 1 + i % 3, and featured for i <= 8. Each store action is
 * followed by settle(), so the assertions see finished replies. The last test drives
 * OSLWStoreAdapter on its own against an image server that holds its replies.
 */
package com.lannoren.christmas_magic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreListTest extends StoreTestBase {
	/**
	 * Featured lists newest first and flurry i is i days younger than snowfall, so flurry8 down to
	 * flurry1 fill a first page of eight, and snowfall waits for page two.
	 */
	private static final String FEATURED = "flurry8,flurry7,flurry6,flurry5,flurry4,flurry3,flurry2,flurry1";

	/**
	 * settle() waits out the list request that setup() starts, so callers see a filled list.
	 */
	private static OSLWPubStore open(Intent intent) throws InterruptedException {
		OSLWPubStore store = Robolectric.buildActivity(OSLWPubStore.class, intent).setup().get();
		settle();
		return store;
	}

	@Test
	public void opensOnFeaturedAndPagesOnScroll() throws Exception {
		// The reply carries these ratings as a sum of 9 and a count of 2, which the row turns into
		// 4.5.
		server.wallpaper("flurry8").ratings.put("santa", 5);
		server.wallpaper("flurry8").ratings.put("elf", 4);
		OSLWPubStore store = open(null);
		OSLWStoreAdapter adapter = store.getCurrentAdapter();
		assertEquals(FEATURED, keys(adapter));
		// the row shows the average of the ratings
		RatingBar stars = (RatingBar)adapter.getView(0, null, store.getListView()).findViewById(R.id.lwprating);
		assertEquals(4.5f, stars.getRating(), 0.001f);
		// The total comes from the reply: eight featured flurries plus snowfall make 9, one more
		// than the page holds.
		assertEquals(9, adapter.getTotalServerItem());
		// the last row in sight, the footer not
		ListView list = store.getListView();
		// Reaching the last loaded row fetches page two, which holds only snowfall.
		store.onScroll(list, 0, 9, list.getCount());
		settle();
		assertEquals(FEATURED + ",snowfall", keys(adapter));
	}

	@Test
	public void orderAndCategoryFromContextMenus() throws Exception {
		OSLWPubStore store = open(null);
		ListView list = store.getListView();
		// This view is fetched once, and the later assertions read the same object, so each menu
		// choice must rewrite the header text in place.
		TextView header = (TextView)list.getAdapter().getView(0, null, list).findViewById(R.id.listheader);
		store.onContextItemSelected(new RoboMenuItem(OSLWPubStore.LISTBY_JUSTIN));
		settle();
		// Just in lists all eleven wallpapers newest first, so page one runs from flurry10 down to
		// flurry3.
		assertEquals("flurry10,flurry9,flurry8,flurry7,flurry6,flurry5,flurry4,flurry3", keys(store.getCurrentAdapter()));
		assertEquals(11, store.getCurrentAdapter().getTotalServerItem());
		store.onContextItemSelected(new RoboMenuItem(7 + 2));
		settle();
		// 1 + i % 3 is 2 for i = 1, 4, 7 and 10, and the just-in order from the previous choice
		// stays.
		assertEquals("flurry10,flurry7,flurry4,flurry1", keys(store.getCurrentAdapter()));
		assertEquals("# " + store.getString(R.string.listby4) + " " + store.getString(R.string.cat02), header.getText().toString());
		// featured lists no category
		store.onContextItemSelected(new RoboMenuItem(OSLWPubStore.LISTBY_FEATURE));
		settle();
		assertEquals(FEATURED, keys(store.getCurrentAdapter()));
		assertEquals("# " + store.getString(R.string.listby1) + " " + store.getString(R.string.cat00), header.getText().toString());
	}

	@Test
	public void searchesByKeywordAndByOwner() throws Exception {
		// Names are "Flurry i" and the server looks for the lower-cased keyword inside the name
		// and description, so "flurry 1" matches Flurry 10 and Flurry 1.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "flurry 1");
		OSLWPubStore store = open(search);
		assertEquals("flurry10,flurry1", keys(store.getCurrentAdapter()));
		assertEquals(store.getString(R.string.resultfor) + " \"flurry 1\"", store.getTitle().toString());

		OSLWDetail detail = Robolectric.buildActivity(OSLWDetail.class, new Intent().putExtra("lwp", "flurry3")).setup().get();
		settle();
		// flurry3 is odd and so belongs to elf; the button lists nothing itself and only starts an
		// activity with an o: query.
		detail.findViewById(R.id.lwpfromowner).performClick();
		Intent owner = shadowOf(detail).getNextStartedActivity();
		assertEquals("o:elf", owner.getStringExtra(SearchManager.QUERY));
		store = open(owner);
		// The o: prefix lists that creator's wallpapers, elf's odd flurries newest first, and the
		// title drops the prefix.
		assertEquals("flurry9,flurry7,flurry5,flurry3,flurry1", keys(store.getCurrentAdapter()));
		assertEquals(store.getString(R.string.resultfor) + " \"elf\"", store.getTitle().toString());
	}

	@Test
	public void byMeNeedsLogin() throws Exception {
		OSLWPubStore store = open(null);
		// Without a kept user, the choice still counts as handled, but only the login dialog
		// opens.
		assertTrue(store.onContextItemSelected(new RoboMenuItem(OSLWPubStore.LISTBY_BYME)));
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith(store.getString(R.string.loginintro)));
		assertEquals(FEATURED, keys(store.getCurrentAdapter()));

		// a kept user with a wrong password: refused, and the login dialog comes back
		OSLWUtil.setUserInfo(store, "santa", "holly");
		store.onContextItemSelected(new RoboMenuItem(OSLWPubStore.LISTBY_BYME));
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(store.getString(R.string.loginerr), ShadowToast.getTextOfLatestToast());
		// After the refused login, the same dialog stays up and no second one is built.
		assertSame(login, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(login.isShowing());
		((EditText)login.findViewById(R.id.loginpswd)).setText("ho ho & ho");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// These are santa's even flurries plus snowfall, newest first.
		assertEquals("flurry10,flurry8,flurry6,flurry4,flurry2,snowfall", keys(store.getCurrentAdapter()));
		assertArrayEquals(new String[] { "santa", "ho ho & ho" }, OSLWUtil.getUserInfo(store));
	}

	@Test
	public void netErrorOffersRetry() throws Exception {
		server.stop();
		OSLWPubStore store = open(null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(store.getString(R.string.weberr), message(dlg));
		assertEquals(0, store.getCurrentAdapter().getCount());
		// start() builds a fresh HttpServer on each call, so the same StoreServer serves again on
		// port 80.
		server.start();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(FEATURED, keys(store.getCurrentAdapter()));
	}

	@Test
	public void broadcastShowsOnce() throws Exception {
		// Every list reply now carries this once-style broadcast; the second half checks that a
		// repeat of it opens no dialog.
		server.setBroadcast(OSLWBroadcast.ACTION_CONTINUE, "Snow tonight", "Look;whttp://www.skinstore.example/", "", 7,
				OSLWBroadcast.STYLE_ONCE);
		// the store runs inside the manager, which shows the broadcast
		Robolectric.buildActivity(OSLWTabs.class).setup();
		// Drops any dialogs left by the manager, so the next latest dialog is one that the store
		// opened.
		ShadowAlertDialog.reset();
		OSLWPubStore store = open(null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Snow tonight", message(dlg));
		assertEquals("Look", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(FEATURED, keys(store.getCurrentAdapter()));

		ShadowAlertDialog.reset();
		store.onContextItemSelected(new RoboMenuItem(OSLWPubStore.LISTBY_JUSTIN));
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(11, store.getCurrentAdapter().getTotalServerItem());
	}

	@Test
	public void previewsQueuedOrDroppedWhileTheLoaderIsBusyLoadWhenShownAgain() throws Exception {
		byte[] png = Files.readAllBytes(new File(SamplePackages.STORE, "avatar.png").toPath());
		// asked opens when the first image request arrives, and gate holds every reply, which
		// keeps the loader busy.
		CountDownLatch asked = new CountDownLatch(1), gate = new CountDownLatch(1);
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", x -> {
			asked.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			x.sendResponseHeaders(200, png.length);
			x.getResponseBody().write(png);
			x.close();
		});
		images.start();
		OSLWStoreAdapter adapter = new OSLWStoreAdapter(RuntimeEnvironment.getApplication(), R.layout.row, false);
		for (int i = 0; i < 23; i++)
			adapter.add(new OSLWStoreItem("k" + i, "", "", "", 0, 0, 0, 0,
					"http://127.0.0.1:" + images.getAddress().getPort() + "/" + i + ".png"));
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// Waiting on asked makes sure the loader is stuck on row 0 before the other rows are asked
		// for.
		adapter.getView(0, null, list);
		asked.await();
		// 22 more rows while row 0 loads: the queue keeps 20, rows 1 and 2 are dropped
		for (int i = 1; i < 23; i++)
			adapter.getView(i, null, list);
		// meanwhile the store stops, as OSLWPubStore.onStop does, and shows rows 0 to 3 again
		adapter.freeBmps();
		adapter.clearAndStopImageLoader();
		// Rows 0 to 3 cover each fate: row 0 was in flight, rows 1 and 2 were dropped and row 3
		// was queued.
		for (int i = 0; i < 4; i++)
			adapter.getView(i, null, list);
		gate.countDown();
		// each loaded image redraws the rows
		SamplePackages.waitFor(() -> {
			boolean all = true;
			for (int i = 0; i < 4; i++)
				all &= adapter.getView(i, null, list) != null && adapter.getItem(i).getBmp(null) != null;
			return all;
		});
		images.stop(0);
	}
}
