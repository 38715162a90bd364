/*
 * Shows one live wallpaper from an online portal, identified by the "lwp" intent extra, and lets
 * the user install, open, edit, delete, rate and comment on it, or page through its comments.
 * onPostResume starts a background load that parses the detail XML into the shared bundle. The
 * result is posted back to the UI thread, where loadDetailDone wires every view and button and
 * starts the image and user-rate load. Each background job (details, images, comments, login,
 * download) fills shared fields and then hands a Runnable to runOnUiThread, and each such Runnable
 * checks the stopped flag first. Downloads report progress through the handler and finish in
 * downloadDone, which moves the unzipped files into the wallpaper folder with saveAs.
 */
package com.lannoren.christmas_magic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements the list scroll callbacks itself so that scrolling the comment list can request
 * further comment pages.
 */
public class OSLWDetail extends Activity implements AbsListView.OnScrollListener {

	private static final int MENU_SEARCH = Menu.FIRST;
	private static final int MENU_HELP = Menu.FIRST + 1;
	private static final int MENU_TUTORIAL = Menu.FIRST + 2;
	private static final int MENU_SHARE = Menu.FIRST + 3;
	/**
	 * Dialog ids are passed to showDialog, and onCreateDialog builds the matching dialog the first
	 * time each id is shown.
	 */
	private static final int DLG_NETERR = 1;
	private static final int DLG_LOGIN_INTRO = 2;
	private static final int DLG_LOGIN = 3;
	private static final int DLG_DOWNLOAD_PROGRESS = 4;
	/**
	 * Travels as the "type" int inside the message data bundle, not as Message.what, and
	 * handleMessage switches on that value.
	 */
	private static final int MSG_DOWNLOAD_PROGRESS = 1000;
	private static final int DLG_SAVE_AS = 5;
	private static final int DLG_POST_COMMENT = 6;

	/**
	 * Wallpaper key taken from the launching intent; it forms the detail query and is copied into
	 * the bundle as "lwpkey".
	 */
	private String lwp;

	private View loaderView;
	private View detailView;
	/**
	 * Holds the parsed detail fields and is null until loadDetail succeeds, so every listener and
	 * background job that reads it may only run after loadDetailDone.
	 */
	private Bundle bundle;
	private Bitmap bmpavatar;
	private Bitmap bmppreview;
	/**
	 * Shared by the detail load and the comment fetch: each resets it before its request and sets
	 * it when the request returns nothing.
	 */
	private boolean neterr = false;
	private ImageView avatar;
	private ImageView lwppreview;
	private RatingBar myrate;

	View butopendelete;
	View butinstall;

	private AdView adView;

	private EditText etuser;
	private EditText etpswd;
	private EditText etcomment;
	private View loginEntryView;
	private View commentEntryView;
	private View saveEntryView;
	private ProgressDialog dlgConnecting = null; // login
	private ProgressDialog dlgDownloadProgress = null;
	/**
	 * Set by the progress dialog's cancel listener and polled by saveContent after every chunk
	 * read.
	 */
	private boolean downloadCanceled;
	private EditText etname;
	private boolean dlerr = false;
	private boolean dlneterr = false;
	/**
	 * Parsed login reply, or null when the request or parse failed; loginDone reads its "loginrsp"
	 * entry.
	 */
	private Hashtable<String, String> loginRsp;
	/**
	 * Parsed reply of the user-rate query, left null when no user is stored; loadimgDone reads
	 * "userrate" from it.
	 */
	private Hashtable<String, String> userRateRsp;

	// for comment
	private ScrollView detailScrollView;
	private ListView commentview;
	private View cloaderView;
	private View cloadingView;
	private TextView nocommentview;
	private OSLWCommentAdapter commentAdapter;
	private ArrayList<OSLWCommentItem> fetchList;
	/**
	 * Comment page to request next, starting at 1; it only advances after a page parses without
	 * error, so a failed page is requested again.
	 */
	private int fetchPage = 1;
	/**
	 * Server-reported comment count, with -1 meaning not yet known; the comment tab and scroll
	 * handlers use -1 to trigger the first fetch and 0 to show the empty message.
	 */
	private int totalComments = -1;

	/**
	 * Kept so the detail load starts once per instance even though onPostResume runs on every
	 * resume.
	 */
	private Thread tload;

	/**
	 * Guards against overlapping comment fetches: set before the fetch thread starts and cleared
	 * in fetchCommentDone.
	 */
	private boolean fetching;
	/**
	 * Whether the wallpaper is installed locally; it decides whether the open/delete or the
	 * install buttons show.
	 */
	private boolean exists;
	/**
	 * True between onStop and the next onResume; every UI-thread Runnable skips its view updates
	 * while it is set.
	 */
	private boolean stopped;

	/**
	 * Runs on the UI thread after loadDetail; a network failure shows the retry dialog instead of
	 * filling in views from a null bundle.
	 */
	private Runnable loadDetailDoneThread = new Runnable() {
		public void run() {
			if (!stopped) {
				if (neterr)
					showDialog(DLG_NETERR);
				else
					loadDetailDone();
			}
		}
	};

