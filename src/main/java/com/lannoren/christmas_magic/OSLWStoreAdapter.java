/*
 * List adapter for wallpaper entries that works in one of two modes fixed at construction. In
 * local mode initList fills it from the installed-wallpaper properties file, with preview bitmaps
 * read from disk and sorted by name through this class's own compare. In remote mode it keeps the
 * current page, total server item count, last fetch time and a fetching flag for its caller. Its
 * getRemoteView pushes absent previews onto a stack that an ImageLoader thread drains, downloading
 * each bitmap and refreshing the list on the store activity's UI thread. freeList, freeBmps and
 * the clear and stop methods release this state.
 */
package com.lannoren.christmas_magic;

import static com.lannoren.christmas_magic.OSLWEngine.OSLW_FILE_DEFAULT_LWP;
import static com.lannoren.christmas_magic.OSLWEngine.OSLW_FILE_LWP_LIST;
import static com.lannoren.christmas_magic.OSLWEngine.OSLW_PATH_LWP;
import static com.lannoren.christmas_magic.OSLWUtil.formatAgo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.Thread.State;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;

public class OSLWStoreAdapter extends ArrayAdapter<OSLWStoreItem> implements Comparator {
    private Context context;    
    /**
     * Static, so each constructor call replaces the inflater used by every instance.
     */
    private static LayoutInflater inflater=null;
    private int curPage;
    /**
     * -1 until setTotalServerItem is called; freeList sets it back to -1 along with page 1.
     */
    private int totalServerItem;
    private boolean fetching;
    /**
     * elapsedRealtime of the last setFetchTime call, 0 before the first one.
     */
    private long fetchTime;
    private boolean local;
    /**
     * Both are created only for remote adapters, and the image-loading methods assume they exist.
     */
    private Stack<ImageInfo> imageQueue;
    private ImageLoader imageLoader;
    /**
     * Key of the default wallpaper, compared in getLocalView to show the tick; null when the
     * default file yields no line.
     */
    private String defKey;
    
    public static class ViewHolder{
        public TextView name;
        public TextView owner;
        public RatingBar rating;
        public TextView ago;
        public TextView viewed;
        public ImageView preview;
	}
    
    /**
     * One pending preview download: the URL and the item that receives the bitmap.
     */
    class ImageInfo {
    	String url;
    	OSLWStoreItem item;
    }
    
    public OSLWStoreAdapter(Context context, int textViewResourceId, boolean local) {
        super(context, textViewResourceId);
        this.context = context;
        this.local = local;
        defKey = "";
        curPage = 1;
        totalServerItem = -1;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if( !local ) {
           imageQueue = new Stack<ImageInfo>();
           imageLoader = new ImageLoader();
        }
    }

	@Override
	public int compare(Object object1, Object object2) {
		OSLWStoreItem lwp1 = (OSLWStoreItem)object1;
		OSLWStoreItem lwp2 = (OSLWStoreItem)object2;
		// Orders by name ignoring case; initList passes this adapter to sort.
		return (lwp1.getName().compareToIgnoreCase(lwp2.getName()));
	}
    
	/**
	 * Empties the list and resets paging so the next load starts at page 1; item bitmaps are not
	 * recycled here, which freeBmps does.
	 */
	public void freeList() {
		clear();
		curPage = 1;
		totalServerItem = -1;
	}

	/**
	 * Recycles each item's bitmap and drops the reference; notifying after each recycle makes
	 * visible rows rebind, where the isRecycled checks show loadicon instead.
	 */
	public void freeBmps() {
		for (int i=0; i<getCount(); i++)
	    {
			OSLWStoreItem si = getItem(i);
	        Bitmap bitmap = si.getBmp(context);
	        if (bitmap != null && !bitmap.isRecycled())
				{
		           bitmap.recycle();
		           notifyDataSetChanged();
				}
	        si.setBmp(null);
		} 
	}

	/**
	 * Same as freeBmps for one position, without notifying the list; idx must be a valid position.
	 */
	public void freeBmps(int idx) {
			OSLWStoreItem si = getItem(idx);
	        Bitmap bmp = si.getBmp(context);
	        if( bmp != null && !bmp.isRecycled() )
	           bmp.recycle();
	        si.setBmp(null);
	}
	
