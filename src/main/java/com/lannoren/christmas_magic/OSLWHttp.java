/*
 * Runs a single blocking HTTP GET or form POST on a new thread and waits at most a given time for
 * it. get and post store the request type and form data in fields, then start a thread on this
 * object and join it. run sends the request with client and device headers and puts the response
 * in rsp, which the caller reads after the join. The result is null when the wait times out, the
 * request throws, or the status is not 200.
 */
package com.lannoren.christmas_magic;

import android.os.Build;

import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class OSLWHttp implements Runnable {
	
	public static final int TYPE_GET =0;
	public static final int TYPE_POST =1;
	
	private String url;
    private int type;
    /**
     * Declared volatile so the worker thread's write is visible to the caller once join returns.
     */
    private volatile HttpResponse rsp;
    private List<NameValuePair> nameValuePairs;
    
	public OSLWHttp(String url){
		this.url=url;		
	}
	
	public HttpResponse get(long timeout){
	    // Reset before each call so a response from an earlier request on this instance is not
	    // returned.
	    rsp=null;
		type=TYPE_GET;
		Thread t=new Thread(this);
	    t.start();
	    try{
	    	 // A timeout of 0 waits until the thread ends. After a timeout the thread keeps
	    	 // running, but this call has already read rsp and does not use a late response.
	    	 t.join(timeout);
	    }catch (Exception e) {}	    
	    HttpResponse r=rsp;
	    // Any status other than 200 is reported as null, the same as a failure.
	    if (r!=null&&r.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
	    	r=null;
		}
	    return r;
	}

	public HttpResponse post(List<NameValuePair> data,long timeout){
	    rsp=null;
		type=TYPE_POST;
		nameValuePairs =data;
		Thread t=new Thread(this);
	    t.start();
	    try{
	    	 t.join(timeout);
	    }catch (Exception e) {}
	    HttpResponse r=rsp;
	    if (r!=null&&r.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
	    	r=null;
		}
	    return r;
	}

	public void run() {
		try{
	    	HttpClient http=new DefaultHttpClient();
	    	if (type==TYPE_GET){
	    		HttpGet get=new HttpGet(url);
	    		get.addHeader("X-LWP-VERSION",OSLWEngine.OSLW_VERSION);
	    		get.addHeader("X-LWP-BUILD",OSLWEngine.OSLW_BUILD);
	    		get.addHeader("X-LWP-LANGUAGE",Locale.getDefault().getLanguage());
	    		get.addHeader("X-LWP-COUNTRY",Locale.getDefault().getCountry());
	    		
	    		// fakeId 0 sends the real screen size. Any other value indexes fixed tables: 2
	    		// gives 480x800 here. A value outside 0 to 3 throws, which leaves rsp null.
	    		if (OSLWTabs.fakeId==0){
	    			get.addHeader("X-LWP-WIDTH", String.valueOf(OSLWEngine.OSLW_DEVICE_WIDTH));
	    			get.addHeader("X-LWP-HEIGHT", String.valueOf(OSLWEngine.OSLW_DEVICE_HEIGHT));
	    		}else{
	    			get.addHeader("X-LWP-WIDTH", String.valueOf(new int[]{0,320,480,480}[OSLWTabs.fakeId]));
	    			get.addHeader("X-LWP-HEIGHT", String.valueOf(new int[]{0,480,800,854}[OSLWTabs.fakeId]));	
	    		}
	    		
	    		get.addHeader("X-LWP-BRAND", Build.BRAND);
	    		get.addHeader("X-LWP-MODEL", Build.MODEL);
	    		get.addHeader("X-LWP-SDK", String.valueOf(Build.VERSION.SDK_INT));
	    		
	    		rsp=http.execute(get);
	    	}else{
		    	HttpPost post=new HttpPost(url);
	    		post.addHeader("X-LWP-VERSION",OSLWEngine.OSLW_VERSION);
	    		post.addHeader("X-LWP-BUILD",OSLWEngine.OSLW_BUILD);
	    		post.addHeader("X-LWP-LANGUAGE",Locale.getDefault().getLanguage());
	    		post.addHeader("X-LWP-COUNTRY",Locale.getDefault().getCountry());
	    		
	    		if (OSLWTabs.fakeId==0){
	    			post.addHeader("X-LWP-WIDTH", String.valueOf(OSLWEngine.OSLW_DEVICE_WIDTH));
	    			post.addHeader("X-LWP-HEIGHT", String.valueOf(OSLWEngine.OSLW_DEVICE_HEIGHT));
	    		}else{
	    			// The POST width table differs from the GET one, so fakeId 2 sends 960x800.
	    			post.addHeader("X-LWP-WIDTH", String.valueOf(new int[]{0,640,960,960}[OSLWTabs.fakeId]));
	    			post.addHeader("X-LWP-HEIGHT", String.valueOf(new int[]{0,480,800,854}[OSLWTabs.fakeId]));
	    		}
	    		
	    		post.addHeader("X-LWP-BRAND", Build.BRAND);
	    		post.addHeader("X-LWP-MODEL", Build.MODEL);
	    		post.addHeader("X-LWP-SDK", String.valueOf(Build.VERSION.SDK_INT));
	    		post.setHeader("Content-type","application/x-www-form-urlencoded");
	    		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    		rsp=http.execute(post);
	    	}
		}catch(Exception e){
		}catch(OutOfMemoryError e){
		}
	}
	
}