	private Runnable commentFetcher = new Runnable() {
		public void run() {
			fetching = true;
			fetchNextComment();
		}
	};

	/**
	 * Clears fetching even when stopped, so a later fetch is not blocked, then appends the new
	 * page to the adapter and hides the footer spinner.
	 */
	private Runnable fetchCommentDone = new Runnable() {
		public void run() {
			fetching = false;
			if (!stopped) {
				if (fetchList != null && fetchList.size() > 0) {
					commentAdapter.notifyDataSetChanged();
					for (int i = 0; i < fetchList.size(); i++)
						commentAdapter.add(fetchList.get(i));
				}
				if (neterr) {
					OSLWUtil.showAlert(OSLWDetail.this, getString(R.string.warning), R.drawable.warning,
							getString(R.string.neterr));
				}
				commentAdapter.notifyDataSetChanged();
				cloaderView.setVisibility(View.GONE);
				// Only a server total of zero swaps the list for the empty-comments text; -1 after
				// a failed first fetch keeps the list visible.
				if (totalComments == 0) {
					commentview.setVisibility(View.GONE);
					nocommentview.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Falls back to bundled drawables when a bitmap failed to decode; a missing or malformed
	 * "userrate" throws and is swallowed, leaving the rating bar unchanged.
	 */
	private Runnable loadimgDone = new Runnable() {
		public void run() {
			try {
				if (!stopped) {
					if (bmpavatar != null) {
						avatar.setImageBitmap(bmpavatar);
					} else {
						avatar.setImageResource(R.drawable.avatar);
					}
					if (bmppreview != null) {
						lwppreview.setImageBitmap(bmppreview);
					} else {
						lwppreview.setImageResource(R.drawable.loadprev);
					}
					if (userRateRsp != null) {
						// setRating here is not from the user, so the listener on myrate ignores
						// it and no comment dialog opens.
						myrate.setRating(Float.parseFloat(userRateRsp.get("userrate")));
					}
				}
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Checks the network failure first, then any other download failure, and only on success reads
	 * the display name that the archive supplied in n.txt and moves the files into place.
	 */
	private Runnable downloadDone = new Runnable() {
		public void run() {
			if (!stopped) {
				if (dlneterr) {
					OSLWUtil.showAlert(OSLWDetail.this, getString(R.string.warning), R.drawable.warning,
							getString(R.string.neterr));
				} else if (dlerr) {
					OSLWUtil.showAlert(OSLWDetail.this, getString(R.string.warning), R.drawable.warning,
							getString(R.string.downloadfail));
				} else {
					// n.txt is one of the three files saveContent requires after unzipping, so it
					// exists when this branch is reached.
					String fname = OSLWUtil.readLineFromFile(OSLWEngine.OSLW_PATH_CAC + "/" + "n.txt");
					if (saveAs(fname)) {
						Toast.makeText(OSLWDetail.this, R.string.saveok, Toast.LENGTH_LONG).show();
						exists = true;
						butopendelete.setVisibility(View.VISIBLE);
						butinstall.setVisibility(View.GONE);
						OSLWUtil.updateInstall(bundle.getString("lwpkey"));
					} else {
						Toast.makeText(OSLWDetail.this, R.string.savefail, Toast.LENGTH_LONG).show();
					}
				}
				// Dismissed in every outcome, because the handler only dismisses it when progress
				// reaches 100 percent.
				dismissDownloadProgress();
			}
		}
	};

	private Runnable loginer = new Runnable() {
		public void run() {
			login();
		}
	};

	/**
	 * A null reply means the request or parse failed; the reply value "0" is treated as success
	 * and stores the typed credentials, and anything else shows an error and reopens the login
	 * dialog.
	 */
	private Runnable loginDone = new Runnable() {
		public void run() {
			if (!stopped) {
				dlgConnecting.dismiss();
				if (loginRsp == null) {
					OSLWUtil.showAlert(OSLWDetail.this, getString(R.string.warning), R.drawable.warning,
							getString(R.string.neterr));
				} else {
					String loginrsp = loginRsp.get("loginrsp");
					if ("0".equals(loginrsp)) {
						String user = etuser.getText().toString();
						String pswd = etpswd.getText().toString();
						OSLWUtil.setUserInfo(OSLWDetail.this, user, pswd);
					} else {
						Toast.makeText(OSLWDetail.this, R.string.loginerr, Toast.LENGTH_LONG).show();
						showDialog(DLG_LOGIN);
					}
				}
			}
		}
	};

	/**
	 * Only looks up the static views here, because the rest of the wiring depends on the bundle
	 * that the background load fills later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		adView = (AdView) findViewById(R.id.ad);
		loaderView = findViewById(R.id.loader);
		detailView = findViewById(R.id.detail);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			lwp = extras.getString("lwp");
		}

		stopped = false;
	}

	protected void onResume() {
		super.onResume();
		stopped = false;
	}

	protected void onStop() {
		super.onStop();
		stopped = true;
	}

	/**
	 * Starts loadDetail on its own thread the first time only; a later reload comes from the retry
	 * button in the network-error dialog.
	 */
	protected void onPostResume() {
		super.onPostResume();
		if (tload == null) {
			tload = new Thread(null, new Runnable() {
				public void run() {
					loadDetail();
				}
			}, "MagnetBackgroud");
			tload.start();
		}
	}

	/**
	 * Created on the UI thread, so messages that saveContent sends from the download thread are
	 * handled where the progress dialog may be touched.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			switch (type) {
			case MSG_DOWNLOAD_PROGRESS:
				long total = msg.getData().getLong("total");
				long current = msg.getData().getLong("current");
				// Multiplies before dividing so integer division does not truncate to zero:
				// current 512000 of total 1024000 gives 51200000 / 1024000 = 50.
				int percent = (int) ((current * 100) / total);
				dlgDownloadProgress.setMessage(getString(R.string.saving) + " " + current + "/" + total);
				dlgDownloadProgress.setProgress(percent);
				// The dialog can close here while unzipping still runs; downloadDone dismisses it
				// again.
				if (percent >= 100) {
					dismissDownloadProgress();
				}
				break;
			}
		}
	};

	/**
	 * Runs on a background thread and copies each known field by name from the detail XML into a
	 * fresh bundle; fields absent from the reply are stored as null.
	 */
	private void loadDetail() {
		String url = "http://www.lwp-portal.example/lwp_phone_getwpdetail.jsp?k=" + lwp;
		neterr = false;
		Hashtable<String, String> rsp = OSLWUtil.parseXML(OSLWUtil.httpGet(url));
		if (rsp != null) {
			bundle = new Bundle();
			bundle.putString("lwpkey", lwp);
			bundle.putString("name", rsp.get("name"));
			bundle.putString("category", rsp.get("category"));
			bundle.putString("share", rsp.get("share"));
			bundle.putString("suitage", rsp.get("suitage"));
			bundle.putString("usecount", rsp.get("usecount"));
			bundle.putString("ratepoint", rsp.get("ratepoint"));
			bundle.putString("ratecount", rsp.get("ratecount"));
			bundle.putString("host", rsp.get("host"));
			bundle.putString("preview", rsp.get("preview"));
			bundle.putString("createtime", rsp.get("createtime"));
			bundle.putString("width", rsp.get("width"));
			bundle.putString("height", rsp.get("height"));
			bundle.putString("filesize", rsp.get("filesize"));
			bundle.putString("memsize", rsp.get("memsize"));
			bundle.putString("slcount", rsp.get("slcount"));
			bundle.putString("version", rsp.get("version"));
			bundle.putString("commentcount", rsp.get("commentcount"));
			bundle.putString("usesec", rsp.get("usesec"));
			bundle.putString("description", rsp.get("description"));
			bundle.putString("hostid", rsp.get("hostid"));
			bundle.putString("clusterid", rsp.get("clusterid"));
			bundle.putString("username", rsp.get("username"));
			bundle.putString("gender", rsp.get("gender"));
			bundle.putString("birthdate", rsp.get("birthdate"));
			bundle.putString("country", rsp.get("country"));
			bundle.putString("registertime", rsp.get("registertime"));
			bundle.putString("logintime", rsp.get("logintime"));
			bundle.putString("avatarbig", rsp.get("avatarbig"));
			bundle.putString("avatartbn", rsp.get("avatartbn"));
		} else {
			neterr = true;
		}
		// Posted on success and on failure alike, so the UI thread always either shows details or
		// offers a retry.
		runOnUiThread(loadDetailDoneThread);
	}

	/**
	 * Called once details are available; it binds all detail views, installs the listeners and
	 * inflates the dialog and footer views that later code relies on.
	 */
	private void loadDetailDone() {
		setTitle(bundle.getString("name"));
		loaderView.setVisibility(View.GONE);
		detailView.setVisibility(View.VISIBLE);
		exists = OSLWUtil.isInstalled(bundle.getString("lwpkey"));

		avatar = (ImageView) findViewById(R.id.avatar);
		TextView lwpname = (TextView) findViewById(R.id.lwpname);
		TextView lwpowner = (TextView) findViewById(R.id.lwpowner);
		TextView lwpused = (TextView) findViewById(R.id.lwpused);
		TextView lwpratecount = (TextView) findViewById(R.id.lwpratecount);
		TextView lwpslcount = (TextView) findViewById(R.id.lwpslcount);
		RatingBar lwprating = (RatingBar) findViewById(R.id.lwprating);
		// Shows the average as total points over number of ratings, e.g. 45 points from 10 ratings
		// gives 4.5 stars.
		lwprating.setRating(
				Float.parseFloat(bundle.getString("ratepoint")) / Float.parseFloat(bundle.getString("ratecount")));

		detailScrollView = (ScrollView) findViewById(R.id.detailview);
		commentview = (ListView) findViewById(R.id.commentview);
		nocommentview = (TextView) findViewById(R.id.nocomment);
		commentview.setOnScrollListener(this);

		final Button lwpabout = (Button) findViewById(R.id.lwpabout);
		final Button lwpcomment = (Button) findViewById(R.id.lwpcomment);
		final Button lwpfromowner = (Button) findViewById(R.id.lwpfromowner);

		// The About tab restores the install or open/delete buttons from exists, since the comment
		// tab hides both.
		lwpabout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				detailScrollView.setVisibility(View.VISIBLE);
				commentview.setVisibility(View.GONE);
				nocommentview.setVisibility(View.GONE);
				if (exists) {
					butopendelete.setVisibility(View.VISIBLE);
					butinstall.setVisibility(View.GONE);
				} else {
					butopendelete.setVisibility(View.GONE);
					butinstall.setVisibility(View.VISIBLE);
				}
				lwpabout.setBackgroundColor(Color.GRAY);
				lwpcomment.setBackgroundColor(0xff333333);
			}
		});

		// The first visit finds totalComments at -1 and starts the first page fetch; later visits
		// only switch views.
		lwpcomment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				detailScrollView.setVisibility(View.GONE);
				if (totalComments != 0)
					commentview.setVisibility(View.VISIBLE);
				else
					nocommentview.setVisibility(View.VISIBLE);
				butopendelete.setVisibility(View.GONE);
				butinstall.setVisibility(View.GONE);
				if (totalComments < 0)
					startFetchComment();
				lwpabout.setBackgroundColor(0xff333333);
				lwpcomment.setBackgroundColor(Color.GRAY);
			}
		});

		// Closes this screen and opens the store search with an "o:" query for the owner's
		// username.
		lwpfromowner.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEARCH);
				i.setClass(OSLWDetail.this, OSLWPubStore.class);
				i.putExtra(SearchManager.QUERY, "o:" + bundle.getString("username"));
				startActivity(i);
			}
		});

		View myreview = findViewById(R.id.myreview);

		myrate = (RatingBar) findViewById(R.id.myrate);
		// Only user changes react; without stored credentials the bar is reset to 0 and the login
		// intro is shown, otherwise the comment dialog opens and later posts this rating.
		myrate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (fromUser) {
					String[] userinfo = OSLWUtil.getUserInfo(OSLWDetail.this);
					if (userinfo == null) {
						myrate.setRating(0);
						showDialog(DLG_LOGIN_INTRO);
					} else
						showDialog(DLG_POST_COMMENT);
				}
			}
		});

		TextView lwpdesc = (TextView) findViewById(R.id.lwpdesc);

		lwppreview = (ImageView) findViewById(R.id.lwppreview);

		butopendelete = findViewById(R.id.butopendelete);
		butinstall = findViewById(R.id.butinstall);

		Button lwpinstall = (Button) findViewById(R.id.lwpinstall);
		Button lwpopen = (Button) findViewById(R.id.lwpopen);
		Button lwpedit = (Button) findViewById(R.id.lwpedit);
		Button lwpdelete = (Button) findViewById(R.id.lwpdelete);

		// Opens the web preview only on platforms newer than ECLAIR_MR1, passing the wallpaper
		// size and the device size in the query.
		lwppreview.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					String url = "http://www.lwp-portal.example/lwp_phone_watch.jsp?k=" + bundle.getString("lwpkey")
							+ "&ww=" + bundle.getString("width") + "&wh=" + bundle.getString("height") + "&dw="
							+ OSLWEngine.OSLW_DEVICE_WIDTH + "&dh=" + OSLWEngine.OSLW_DEVICE_HEIGHT;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});

		lwpinstall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean loggedIn = (OSLWUtil.getUserInfo(OSLWDetail.this) != null);
				// registered users may keep more wallpapers than guests
				int maxEntries = loggedIn ? 20 : 10;
				int entries = OSLWUtil.myStoreEntries();
				if (entries >= maxEntries) {
					if (!loggedIn) {
						AlertDialog dlg = new AlertDialog.Builder(OSLWDetail.this).setIcon(R.drawable.warning)
								.setTitle(R.string.warning).setMessage(R.string.hitstoremax2)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showDialog(DLG_LOGIN_INTRO);
									}
								}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create();
						dlg.show();
					} else {
						OSLWUtil.showAlert(OSLWDetail.this, getString(R.string.warning), R.drawable.warning,
								getString(R.string.hitstoremax));
					}
				} else {
					startDownload();
				}
			}
		});

		lwpopen.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OSLWUtil.setAsDefault2(OSLWDetail.this, bundle.getString("lwpkey"));
			}
		});

		lwpedit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OSLWTracker.trackEvent("LWP_USAGE", "EDIT", lwp, 0);
				Intent i = new Intent(OSLWDetail.this, OSLWPreview.class);
				i.putExtra("lwp", bundle.getString("lwpkey"));
				startActivity(i);
			}
		});

		lwpdelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Refuses to delete when the list holds fewer than two entries, so at least one
				// wallpaper always remains installed.
				Properties prop = OSLWUtil.getProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
				if (prop == null || prop.size() < 2) {
					OSLWUtil.showAlert(OSLWDetail.this, getString(R.string.warning), R.drawable.warning,
							getString(R.string.lwpinuse));
				} else
					promptDelete();
			}
		});

		if (OSLWEngine.OSLW_STATIC_ONLY) {
			lwpedit.setVisibility(View.GONE);
		}

		lwpname.setText(bundle.getString("name"));
		String desc = bundle.getString("description");
		// Null or empty descriptions fall back to a localized placeholder.
		if (desc == null || desc.length() <= 0)
			desc = getString(R.string.nodesc);
		lwpdesc.setText(desc);
		lwpowner.setText(bundle.getString("username"));
		// Groups thousands, e.g. a use count of 1234567 shows as 1,234,567.
		NumberFormat nf = new DecimalFormat("#,###,###");
		int used = Integer.parseInt(bundle.getString("usecount"));
		lwpused.setText(nf.format(used));
		lwpratecount.setText(bundle.getString("ratecount"));
		lwpslcount.setText(bundle.getString("slcount"));
		// The user's own review row is shown only for an installed wallpaper.
		if (exists) {
			myreview.setVisibility(View.VISIBLE);
			butopendelete.setVisibility(View.VISIBLE);
			butinstall.setVisibility(View.GONE);
		} else {
			myreview.setVisibility(View.GONE);
			butopendelete.setVisibility(View.GONE);
			butinstall.setVisibility(View.VISIBLE);
		}
		// Started only after avatar, lwppreview and myrate are assigned, because loadimgDone
		// writes to all three.
		startLoadImage();

		// prepare the entry view in the save dialog
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated once and handed to onCreateDialog; showDialog reuses each dialog, so the same
		// EditText instances are read later.
		saveEntryView = factory.inflate(R.layout.savedlg, null);
		etname = (EditText) saveEntryView.findViewById(R.id.saveastext);

		// prepare the entry view in the login dialog
		loginEntryView = factory.inflate(R.layout.login, null);
		etuser = (EditText) loginEntryView.findViewById(R.id.loginuser);
		etpswd = (EditText) loginEntryView.findViewById(R.id.loginpswd);

		// prepare the entry view in the post comment dialog
		commentEntryView = factory.inflate(R.layout.postcomment, null);
		etcomment = (EditText) commentEntryView.findViewById(R.id.comment);

		// The footer holds the loading spinner that startFetchComment shows and fetchCommentDone
		// hides; it is added before setAdapter as older list views require.
		cloadingView = factory.inflate(R.layout.loading, null);
		commentview.addFooterView(cloadingView);
		cloaderView = cloadingView.findViewById(R.id.loader);

		commentAdapter = new OSLWCommentAdapter(OSLWDetail.this, R.layout.rowcomment);
		commentview.setAdapter(commentAdapter);
	}

	/**
	 * Called from the UI thread; together with the fetching flag, this means only one fetch thread
	 * runs at a time.
	 */
	private synchronized void startFetchComment() {
		if (!fetching) {
			fetching = true;
			cloaderView.setVisibility(View.VISIBLE);
			Thread thread = new Thread(null, commentFetcher, "MagentoBackground");
			thread.start();
		}
	}

	/**
	 * Starts each call with a fresh fetchList; a null stream sets neterr and returns, and the
	 * finally block still posts fetchCommentDone.
	 */
	private void fetchNextComment() {
		try {
			neterr = false;
			fetchList = new ArrayList<OSLWCommentItem>();
			InputStream is = OSLWUtil.httpGet("http://www.lwp-portal.example/lwp_phone_commentlist.jsp?k="
					+ bundle.getString("lwpkey") + "&p=" + fetchPage);
			if (is == null) {
				neterr = true;
				return;
			}
			if (parseCommentResponse(is))
				fetchPage++;
		} catch (Exception e) {
		} finally {
			runOnUiThread(fetchCommentDone);
		}
	}

	/**
	 * Walks the XML with a pull parser, remembering the last start-tag name and storing each text
	 * event under its lower-case form in one shared table; every usercomment end tag turns the
	 * current table values into an item.
	 */
	private boolean parseCommentResponse(InputStream is) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, null);
			Hashtable<String, String> hash = new Hashtable<String, String>();
			String tag = "";

			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				int type = xpp.getEventType();
				if (type == XmlPullParser.START_TAG) {
					tag = xpp.getName();
					if ("usercomments".equalsIgnoreCase(tag)) {
						// The usercomments element carries the total count in its "total"
						// attribute, which drives the scroll paging.
						totalComments = Integer.parseInt(xpp.getAttributeValue(null, "total"));
					}
				} else if (type == XmlPullParser.TEXT) {
					hash.put(tag.toLowerCase(), xpp.getText());
				} else if (type == XmlPullParser.END_TAG) {
					if ("usercomment".equalsIgnoreCase(xpp.getName())) {
						fetchList.add(new OSLWCommentItem(hash.get("username"), hash.get("comment"),
								Integer.parseInt(hash.get("rate")), hash.get("ratetime")));
					}
				}
				xpp.next();
			}
			// A reply with no comment elements still counts as success and moves to the next page.
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				// The stream is closed in every outcome, including parse failures.
				is.close();
			} catch (Exception e) {
			}
		}
	}

	private void startLoadImage() {
		Thread loadimg = new Thread(null, new Runnable() {
			public void run() {
				loadImage();
			}
		}, "MagnetoBackground");
		loadimg.start();
	}

	/**
	 * Chooses the avatar by the larger screen side: 320x480 gives 480 and the thumbnail, 480x800
	 * gives 800 and the big one. An exception or out-of-memory error stops the remaining steps,
	 * but loadimgDone still runs.
	 */
	private void loadImage() {
		InputStream is = null;
		try {
			int bigdim = OSLWEngine.OSLW_DEVICE_HEIGHT > OSLWEngine.OSLW_DEVICE_WIDTH ? OSLWEngine.OSLW_DEVICE_HEIGHT
					: OSLWEngine.OSLW_DEVICE_WIDTH;
			is = OSLWUtil.httpGetCache(bigdim < 800 ? bundle.getString("avatartbn") : bundle.getString("avatarbig"));
			BitmapFactory.Options option = new BitmapFactory.Options();
			// inPurgeable lets the platform drop the pixel data under memory pressure and decode
			// it again when needed.
			option.inPurgeable = true;
			bmpavatar = BitmapFactory.decodeStream(is, null, option);
			is.close();

			is = OSLWUtil.httpGetCache(bundle.getString("preview"));
			BitmapFactory.Options option2 = new BitmapFactory.Options();
			option2.inPurgeable = true;
			bmppreview = BitmapFactory.decodeStream(is, null, option2);

			String[] user = OSLWUtil.getUserInfo(this);
			if (user != null) {
				// The user-rate query needs a stored username, so guests get no rating restored.
				userRateRsp = OSLWUtil.parseXML(
						OSLWUtil.httpGet("http://www.lwp-portal.example/lwp_phone_getuserrate.jsp?k="
								+ bundle.getString("lwpkey") + "&u=" + URLEncoder.encode(user[0])));
			} else
				userRateRsp = null;
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		runOnUiThread(loadimgDone);
	}

	/**
	 * Resets the cancel flag before the thread starts so a cancel from an earlier download does
	 * not abort this one.
	 */
	private void startDownload() {
		Thread thread = new Thread(null, new Runnable() {
			public void run() {
				download();
			}
		}, "MagnetoBackground");
		downloadCanceled = false;
		thread.start();
		showDialog(DLG_DOWNLOAD_PROGRESS);
	}

	/**
	 * A missing response, a non-200 status or any exception counts as a network error; missing
	 * storage or a failed save counts as a download error.
	 */
	private void download() {
		try {
			dlneterr = false;
			dlerr = false;
			String url = "http://" + bundle.getString("host") + "/lwp_phone_download.jsp?k=" + bundle.getString("lwpkey");
			HttpResponse rsp = OSLWUtil.httpGet2(url);
			if (rsp == null || rsp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				dlneterr = true;
			} else if (!OSLWUtil.hasStorage(true)
					|| !saveContent(rsp.getEntity().getContent(), rsp.getEntity().getContentLength())) {
				dlerr = true;
			}
		} catch (Exception e) {
			dlneterr = true;
		} finally {
			runOnUiThread(downloadDone);
		}
	}

	/**
	 * Streams the body into tmp.part in the cache folder in 1 KB chunks while reporting progress,
	 * then unzips it. It succeeds only if o.lwp, p.png and n.txt all exist afterwards.
	 */
	private boolean saveContent(InputStream input, long total) {
		FileOutputStream fout = null;
		try {
			if (!OSLWUtil.checkExists(OSLWEngine.OSLW_PATH_LWP, true)
					|| !OSLWUtil.checkExists(OSLWEngine.OSLW_PATH_CAC, true))
				return false;
			File fpart = new File(OSLWEngine.OSLW_PATH_CAC + "/tmp.part");
			fpart.delete();
			fout = new FileOutputStream(fpart);
			int len;
			byte data[] = new byte[1024];
			int current = 0;
			// Cancellation is seen after a read, so the chunk read at that moment is dropped and
			// the partial file is deleted.
			while ((len = input.read(data)) > 0) {
				if (downloadCanceled)
					break;
				fout.write(data, 0, len);
				current += len;
				updateDownloadProgress(current, total);
			}
			fout.close();
			if (downloadCanceled) {
				fpart.delete();
				return false;
			} else {
				File flwp = new File(OSLWEngine.OSLW_PATH_CAC + "/o.lwp");
				// Old extracted files are deleted before unzipping so leftovers from an earlier
				// download cannot satisfy the existence check.
				flwp.delete();
				File fpng = new File(OSLWEngine.OSLW_PATH_CAC + "/p.png");
				fpng.delete();
				File ftxt = new File(OSLWEngine.OSLW_PATH_CAC + "/n.txt");
				ftxt.delete();
				OSLWUtil.unzip(fpart.getAbsolutePath(), OSLWEngine.OSLW_PATH_CAC);
				fpart.delete();
				if (!flwp.exists() || !fpng.exists() || !ftxt.exists())
					return false;
				return true;
			}
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, "OSLWDetail.saveContent exception:" + e.toString());
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
			try {
				fout.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Moves the preview to key.p and the archive to key inside the wallpaper folder and records
	 * the display name under the key. An empty or null name becomes "no name".
	 */
	private boolean saveAs(String saveas) {
		if (saveas == null || saveas.length() == 0)
			saveas = "no name";
		String lwpKey = bundle.getString("lwpkey");
		String previewName = lwpKey + ".p";
		// Both target names must resolve directly inside the wallpaper folder, so a key containing
		// path segments is rejected before anything moves.
		if (!isInFolder(OSLWEngine.OSLW_PATH_LWP, lwpKey) || !isInFolder(OSLWEngine.OSLW_PATH_LWP, previewName))
			return false;
		File src = new File(OSLWEngine.OSLW_PATH_CAC + "/p.png");
		File dst = new File(OSLWEngine.OSLW_PATH_LWP + "/" + previewName);
		boolean result = true;
		if (!src.renameTo(dst))
			result = false;
		else {
			src = new File(OSLWEngine.OSLW_PATH_CAC + "/o.lwp");
			dst = new File(OSLWEngine.OSLW_PATH_LWP + "/" + lwpKey);
			if (!src.renameTo(dst))
				result = false;
			else {
				boolean res = OSLWUtil.setProperty(OSLWEngine.OSLW_FILE_LWP_LIST, lwpKey, saveas);
				// If no default wallpaper file exists yet, this key becomes the default and that
				// write decides the result; otherwise the list update does.
				result = OSLWUtil.checkExists(OSLWEngine.OSLW_FILE_DEFAULT_LWP, false) ? res
						: OSLWUtil.writeLineToFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP, lwpKey);
			}
		}
		return result;
	}

	/**
	 * Compares canonical paths: "abc" has the folder as its parent and passes, while "../abc" or
	 * "sub/abc" resolve elsewhere and fail.
	 */
	private static boolean isInFolder(String folder, String name) {
		if (name == null)
			return false;
		try {
			File dir = new File(folder).getCanonicalFile();
			return dir.equals(new File(dir, name).getCanonicalFile().getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs on the login thread; it posts the credentials as form fields and always hands over to
	 * loginDone, which treats a null reply as a network error.
	 */
	private void login() {
		String user = etuser.getText().toString();
		String pswd = etpswd.getText().toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("username", user));
		nameValuePairs.add(new BasicNameValuePair("password", pswd));
		loginRsp = OSLWUtil.parseXML(
				OSLWUtil.httpPost("http://www.lwp-portal.example/lwp_phone_login.jsp", nameValuePairs));
		runOnUiThread(loginDone);
	}

	/**
	 * Sends the current rating bar value with the text; the dialog's cancel button passes an empty
	 * comment so the rating is still submitted.
	 */
	private void postComment(final String comment) {
		Thread thread = new Thread(null, new Runnable() {
			public void run() {
				String[] user = OSLWUtil.getUserInfo(OSLWDetail.this);
				if (user != null) {
					String qstr = "key=" + bundle.getString("lwpkey") + "&username=" + URLEncoder.encode(user[0]) + "&password="
							+ URLEncoder.encode(user[1]) + "&rate=" + String.valueOf(myrate.getRating()) + "&comment="
							+ URLEncoder.encode(comment);
					OSLWUtil.httpGet("http://www.lwp-portal.example/lwp_phone_rate.jsp?" + qstr);
				}
			}
		}, "MagnetoBackground");
		thread.start();
	}

	/**
	 * Packs the counts into a data bundle tagged with MSG_DOWNLOAD_PROGRESS so that handleMessage
	 * can recognize it.
	 */
	private void updateDownloadProgress(long current, long total) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", MSG_DOWNLOAD_PROGRESS);
		b.putLong("total", total);
		b.putLong("current", current);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * After confirmation it checks that the key stays inside the wallpaper and module folders,
	 * deletes the archive, preview and module files, and removes the list entry. If the deleted
	 * key was the default, the first remaining entry becomes the default.
	 */
	private void promptDelete() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String defKey = OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP);
						String delKey = bundle.getString("lwpkey");
						if (!isInFolder(OSLWEngine.OSLW_PATH_LWP, delKey)
								|| !isInFolder(OSLWEngine.OSLW_PATH_LWP, delKey + ".p")
								|| !isInFolder(OSLWEngine.OSLW_PATH_MOD, delKey))
							return;

						File fdel = new File(OSLWEngine.OSLW_PATH_LWP + "/" + delKey);
						fdel.delete();
						fdel = new File(OSLWEngine.OSLW_PATH_LWP + "/" + delKey + ".p");
						fdel.delete();
						fdel = new File(OSLWEngine.OSLW_PATH_MOD + "/" + delKey);
						fdel.delete();
						OSLWUtil.removeProperty(OSLWEngine.OSLW_FILE_LWP_LIST, delKey);
						exists = false;

						butopendelete.setVisibility(View.GONE);
						butinstall.setVisibility(View.VISIBLE);

						OSLWUtil.updateUninstall(delKey);

						if (delKey.equals(defKey)) {
							String k = OSLWUtil.getFirstProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
							if (k != null)
								OSLWUtil.setAsDefault(OSLWDetail.this, k);
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		alertDialog.setMessage(getString(R.string.delete) + " " + bundle.getString("name") + " ?");
		alertDialog.setTitle(getString(R.string.delete));
		alertDialog.setIcon(R.drawable.option);
		alertDialog.show();
	}

	/**
	 * Resets the progress to 0 because the same dialog object is shown again for the next
	 * download.
	 */
	public void dismissDownloadProgress() {
		if (dlgDownloadProgress != null) {
			if (dlgDownloadProgress.isShowing())
				dlgDownloadProgress.dismiss();
			dlgDownloadProgress.setProgress(0);
		}
	}

	/**
	 * Called by showDialog the first time each id is used; returns null for unknown ids.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog result = null;
		if (id == DLG_NETERR) {
			result = new AlertDialog.Builder(this).setIcon(R.drawable.warning).setTitle(R.string.attention)
					.setMessage(R.string.weberr).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						// Retry runs loadDetail again on a new thread; tload is not involved.
						public void onClick(DialogInterface dialog, int whichButton) {
							Thread thread = new Thread(null, new Runnable() {
								public void run() {
									loadDetail();
								}
							}, "MagnetBackgroud");
							thread.start();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).create();
		} else if (id == DLG_LOGIN_INTRO) {
			result = new AlertDialog.Builder(this).setIcon(R.drawable.about).setTitle(R.string.ownskin)
					.setMessage(R.string.loginintro2)
					.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showDialog(DLG_LOGIN);
						}
					}).setNeutralButton(R.string.signup, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(OSLWDetail.this, OSLWRegister.class);
							startActivity(i);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		} else if (id == DLG_LOGIN) {
			result = new AlertDialog.Builder(this).setIcon(R.drawable.option).setTitle(R.string.login)
					.setView(loginEntryView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Thread thread = new Thread(null, loginer, "MagentoBackground");
							thread.start();
							dlgConnecting = ProgressDialog.show(OSLWDetail.this, null,
									getString(R.string.accessos), true, true);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		} else if (id == DLG_DOWNLOAD_PROGRESS) {
			// Reuses the one progress dialog object so dismissDownloadProgress and the handler
			// always reach the instance that is shown.
			if (dlgDownloadProgress == null)
				dlgDownloadProgress = new ProgressDialog(OSLWDetail.this);
			dlgDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlgDownloadProgress.setMessage(getString(R.string.retrieve));
			dlgDownloadProgress.setProgress(0);
			dlgDownloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					downloadCanceled = true;
				}
			});
			result = dlgDownloadProgress;
		} else if (id == DLG_SAVE_AS) {
			result = new AlertDialog.Builder(this).setIcon(R.drawable.option).setTitle(R.string.saveastitle)
					.setView(saveEntryView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		} else if (id == DLG_POST_COMMENT) {
			result = new AlertDialog.Builder(this).setIcon(R.drawable.option).setTitle(R.string.postcomment)
					.setView(commentEntryView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Posts the typed comment together with the rating the user just set.
							postComment(etcomment.getText().toString());
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							postComment("");
						}
					}).create();
		}
		return result;
	}

	/**
	 * Acts only while the first row is visible, e.g. 10 comments plus the footer give 11 items, so
	 * last and total are both 10; with a server total of 25 another page is fetched.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (visibleItemCount > 0 && firstVisibleItem == 0) {
			int last = firstVisibleItem + visibleItemCount - 1;
			int total = totalItemCount - 1;
			if (total < totalComments && last == total) {
				startFetchComment();
			}
		}
	}

	/**
	 * When scrolling stops, it fetches if the total is unknown or when fewer than 10 rows remain
	 * below the last visible one, e.g. 20 comments with row 12 visible leaves 8.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			int last = view.getLastVisiblePosition();
			int total = view.getCount() - 1;
			int servertotal = totalComments;
			if (servertotal < 0)
				startFetchComment();
			else if (total < servertotal && total - last < 10) {
				startFetchComment();
			}
		}
	}

	/**
	 * Adds help, tutorial and share; the search id has no entry here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HELP, 0, R.string.help).setIcon(R.drawable.help);
		menu.add(0, MENU_TUTORIAL, 0, R.string.tutorial).setIcon(R.drawable.tutorial);
		menu.add(0, MENU_SHARE, 0, R.string.share).setIcon(R.drawable.share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent sintent;
		switch (item.getItemId()) {
		case MENU_HELP:
			// The help text is followed by the engine version and build values.
			OSLWUtil.showAlert(this, getString(R.string.help), R.drawable.help,
					getString(R.string.helpmsgmain) + " " + OSLWEngine.OSLW_VERSION + "\n" + OSLWEngine.OSLW_BUILD);
			break;
		case MENU_TUTORIAL:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:sc-AY_TUESk")));
			break;
		case MENU_SHARE:
			// Shares localized subject and body text through the system chooser.
			sintent = new Intent(Intent.ACTION_SEND);
			sintent.setType("text/plain");
			sintent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.sharesubj));
			sintent.putExtra(Intent.EXTRA_TEXT, getText(R.string.sharetext));
			startActivity(Intent.createChooser(sintent, getText(R.string.sharetitle)));
			break;
		default:
			// Ids this screen does not add are passed on to the Activity default handling.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