	/**
	 * Rebuilds the local list: each property key is a wallpaper key whose value is its display
	 * name, and the preview comes from OSLW_PATH_LWP/key.p. Any exception or error ends the build
	 * early, and the count of items added so far is returned.
	 */
	public int initList() {
		try {
			freeList();
			OSLWStoreItem lwp;
			defKey = OSLWUtil.readLineFromFile(OSLW_FILE_DEFAULT_LWP);
			Properties lwps = OSLWUtil.getProperty(OSLW_FILE_LWP_LIST);
			for( Enumeration<Object> e = lwps.keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				String val = lwps.getProperty(key);
				try {
				// Running out of memory while decoding skips only this entry; an unreadable file
				// gives a null bitmap, which the row later shows as loadicon.
				BitmapDrawable bmp = new BitmapDrawable(context.getResources(), OSLW_PATH_LWP + "/" + key + ".p");
				lwp = new OSLWStoreItem(key, val, "", "", 0, 0, 0, 0, bmp.getBitmap());
                add(lwp);
				} catch( OutOfMemoryError ome ) {}
			}
			// Properties enumerate in hash order, so sorting by name gives the display order.
			sort(this);
		} catch( Exception e ) {
		} catch( Throwable t ) {
		}
		return getCount();
	}
	
	/**
	 * Local rows use rowsimple without a view holder, looking views up on each bind.
	 */
	private View getLocalView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        
        if(convertView == null) 
            vi = inflater.inflate(R.layout.rowsimple, null);
        OSLWStoreItem o = getItem(position);
        if( o != null ) {
          TextView textView = (TextView) vi.findViewById(R.id.lwpname); 
          textView.setText(o.getName());
          try {
          ImageView imageview = (ImageView) vi.findViewById(R.id.lwppreview);
          Bitmap bmp = o.getBmp(context);
          // Bitmaps recycled by freeBmps fall back to loadicon rather than being drawn.
          if( bmp != null && !bmp.isRecycled() )
             imageview.setImageBitmap(bmp);
           else
        	 imageview.setImageResource(R.drawable.loadicon);
          ImageView tick = (ImageView) vi.findViewById(R.id.lwpdefault); 
          // The tick marks the current default wallpaper; a null defKey hides it on every row.
          tick.setVisibility(o.getKey().equals(defKey) ? ImageView.VISIBLE : ImageView.GONE);
          } catch( OutOfMemoryError ome ) {
          } catch( Exception e ) {}
        }
      return vi;
     
    }

	private View getRemoteView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder viewHolder;
        // New rows get a ViewHolder stored as the tag; recycled rows reuse it and skip
        // findViewById.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.row, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView)vi.findViewById(R.id.lwpname); 
            viewHolder.owner = (TextView)vi.findViewById(R.id.lwpowner);
            viewHolder.rating = (RatingBar)vi.findViewById(R.id.lwprating);
            viewHolder.ago = (TextView)vi.findViewById(R.id.lwpago);
            viewHolder.viewed = (TextView)vi.findViewById(R.id.lwpviewed);
            viewHolder.preview = (ImageView)vi.findViewById(R.id.lwppreview);
            vi.setTag(viewHolder);
        }
        else
        {
        	viewHolder = (ViewHolder)vi.getTag();
        }
        
        OSLWStoreItem o = getItem(position);
        if( o != null ) {
          viewHolder.name.setText(o.getName()); 
          viewHolder.owner.setText(o.getOwner());
          // Average of total rating over rate count, computed in OSLWStoreItem.getRating.
          viewHolder.rating.setRating(o.getRating());
          viewHolder.ago.setText(formatAgo(context, o.getAgo()));
          // Groups thousands, e.g. 1234567 downloads shows as "1,234,567" followed by the used
          // string.
          NumberFormat nm = new DecimalFormat("#,###,###");
          viewHolder.viewed.setText(nm.format(o.getDownload()) + " " + context.getString(R.string.used));
          try {
              try {
                  Bitmap bmp = o.getBmp(context);
                  if (bmp != null && !bmp.isRecycled()) {
                     viewHolder.preview.setImageBitmap(bmp);
                  }
                  else
                  {
                 	// Placeholder until the loader delivers; the request is queued only if none is
                 	// in flight for this item.
                 	viewHolder.preview.setImageResource(R.drawable.loadicon);
                 	ImageInfo img = new ImageInfo();
                 	img.url = o.getBmpURL();
                 	img.item = o;
                 	// The same lock guards the loader's wait and pop, so push, trim and notify
                 	// happen as one step.
                 	synchronized(imageQueue) {
                 		if( !o.isfetchingbmp) {
                           // keep at most 20 pending requests, dropping the oldest
                           imageQueue.push(img);
                           // push adds to the top and the loader pops from the top, so the most
                           // recently shown rows load first; remove(0) drops the oldest request
                           // once the queue passes 20, and its item can be queued again.
                           if( imageQueue.size() > 20 )
                        	   imageQueue.remove(0).item.isfetchingbmp = false;
                           // Wakes a loader blocked in wait on the empty queue.
                           imageQueue.notifyAll();
                           // Marking the item stops later rebinds of the row from queueing it
                           // again until the loader finishes it or the request is dropped.
                           o.isfetchingbmp = true;
                           // A Thread cannot be restarted, so a loader that has terminated or is
                           // told to quit is replaced with a new one.
                           if( imageLoader.getState() == State.NEW )
                              imageLoader.start();
                           else
                        	  if( imageLoader.getState() == State.TERMINATED || imageLoader.quit ) {
                        	   imageLoader = new ImageLoader();
                        	   imageLoader.start();
                        	  }
                 		}
                   	}
                  }
              } catch( OutOfMemoryError om ) {
              }
          } catch (Exception ex) {
          }
        }
      return vi;
	}
	
    /**
     * Background thread that serves the stack one request at a time until quit is set. quit is
     * read only between requests, so a loader waiting on an empty queue notices it only after the
     * next notifyAll.
     */
    class ImageLoader extends Thread {
    	public boolean quit = false;
    	
    	public void run() {
    	   while( !quit ) {
    	   	 try {
  			  synchronized(imageQueue) {
    		     // Waits only while the queue is empty; the push in getRemoteView notifies.
    		     if( imageQueue.size() == 0 )
	 		        imageQueue.wait();
  			  }
              // Re-checked after waking, since clearImageLoader may have emptied the queue; a pop
              // on an empty stack throws and is swallowed by the outer catch.
              if (imageQueue.size() > 0) {
	  		   ImageInfo img;
	  		   synchronized(imageQueue) {
                   img = imageQueue.pop();
	  		   }
            
    		   // The request holds its item, so a list refilled meanwhile gets no stale bitmap.
    		   final OSLWStoreItem item = img.item;
               // The download runs outside the lock so rows can keep queueing meanwhile.
               Bitmap bmp = loadImage(img.url);
               // Cleared even when the download fails, so a row shown again can queue another try.
               item.isfetchingbmp = false;
               if( bmp != null ) {
            	   item.setBmp(bmp);
            	   // notifyDataSetChanged has to run on the UI thread, reached through the store
            	   // activity instance.
            	   OSLWPubStore.getInstance().runOnUiThread(new Runnable() {
					   public void run() {
						 notifyDataSetChanged();
					   };
            	   });
               }
    		
    	      }
    	   } catch( Exception e ) {};
    	}
    	OSLWUtil.logd("Stop image loader");
    }
    
    /**
     * Opens the URL through OSLWUtil.httpGetCache and decodes it as purgeable; any exception or
     * out-of-memory returns null.
     */
    private Bitmap loadImage(String bmpurl) {
        InputStream is = null;
        try {
           is = OSLWUtil.httpGetCache(bmpurl);
           BitmapFactory.Options options=new BitmapFactory.Options();
           options.inPurgeable = true;
           return BitmapFactory.decodeStream(is, null, options);
        } catch( OutOfMemoryError ome ) {
        } catch (Exception e) {
        } finally {
         // Close errors, including a null stream after a failed request, are ignored.
         try {is.close();} catch( Exception ex ){};
        }
        return null;
    }
    }  
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	  // The mode set in the constructor picks the row layout and binding.
	  return local ? getLocalView(position, convertView, parent) : getRemoteView(position, convertView, parent);
	}
    
	public int getCurrentPage() {
		return curPage;
	}
	
	/**
	 * Advances the page counter; freeList resets it to 1.
	 */
	public void incPage() {
		curPage++;
	}
	
	public int getTotalServerItem() {
		return totalServerItem;
	}
	
	public void setTotalServerItem(int totalServerItem) {
		this.totalServerItem = totalServerItem;
	}
	
	public void setFetchTime() {
      // elapsedRealtime counts from boot, so wall-clock changes do not affect expiry.
      fetchTime = SystemClock.elapsedRealtime();
	}
	
	public long getLastFetchTime() {
	  return fetchTime;	
	}
	
	/**
	 * Before any setFetchTime call fetchTime is 0, so this returns true once uptime exceeds
	 * REFRESH_PERIOD.
	 */
	public boolean listExpire() {
	   // The list counts as stale once more than REFRESH_PERIOD ms have passed since setFetchTime.
	   return SystemClock.elapsedRealtime() - fetchTime > OSLWPubStore.REFRESH_PERIOD;	
	}
	
	public void setFetching(boolean fetching) {
	   this.fetching = fetching;	
	}
	
	public boolean isFetching() {
	   return fetching;	
	}
	
	public void clearAndStopImageLoader() {
		clearImageLoader();
		stopImageLoader();
	}
	
	/**
	 * Drops every pending request and clears each item's flag so those items can be queued again;
	 * a download already in progress still completes.
	 */
	public void clearImageLoader() {
		synchronized(imageQueue) {
			for( ImageInfo img : imageQueue )
				img.item.isfetchingbmp = false;
			imageQueue.clear();
		}
	}
    
	public void stopImageLoader() {
       // Only sets a flag; the next getRemoteView that needs a bitmap sees quit and starts a fresh
       // loader.
       imageLoader.quit = true;
	}
	
}
