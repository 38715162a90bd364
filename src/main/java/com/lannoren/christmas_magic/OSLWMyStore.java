/*
 * Lists the wallpapers saved on the device and lets the user open one, set one as default or
 * rename an entry. onCreate closes the running wallpaper service, wires a long press to
 * setAsDefault2 and creates the adapter. onResume reloads the list each time the screen returns.
 * It warns when storage is missing and, when nothing is saved, offers an alert whose OK switches
 * to tab 1. currentKey and currentName record the last tapped entry, and rename acts on that key.
 */
package com.lannoren.christmas_magic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.admob.android.ads.AdView;

import java.io.File;

public class OSLWMyStore extends ListActivity {
	
	/**
	 * Created in onCreate with the rowsimple layout. A result of 0 from its initList is treated as
	 * an empty list.
	 */
	OSLWStoreAdapter myAdapter=null;
	public static final int MAX_MYSTORE_ENTRY=10;
	public static final int MAX_MYSTORE_ENTRY_LOGIN=20;
	public static final int MENU_SET_DEFAULT=1;
	public static final int MENU_PREVIEW=2;
	public static final int MENU_RENAME=3;
	public static final int MENU_DELETE=4;
	public static final int MENU_RATE=5;
	public static final int MENU_INFO=6;
	/**
	 * Set by the last list tap, and rename writes the new name under this key.
	 */
	private String currentKey="";
	private String currentName="";
	
	
	public static final int DLG_RENAME=2;
	/**
	 * Inflated once and reused as the rename dialog's view, so its text box is cleared after
	 * either button is pressed.
	 */
	private View textEntryView;
	private AdView adView;
	
	private String defKey;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// close the running wallpaper service while the store is shown
		OSLWService svc = OSLWService.getInstance();
		// Skipped when getInstance returns null.
		if (svc!=null)svc.forceClose();
		
        setContentView(R.layout.mystore);

		adView=(AdView)findViewById(R.id.ad);
        
		ListView lv=getListView();
		// A long press sets that entry as default at once. Returning true consumes the event, so
		// no item click follows.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {			
			public boolean onItemLongClick(AdapterView<?> aview, View view,
					int position, long id) {
				OSLWUtil.setAsDefault2(OSLWMyStore.this, myAdapter.getItem(position).getKey());
				return true;
			}
		});	
		myAdapter=new OSLWStoreAdapter(this,R.layout.rowsimple,true);	
		this.setListAdapter(myAdapter);
		textEntryView=LayoutInflater.from(this).inflate(R.layout.savedlg, null);
	}
	
	@Override
	public void onStop() {

		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, not only on the first start.
		if (!OSLWUtil.hasStorage(true)){
			OSLWUtil.warnNoSD(this);
		}else{
    		if (myAdapter.initList()==0){
    			showAlert(getString(R.string.nolwp),1);
    		}
		}		
	}	
	
	@Override 
	protected void onPostResume(){
		super.onPostResume();
		// The title is the app label and the engine version, then " - " and the manage hint.
		OSLWTabs.getInstance().setTitle(getString(R.string.app_label)+" "+OSLWEngine.OSLW_VERSION+" - "+getString(R.string.tapmanage));
		// A new ad is requested on every resume.
		adView.requestFreshAd();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    // The tapped entry is remembered, then the detail activity opens with its key as the "lwp"
	    // extra.
	    currentKey=myAdapter.getItem(position).getKey();
	    currentName=myAdapter.getItem(position).getName();
		Intent i=new Intent(OSLWMyStore.this,OSLWDetail.class);
		i.putExtra("lwp",currentKey);		
	    startActivity(i);
	  
	}

	private boolean rename(){
    	EditText et=(EditText)textEntryView.findViewById(R.id.saveastext);
    	String newName = et.getText().toString();
    	// An empty entry is saved as "no name".
    	if (newName==null||newName.length()==0)newName="no name"; 
    	boolean r;
    	// The list is reloaded only when the property write succeeds, and the boolean result
    	// reports that.
    	if (OSLWUtil.setProperty(OSLWEngine.OSLW_FILE_LWP_LIST, currentKey, newName) ){   		
    		myAdapter.initList();
    		r=true;
    	}else{
    		r=false;
    	}  	
    	return r;
	}
	
		
	  @Override
	  public Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    case DLG_RENAME:
	    	dialog = new AlertDialog.Builder(OSLWMyStore.this)
	        .setIcon(R.drawable.option)
	        .setTitle(R.string.saveastitle)
	        .setView(textEntryView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {    
	               // rename runs before the field is cleared, because it reads the new name from
	               // that field.
	               rename();	            
	            	((EditText)textEntryView.findViewById(R.id.saveastext)).setText("");
	            }
	        })
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	((EditText)textEntryView.findViewById(R.id.saveastext)).setText("");
	            }
	        })
	        .create();
	    default:
	      break;
	    }

	    return dialog;
	  }
	  
	  private void checkGlobalLWP(){

			WallpaperManager wm=WallpaperManager.getInstance(this);
			WallpaperInfo wi = wm.getWallpaperInfo();
			if (wi==null||!wi.getServiceName().equals(OSLWEngine.OSLW_CLASS_SERVICE)){
				AlertDialog.Builder builder = new AlertDialog.Builder(OSLWMyStore.this);
				builder.setMessage(getString(R.string.osnotdefault)).setCancelable(
						false).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
			    	            Intent i=new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			    	            startActivity(i);
							}
						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.setTitle(getString(R.string.setting));
				alert.setIcon(R.drawable.warning);
				alert.show();
			}
	  }
		private void showAlert(String s,int idx){
			
			// onResume uses this to report that no wallpapers are saved.
			AlertDialog alertDialog = new AlertDialog.Builder(OSLWMyStore.this).create();
			alertDialog.setMessage(s);
			alertDialog.setTitle(getString(R.string.setting));
			alertDialog.setIcon(R.drawable.warning);
			
			// Only idx 1 gives OK an action, which switches the tab host to tab 1. Any other value
			// just closes the alert.
			if (idx==1){
				alertDialog.setButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
	          	  public void onClick(DialogInterface dialog, int which) {
	          		OSLWTabs.getInstance().setCurrentTab(1);
	          	}});	
			}else{
				alertDialog.setButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
            	  public void onClick(DialogInterface dialog, int which) {
            	}});
			}
			alertDialog.show();			
		}	 
		
		
		private void promptDelete(){
			AlertDialog alertDialog = new AlertDialog.Builder(OSLWMyStore.this)
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		        	File f=null;
		        	//Clear wallpaper and its preview
		    		f=new File(OSLWEngine.OSLW_PATH_LWP+"/"+currentKey);
		    		f.delete();
		    		f=new File(OSLWEngine.OSLW_PATH_LWP+"/"+currentKey+".p");
		    		f.delete();		
	       
		    		//Clear mod file
		    		f=new File(OSLWEngine.OSLW_PATH_MOD+"/"+currentKey);
		    		f.delete();
		    		
		    		//Clear entry in the wallpaper list
		    		OSLWUtil.removeProperty(OSLWEngine.OSLW_FILE_LWP_LIST, currentKey);
					if (myAdapter.initList()==0){
			    			showAlert(getString(R.string.nolwp),1);
					}
				}
			}).setNegativeButton(android.R.string.cancel,
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {}
		            }).create();
		alertDialog.setMessage(getString(R.string.delete)+" "+currentName+" ?");
		alertDialog.setTitle(getString(R.string.delete));
		alertDialog.setIcon(R.drawable.option);
		alertDialog.show();
		}
		
}
