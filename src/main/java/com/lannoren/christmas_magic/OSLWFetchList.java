/*
 * Downloads one page of the wallpaper store listing on a worker thread, parses the XML reply into
 * store items and hands them to the list adapter on the UI thread. The constructor fixes the
 * query. run sends the HTTP GET and calls parseResponse, which fills fetchList, stores the server
 * total and may show a broadcast. run then posts a UI task that appends the items, reports errors
 * and sets list visibility. The worker thread writes fetchList and neterr, and the posted task
 * reads them only after parsing has finished.
 */
package com.lannoren.christmas_magic;

import android.view.View;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OSLWFetchList implements Runnable{	
	private OSLWStoreAdapter adapter;
	private OSLWBroadcast broadcaster;
	private String flpage;
	private String flpagesize;
	private int fltype;
	private int flcat;
	private String fluser;
	private String flpswd;
	private String flkeyword;
	private OSLWPubStore activity;
	private ArrayList<OSLWStoreItem> fetchList;
	private boolean neterr;

	/**
	 * User, password and keyword are URL-encoded here, so run can splice them straight into the
	 * query string.
	 */
	public OSLWFetchList(OSLWPubStore activity, OSLWStoreAdapter adapter,int fltype,int flcat,String flpage,String flpagesize,String user,String pswd,String keyword){
		// an "o:" keyword lists the wallpapers of the given owner
		if (keyword!=null&&keyword.length()>0&&keyword.startsWith("o:")){
			// For example, keyword "o:abc" becomes listing type LISTBY_CREATOR, with both keyword
			// and user set to "abc".
			fltype=OSLWPubStore.LISTBY_CREATOR;
			keyword=keyword.substring(2);
			user=keyword;
		}

		this.activity=activity;
		this.adapter=adapter;
		this.fltype=fltype;
		this.flcat=flcat;
		this.flpage=flpage;
		this.flpagesize=flpagesize;
		this.fluser=URLEncoder.encode(user);
		this.flpswd=URLEncoder.encode(pswd);
		this.flkeyword=URLEncoder.encode(keyword);
		broadcaster=new OSLWBroadcast();
	}

	public void run() {
		fetchList=new ArrayList<OSLWStoreItem>();
		InputStream is=OSLWUtil.httpGet("http://www.wallpaper-store.example/lwp_phone_listcatlwp.jsp?o="+fltype+"&c="+flcat+"&p="+flpage+"&ps="+flpagesize+"&u="+fluser+"&up="+flpswd+"&k="+flkeyword);
		if (is==null||!parseResponse(is)){
			neterr=true;
		}else{
			// The adapter's page counter advances only after a page has parsed without error.
			adapter.incPage();
			neterr=false;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (fetchList!=null&&fetchList.size()>0){
					adapter.notifyDataSetChanged();
					for(int i=0;i<fetchList.size();i++){
						adapter.add(fetchList.get(i));
					}
				}
	            // The error dialog is shown only while the activity does not report itself
	            // stopped.
	            if (neterr&&!activity.isStopped()){
	            	activity.showDialog(OSLWPubStore.DLG_NETERR);
	            }
				adapter.notifyDataSetChanged();
				// Progress and list visibility change only if this adapter is still the current
				// one. A server total of 0 hides the list and shows the empty status.
				if (activity.getCurrentAdapter()==adapter){
					activity.hideListProgress();
					if (adapter.getTotalServerItem()==0){					
						activity.getListView().setVisibility(View.GONE);	
						activity.updateEmptyStatus(adapter);
	    		}else{
	    			activity.getListView().setVisibility(View.VISIBLE);			
	    		}
				}
				// The fetching flag is cleared on every outcome, whether success or error.
				adapter.setFetching(false);
			}
		});
	}
	
	
	private boolean parseResponse(InputStream is){
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			xpp.setInput(is,null);
			Hashtable<String, String> fields=new Hashtable<String, String>();
			String tag="";
			// tag holds the most recent start tag, and each text event is filed under it. fields
			// is reused across wallpaper elements. An item is built at each closing wallpaper tag
			// from whatever values fields holds at that point.
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				
				int type=xpp.getEventType();
				if (type == XmlPullParser.START_TAG){
					tag=xpp.getName();						
					if ("wallpapers".equalsIgnoreCase(tag)){
						int total=Integer.parseInt(xpp.getAttributeValue(null, "total"));
						int page=Integer.parseInt(flpage);
						// An empty listing past page 1 counts as a failure, so run sets the
						// network error flag. On page 1 the total of 0 is stored instead.
						if (total==0&&page>1){
							try{
								is.close();
							}catch (Exception ioe) {}				
							return false;
						}
						adapter.setTotalServerItem(total);
					}else if("broadcast".equalsIgnoreCase(tag)){
						broadcaster.show(Integer.parseInt(xpp.getAttributeValue(null,  "action")), xpp.getAttributeValue(null,  "msg"), xpp.getAttributeValue(null,  "ok"), xpp.getAttributeValue(null,  "cancel"),Integer.parseInt(xpp.getAttributeValue(null,  "id")),Integer.parseInt(xpp.getAttributeValue(null,  "style")));
					}
				}else if (type == XmlPullParser.TEXT){
					if (isValidTag(tag)){
						fields.put(tag.toLowerCase(), xpp.getText());
					}
				}else if (type==XmlPullParser.END_TAG){
					if ("wallpaper".equalsIgnoreCase(xpp.getName())){
						// If ago, ratecount, rate or download is missing or not a number, the
						// parse throws and parseResponse returns false.
						appendItem(fields.get("lwpkey"),fields.get("name"),fields.get("host"),fields.get("user"),Integer.parseInt(fields.get("ago")),Integer.parseInt(fields.get("ratecount")),Integer.parseInt(fields.get("rate")),Integer.parseInt(fields.get("download")),fields.get("preview"));
					}
				}
				xpp.next();
			}				
			// Reached only when the document has been read to its end.
			OSLWTracker.trackPageView("list?type="+fltype+"&page="+flpage+"&user="+fluser+"&keyword="+flkeyword);
		}catch (Exception e){					
			try{
				is.close();
			}catch (Exception ioe) {}
			return false;
		}finally{
			try{
				is.close();
			}catch (Exception ioe) {}				
		}
		
		return true;
	}
	
	
	private boolean isValidTag(String tag){
		String[] t={"lwpkey","name","host","preview","user","download","rate","ratecount","ago"};
		for (int i=0;i<t.length;i++){
			// Matching ignores case. parseResponse stores matched tags in lowercase, so its
			// lowercase lookups find them.
			if (t[i].equalsIgnoreCase(tag))return true;
		}
		return false;
	}
	
	public void appendItem(String key,String name,String host,String owner,int ago,int ratecount,int rating,int download,String preview){		
		fetchList.add(new OSLWStoreItem(key, name, host, owner, ago, ratecount, rating, download, preview));
	}

}
