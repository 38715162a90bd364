/*
 * Shows the store's browsable list of live-wallpaper thumbnails and fills it page by page from
 * background fetch threads. There is a "top" list for the order and category menus and a separate
 * keyword-search list, and the mode field picks which adapter is current. The order and category
 * context menus, the login dialog and the scroll listeners all funnel into startFetch with the
 * shared listby and listcat. Each switch of list first frees the adapter's bitmaps, rows and image
 * loader. Login runs its HTTP post off the UI thread and hands the parsed reply back through
 * runOnUiThread to loginDone, which switches to the "by me" list on success.
 */
package com.lannoren.christmas_magic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This is the major view containing a list view displaying thumbnails of 
 * live wallpaper with title information.
 * 
 */
public class OSLWPubStore extends ListActivity implements AbsListView.OnScrollListener {
    public static final long REFRESH_PERIOD = 1000;
    /**
     * Rows requested per page, and also the distance from the last visible row at which
     * onScrollStateChanged asks for the next page.
     */
    private static final int fetchSize = 8; // 8 thumbs
    
    public static final String watchURL="http://www.wallpaperstore.example/lwp_phone_watch.jsp";
    public static final String commentURL="http://www.wallpaperstore.example/lwp_phone_rate.jsp";
    public static final String usageURL="http://www.wallpaperstore.example/lwp_phone_updateusage.jsp";
    public static final String downloadURL="/lwp_phone_download.jsp";
    public static final String installURL="http://www.wallpaperstore.example/lwp_phone_install.jsp";
    public static final String uninstallURL="http://www.wallpaperstore.example/lwp_phone_uninstall.jsp";
    public static final String loginURL="http://www.wallpaperstore.example/lwp_phone_login.jsp";
    public static final String fetchURL="http://www.wallpaperstore.example/lwp_phone_listcatlwp.jsp";
    public static final String signupURL="http://www.wallpaperstore.example/lwp_phone_signup.jsp";
    public static final String getrateURL="http://www.wallpaperstore.example/lwp_phone_getuserrate.jsp";
    public static final String moreDownloadURL="http://www.wallpaperstore.example/lwp_phone_moredownload.jsp";
    public static final String detailURL="http://www.wallpaperstore.example/lwp_phone_getwpdetail.jsp";
    public static final String fetchCommentURL="http://www.wallpaperstore.example/lwp_phone_commentlist.jsp";
    
    /**
     * Values 0 to 4 match the order menu's item ids and positions, and the list header uses them
     * as offsets from listby0. LISTBY_SEARCH and higher are set only in code.
     */
    public static final int LISTBY_BYME=0; // By me
    public static final int LISTBY_FEATURE=1; // Feature
    public static final int LISTBY_NEWPOP=2; // New & popular
    public static final int LISTBY_ALLTIME=3; // All time
    public static final int LISTBY_JUSTIN=4; // Just In
    public static final int LISTBY_SEARCH=5; // Search
    public static final int LISTBY_CREATOR=6; // All by creator
    public static final int LISTBY_CATEGORY=7; // All by category    
    
    public static final int DLG_NETERR=1;
    public static final int DLG_LOGIN_INTRO=2;
    public static final int DLG_LOGIN=3;
    public static final int DLG_DOWNLOAD_PROGRESS=4;    
    public static final int DLG_SAVE_AS=5;    
    
    /**
     * Selects which adapter getCurrentAdapter returns; any other value makes it return null.
     */
    public static final int MODE_TOP=0;
    public static final int MODE_FND=3;
    
    private OSLWStoreAdapter topAdapter=null;
    private OSLWStoreAdapter findAdapter=null;
       
    /**
     * Written by the login worker thread and read by loginDone on the UI thread; null means the
     * post or the parse gave no result.
     */
    private Hashtable<String,String> loginRsp;
    private ProgressDialog dlgConnecting=null;
    private EditText etuser;
    private EditText etpswd;
    private Button listbyBut;
    private Button listcatBut;
    private ImageButton searchBut;
    private AdView adView;
    
    private View listHeaderView;
    private TextView listHeaderText;
        
    private View loadingView;
    private TextView emptyStatus;
    private View loaderView;
    
    /**
     * Set in onCreate so that other classes can reach the running activity through getInstance.
     */
    private static OSLWPubStore instance=null;   
    
    private String fetchKeyword="";
    private String fetchUsername="";
    private String fetchPassword="";    
    
    private int mode=MODE_TOP;
    
    private boolean stopped;
    /**
     * Lets onPostResume load the initial list only once; the network-error Cancel button clears
     * it, so the next resume reloads.
     */
    private boolean init;
    
    /**
     * Current list order and category, shared by every fetch, menu and header update.
     */
    private int listby=LISTBY_FEATURE;
    private int listcat=0;
    
    private View loginEntryView;
    
    /**
     * Runs on the UI thread after login(). A "loginrsp" value of "0" means success: the
     * credentials are kept for later fetches and saved, and the top list is reset to "by me". Any
     * other value shows an error toast and reopens the login dialog so the user can correct the
     * entries.
     */
    private Runnable loginDone=new Runnable() {
		@Override
        public void run() {
        	dlgConnecting.dismiss();
        	if (loginRsp==null)
        		OSLWUtil.showAlert(OSLWPubStore.this,getString(R.string.warning),R.drawable.warning,getString(R.string.neterr));
        	else {
        		String result=loginRsp.get("loginrsp");
        		if ("0".equals(result)) {
        			String user=etuser.getText().toString().trim();
        			String pswd=etpswd.getText().toString();
        			OSLWPubStore.this.fetchUsername=user;
        			OSLWPubStore.this.fetchPassword=pswd;
        			OSLWUtil.setUserInfo(OSLWPubStore.this, user, pswd);
        			
        			// Refresh list
        			mode=MODE_TOP;
        			// Category is forced to 0 because the by-me list has no categories.
        			listby=LISTBY_BYME;
        			listcat=0;
        			hideListProgress();
        			setListAdapter(topAdapter);
        			// Old bitmaps, rows and pending image loads are cleared before the fetch so
        			// that the new list starts empty from its first page.
        			topAdapter.freeBmps();
        			topAdapter.freeList();
        			topAdapter.clearImageLoader();
        			startFetch(listby,listcat,topAdapter);
        			updateListHeader();
        			adView.requestFreshAd();
        			Toast.makeText(OSLWPubStore.this, getString(R.string.bymesize)+" "+OSLWEngine.OSLW_DEVICE_WIDTH+"x"+OSLWEngine.OSLW_DEVICE_HEIGHT, Toast.LENGTH_LONG).show();
        		}
        		else {
        			Toast.makeText(OSLWPubStore.this, R.string.loginerr, Toast.LENGTH_LONG).show();
        			showDialog(DLG_LOGIN);
        		}
        	}
        }
    };
    
    private Runnable loginer;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	
		// Check the service and shutdown if running
        OSLWService service=OSLWService.getInstance();
        if (service!=null) {
        	service.forceClose();
        }
        
		instance=this;
        
		stopped=false;
		
		setContentView(R.layout.pubstore);
		adView=(AdView)findViewById(R.id.ad);
				
		// Filter search intent
		Intent intent = getIntent();
		// Launched by a search: the query becomes the keyword for every fetch. An empty query ends
		// the activity at once, so the rest of setup is skipped.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			fetchKeyword = intent.getStringExtra(SearchManager.QUERY);
			if (fetchKeyword.length()==0) {
				finish();
				return;
			}
		}
		
        getListView().setOnCreateContextMenuListener(this);   
        getListView().setOnScrollListener(this);
        
		// Only calls login(); the login dialog's OK button starts it on a new thread so the HTTP
		// post stays off the UI thread.
		loginer=new Runnable() {
			@Override
			public void run() {
				login();
			}
		};

		// Both adapters use the same row layout; only one at a time is attached, chosen by mode.
		topAdapter=new OSLWStoreAdapter(this,
											R.layout.row,   
											false);		
		findAdapter=new OSLWStoreAdapter(this,
				                            R.layout.row,   
				                            false);
		
		listbyBut=(Button)findViewById(R.id.listbybut);
		listcatBut=(Button)findViewById(R.id.listcatbut);
		searchBut=(ImageButton)findViewById(R.id.searchbut);

        registerForContextMenu(listbyBut);
        registerForContextMenu(listcatBut);
        
        // The order and category buttons open their own context menus, registered above, on an
        // ordinary tap.
        listbyBut.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
	           	OSLWPubStore.this.listbyBut.showContextMenu();
            }        	
        });
        
        listcatBut.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
            	OSLWPubStore.this.listcatBut.showContextMenu();
            }        	
        });
        
        searchBut.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
            	OSLWPubStore.this.onSearchRequested();
            }        	
        });
        
        LayoutInflater inflater=LayoutInflater.from(this);
        
        // The login form is inflated once and reused by the DLG_LOGIN dialog, so the typed values
        // stay in these fields for login() and loginDone to read.
        loginEntryView=inflater.inflate(R.layout.login, null);
        etuser=(EditText)loginEntryView.findViewById(R.id.loginuser);
        etpswd=(EditText)loginEntryView.findViewById(R.id.loginpswd);
                
        listHeaderView=inflater.inflate(R.layout.rowhead, null);
        listHeaderText=(TextView)listHeaderView.findViewById(R.id.listheader);
                		
        // Only the browse list gets the header row. onListItemClick and the scroll code subtract
        // getHeaderViewsCount, so they work with or without it.
        if (fetchKeyword==null || fetchKeyword.length()==0)
			getListView().addHeaderView(listHeaderView);
        
		loadingView=inflater.inflate(R.layout.loading, null);
		// The footer holds the loading spinner that showListProgress and hideListProgress toggle.
		getListView().addFooterView(loadingView);
		
        loaderView=loadingView.findViewById(R.id.loader);
        emptyStatus=(TextView)findViewById(R.id.emptylist);
    } 
    
    protected void onPostResume() {
    	super.onPostResume();
    	// The tab title is only set when browsing, not when searching.
    	if ((fetchKeyword==null || fetchKeyword.length()==0) && OSLWTabs.getInstance()!=null)
    		OSLWTabs.getInstance().setTitle(getString(R.string.app_label)+" "+OSLWEngine.OSLW_VERSION+" - "+getString(R.string.tapdownload));
		updateListHeader();    	
		adView.requestFreshAd();

    	// The list is set up only on the first resume after creation or after a network-error
    	// Cancel, and only when storage is available. A total server count below 0 means the
    	// adapter has not fetched yet, so a fetch starts. Otherwise the list is hidden when the
    	// server reported 0 items.
    	if (!init && OSLWUtil.hasStorage(true)) {		    	
		    	if (fetchKeyword.length()>0) {
		    		// Keyword search
		    		mode=MODE_FND;
					hideListProgress();
		    		setListAdapter(findAdapter);
		    		findAdapter.freeBmps();
		    		findAdapter.freeList();
		    		findAdapter.clearImageLoader();
		    		listby=LISTBY_SEARCH;
		    		listcat=0;
					if (findAdapter.getTotalServerItem()<0)
						startFetch(listby,listcat,findAdapter);
					else
						getListView().setVisibility(findAdapter.getTotalServerItem()==0 ? View.GONE : View.VISIBLE);
					// Search results have no order, category or search controls.
					listbyBut.setVisibility(View.GONE);
					listcatBut.setVisibility(View.GONE);
					searchBut.setVisibility(View.GONE);
		    		// A keyword starting with "o:" is shown without that two-character prefix; the
		    		// full keyword is still sent to the server.
		    		setTitle(getString(R.string.resultfor)+" \""+(fetchKeyword.startsWith("o:") ? fetchKeyword.substring(2) : fetchKeyword)+"\"");
		    	}
		    	else {
		    		// Feature
		    		mode=MODE_TOP;
					hideListProgress();
		    		setListAdapter(topAdapter);
		    		topAdapter.freeBmps();
		    		topAdapter.freeList();
		    		topAdapter.clearImageLoader();
		    		listby=LISTBY_FEATURE;
		    		listcat=0;
					if (topAdapter.getTotalServerItem()<0)
						startFetch(listby,listcat,topAdapter);
					else
						getListView().setVisibility(topAdapter.getTotalServerItem()==0 ? View.GONE : View.VISIBLE);
		    	}
		    	
	    	init=true;
    	}
    }
    
    /**
     * Get the instance to this class.
     * 
     * @return OSLWPubStore
     */
    public static OSLWPubStore getInstance() {
    	return instance;
    }    
    
    @Override
	public void onStop() {
		super.onStop();
        // Releases thumbnail memory and stops image loading while the activity is not visible. The
        // null checks cover onStop after an onCreate that ended early.
        if (topAdapter!=null) {
        	topAdapter.freeBmps();
        	topAdapter.clearAndStopImageLoader();
        }
        if (findAdapter!=null) {
        	findAdapter.freeBmps();
        	findAdapter.clearAndStopImageLoader();
        }
		stopped=true;
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// A quit flag set by the tab host finishes this activity on its next resume.
		if (OSLWTabs.quit) {
			finish();
			stopped=true;
		}
		else {
			stopped=false;
			if (!OSLWUtil.hasStorage(true))
				OSLWUtil.warnNoSD(this);
		}
	}
    
    /**
     * Is this activity stopped.
     * 
     * @return boolean
     */
    public boolean isStopped() {
    	return stopped;
    }
    
    /**
     * Get current adapter on this activity.
     * 
     * @return OSLWStoreAdapter
     */
    public OSLWStoreAdapter getCurrentAdapter() {
    	switch (mode) {
    	case MODE_TOP:
    		return topAdapter;
    	case MODE_FND:
    		return findAdapter;    		    		
    	}
    	return null;
    }
        
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		// The list position includes the header row, so the header count is subtracted to get the
		// adapter index. The chosen item's key goes to the detail screen under "lwp", and any
		// exception leaves the click without effect.
		try {
			Intent i=new Intent(this,OSLWDetail.class);
			i.putExtra("lwp",
							 getCurrentAdapter().getItem(
							 		position-l.getHeaderViewsCount()).getKey());
			startActivity(i);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Clear bitmaps in thumb list, and let them be garbage collected.
	 */
	public void freeBmps() {
		if (topAdapter!=null) {
    		topAdapter.freeBmps();
			topAdapter.notifyDataSetChanged();
		}
		if (findAdapter!=null) {
    		findAdapter.freeBmps();
			findAdapter.notifyDataSetChanged();
		}
		// Asks for a collection right away so that the freed thumbnails can be reclaimed.
		System.gc();
	}
    		
	/**
	 * Start (possibly new) fetching pass.
	 * 
	 * @param listby
	 * @param listcat
	 * @param adapter
	 */
	private void startFetch(final int listby,final int listcat,final OSLWStoreAdapter adapter) {
		// The adapter's fetching flag keeps scroll events, retries and menu choices from starting
		// a second worker for the same adapter. The worker is handed the adapter's current page
		// number, the page size and the saved login and keyword.
		if (!adapter.isFetching()) {
			adapter.setFetching(true);
			Runnable worker=new OSLWFetchList(OSLWPubStore.this,adapter,
					listby,
					listcat,
					String.valueOf(adapter.getCurrentPage()),
					String.valueOf(fetchSize),
					fetchUsername,
					fetchPassword,
					fetchKeyword);
			showListProgress();
			Thread thread=new Thread(null,worker,"MagbetoBackground");
			thread.start();
		}
	}
	
	/**
	 * User login request.
	 */
	private void login() {		
		// The user name is trimmed and the password is not, matching what loginDone stores.
		String user=etuser.getText().toString().trim();
		String pswd=etpswd.getText().toString();
		
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("username", user));
		nameValuePairs.add(new BasicNameValuePair("password", pswd));

		// Blocks this background thread until the server replies, then posts the result handling
		// to the UI thread.
		loginRsp=OSLWUtil.parseXML(OSLWUtil.httpPost(loginURL,nameValuePairs));
		
        runOnUiThread(loginDone);		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Order items get ids 0 to 4 and category items get ids 7 to 33, so onContextItemSelected
		// can tell the two menus apart by id alone.
		if (v.getId()==R.id.listbybut) {
			menu.setHeaderTitle(getString(R.string.selectorder));
			for (int i=0;i<5;i++) {
				// listby0 is the first of the consecutive list-order labels
				menu.add(Menu.NONE,Menu.NONE+i,Menu.FIRST+i+1,getString(R.string.listby0+i));
				menu.getItem(i).setCheckable(true);
				menu.getItem(i).setChecked(i==listby);
			}
		}
		else if (v.getId()==R.id.listcatbut) {
			menu.setHeaderTitle(getString(R.string.selectcategory));
			for (int i=0;i<27;i++){
				// cat00 is the first of the consecutive category labels
				menu.add(Menu.NONE,Menu.NONE+7+i,0,getString(R.string.cat00+i));
				menu.getItem(i).setCheckable(true);
				menu.getItem(i).setEnabled(true);
				menu.getItem(i).setChecked(i==listcat);
			}
			// For the "by me" and featured orders, only the first category can be chosen.
			if (listby==LISTBY_FEATURE || listby==LISTBY_BYME)
				for (int i=1;i<27;i++)
					menu.getItem(i).setEnabled(false);
		}
		menu.setGroupCheckable(0, true, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		AlertDialog.Builder builder;
		Context context=this;
		
		switch(id) {
			case DLG_LOGIN:
				builder=new AlertDialog.Builder(context);
				dialog=builder
					.setIcon(R.drawable.option)
					.setTitle(R.string.login)
					.setView(loginEntryView)
					.setPositiveButton(android.R.string.ok,
							       new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Thread thread=new Thread(null,loginer,"MagentoBackground");
									thread.start();
									dlgConnecting=ProgressDialog.show(OSLWPubStore.this, null, getString(R.string.accessos), true, true);
								}
							})	
					.setNegativeButton(android.R.string.cancel,
							       new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})	
				.create();
			break;
			
			case DLG_NETERR:
				builder=new AlertDialog.Builder(context);
				dialog=builder
					.setIcon(R.drawable.warning)
					.setTitle(R.string.attention)
					.setMessage(R.string.weberr)
					.setPositiveButton(R.string.retry,
								new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int whichButton) {
			                           	startFetch(listby,listcat,getCurrentAdapter());
			                        }
								})
					.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int whichButton) {
			           					// User quit directly if by keyword
			                        	// Otherwise, semi quit
			            				init=false;
			                        	if (OSLWPubStore.this.fetchKeyword!=null && OSLWPubStore.this.fetchKeyword.length()>0)
			            					finish();
			                        	OSLWTabs tab=OSLWTabs.getInstance();
			                        	if (tab!=null)
			                        		tab.setCurrentTab(0);
			                        }
								})
				.create();
			break;
			
			case DLG_LOGIN_INTRO:
				builder=new AlertDialog.Builder(context);
				dialog=builder
					.setIcon(R.drawable.about)
					.setTitle(R.string.ownskin)
					.setMessage(getString(R.string.loginintro)+" "+OSLWEngine.OSLW_DEVICE_WIDTH+"x"+OSLWEngine.OSLW_DEVICE_HEIGHT)
					.setPositiveButton(R.string.login,
							new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int whichButton) {
			            				showDialog(DLG_LOGIN);
			                        }
							})
					.setNeutralButton(R.string.signup,
				               new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        	OSLWPubStore.this.listbyBut.performClick();
			               				Intent i=new Intent(OSLWPubStore.this,OSLWRegister.class);
			               				startActivity(i);			                        	
			                        }
			                   })
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int whichButton) {
			            				// Do nothing
			                        }
							}) 
				.create();
			break;
		}
		return dialog;    	
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id=item.getItemId();
		boolean redrawList=false;
		int ilistby=0;
		int ilistcat=0;
		// Ids below 7 choose an order and keep the current category. Otherwise id minus 7 is the
		// category, for example id 12 gives category 5, and ids past 33 change nothing.
		if (id<7) {
			ilistby=id;
			ilistcat=listcat;
			redrawList=true;
		}
		else {
			int cat=id-7;
			if (cat>=0 && cat<=26) {
				ilistcat=cat;
				redrawList=true;
			}
			ilistby=listby;
		}		
		if (redrawList) {
			// Privilege
			if (ilistby==LISTBY_BYME) {
				String[] userInfo=OSLWUtil.getUserInfo(this);
				if (userInfo==null){
					showDialog(DLG_LOGIN_INTRO);
					return true;
				}
				else if (fetchUsername==null || fetchUsername.length()==0) {
					etuser.setText(userInfo[0]);
					etpswd.setText(userInfo[1]);
					showDialog(DLG_LOGIN);
					return true;
				}
			}
			// Sync list
			listby=ilistby;
			listcat=(listby==LISTBY_BYME || listby==LISTBY_FEATURE) ? 0 : ilistcat; // No category for by me, featured
				mode=MODE_TOP;
				hideListProgress();
	    		setListAdapter(topAdapter);
	    		topAdapter.freeBmps();
	    		topAdapter.freeList();
	    		topAdapter.clearImageLoader();
	    		startFetch(listby,listcat,topAdapter);
			// Update list header
			updateListHeader();
			adView.requestFreshAd();
		}
		return redrawList;
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {     
		// last is a list position that counts the header; actual counts only data rows. A fetch
		// starts only when the view is at its top, the server has more, and last equals actual.
		// Example: with no header, 5 rows and the footer visible, positions run 0 to 5, so last is
		// 5 and equals actual.
		int last=firstVisibleItem+visibleItemCount-1;
		int actual=totalItemCount-getListView().getHeaderViewsCount()-getListView().getFooterViewsCount();		
		if (visibleItemCount>0 && firstVisibleItem==0 && actual<getCurrentAdapter().getTotalServerItem() && last==actual) {
			startFetch(listby,listcat,getCurrentAdapter());
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Work is done only when scrolling stops, so a fling does not start fetches or free
        // bitmaps on every frame.
        if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            final int first=view.getFirstVisiblePosition();
            final int last=view.getLastVisiblePosition();
            final int actual=view.getCount()-getListView().getHeaderViewsCount()-getListView().getFooterViewsCount();
            final int visible=last-first+1;
            final OSLWStoreAdapter adapter=getCurrentAdapter();
            final int server=adapter.getTotalServerItem();
            
            // Scroll at last position to get new items
            if (server<0) // Ask first time
            	startFetch(listby,listcat,adapter);
            else if (actual<server && actual-last<fetchSize) // Not server limit nor visible
            	startFetch(listby,listcat,adapter);
            
            // Free thumbnails far above and below the visible range
            try {
            	// Frees a band 10 screens tall that starts 20 screens above the first visible row.
            	// Example: first 100 and visible 5 frees rows 0 to 49, and negative indices are
            	// skipped. An exception here returns, so the band below is not freed either.
            	for (int i=0,idx=first-20*visible;i<10*visible;i++){
            		final int newidx=idx+i;
            		if (newidx<0)
            			continue;
            		if (newidx>=actual)
            			break;
            		adapter.freeBmps(newidx);
            	}
            }
            catch (Exception e) {
            	return;
            }
            
            try {
            	// Frees a band 10 screens tall that starts 19 screens below the last visible row,
            	// stopping at the end of the loaded rows. Example: last 104 and visible 5 frees
            	// rows 199 to 248.
            	for (int i=0,idx=last+19*visible;i<10*visible;i++){
            		final int newidx=idx+i;
            		if (newidx<0 || newidx>=actual)
            			break;
            		adapter.freeBmps(newidx);
            	}
            }
            catch (Exception e) {}
        }
	}

	/**
	 * Redraw the list.
	 */
	public void refresh() {
		if (getCurrentAdapter()!=null)
			getCurrentAdapter().notifyDataSetChanged();		
	}
	
	/**
	 * Hide list view progress bar.
	 */
	public void hideListProgress() {
		loaderView.setVisibility(View.GONE);
	}
	
	/**
	 * Show progress and hide empty message.
	 */
	public void showListProgress() {
		// The list is made visible again because onPostResume can hide it when a result set was
		// empty.
		getListView().setVisibility(View.VISIBLE);
		loaderView.setVisibility(View.VISIBLE);
		emptyStatus.setVisibility(View.GONE);		
	}

	/**
	 * Update empty status if no entry to list.
	 */
	public void updateEmptyStatus(OSLWStoreAdapter adapter) {
		// The "by me" list gets its own empty message, which names the device's screen size.
		emptyStatus.setVisibility(View.VISIBLE);	
		if (listby==LISTBY_BYME)
			emptyStatus.setText(getString(R.string.emptylist2)+" "+OSLWEngine.OSLW_DEVICE_WIDTH+"x"+OSLWEngine.OSLW_DEVICE_HEIGHT);
		else
			emptyStatus.setText(getString(R.string.emptylist));
	}
	
	/**
	 * Update list title info.
	 */
    private void updateListHeader() {
    	// The category button is greyed out for orders without categories and re-enabled for the
    	// three ranked orders. Other orders leave it as it was.
    	if (listby==LISTBY_BYME || listby==LISTBY_FEATURE) {
			listcatBut.setEnabled(false);
			listcatBut.setTextColor(0xff555555);    		
    	}
    	else if (listby==LISTBY_NEWPOP
    			|| listby==LISTBY_ALLTIME
    			|| listby==LISTBY_JUSTIN) {
			listcatBut.setEnabled(true);
			listcatBut.setTextColor(Color.WHITE);    		
    	}
    	// The header text uses listby and listcat as offsets from the first order label and the
    	// first category label.
    	listHeaderText.setText("# "+getString(R.string.listby0+listby)+" "+getString(R.string.cat00+listcat));
    }	    
}
