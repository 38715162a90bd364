/*
 * Shows server broadcast messages as alerts with up to two buttons, and keeps the id of the last
 * message in a file so a once-style message is not shown again. Each button spec is a
 * "label;action" string. getButtonName and getButtonAction split it. startButtonAction runs the
 * action, whose first character picks an intent action ('i') or a URI to view ('w').
 */
package com.lannoren.christmas_magic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OSLWBroadcast{

	public static final int ACTION_STOP		= 0;
	public static final int ACTION_CONTINUE	= 1;
	
	public static final int STYLE_ONCE = 0;
	public static final int STYLE_REPEAT = 1;
	
	private int lastid;
	
	public void show(int action,String msg, String ok, String cancel,int id,int style){
		
		try{
			// If the file is missing or cannot be parsed, lastid keeps its in-memory value, which
			// is 0 on a new instance.
			lastid=Integer.parseInt(OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_BID));
		}catch (Exception e) {}

		// A once-style message is shown only when its id differs from the stored one. The id is
		// saved either way.
		if (style==STYLE_REPEAT||id!=lastid){

			String action_ok=getButtonAction(ok);
			String action_cancel=getButtonAction(cancel);
			
			String label_ok=getButtonName(ok);
			String label_cancel=getButtonName(cancel);
			
			OSLWTabs.getInstance().showAlert(msg, label_ok, action_ok, label_cancel, action_cancel);
			
		}

		lastid=id;
		OSLWUtil.writeLineToFile(OSLWEngine.OSLW_FILE_BID, String.valueOf(lastid));
		
	}
	
	public static void startButtonAction(Context context,String action){

		// Any first character other than 'i' or 'w' does nothing, and a failed startActivity is
		// ignored.
		char actionType=action.charAt(0);
		String actionData=action.substring(1);
		
		switch(actionType){
		case 'i':// intent
			try{
				context.startActivity(new Intent(actionData));
			}catch (Exception e) {
				return ;
			}
			break;
		case 'w':// web
			try{
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(actionData)));
			}catch (Exception e) {
				return ;
			}				
			break;
		}
	}
	
	public String getButtonName(String but){
		if (but==null||but.length()==0)return null;
        String s = but;
        int idx =s.indexOf(";");
        // Returns the text before the first ';', so "More;iX" gives "More". A spec that starts
        // with ';' or has no ';' is returned whole.
        if (idx>0) s=s.substring(0, idx);
        return s;
	}
	
	public String getButtonAction(String but){
		if (but==null||but.length()==0)return null;
		String[] tok = but.split(";");
		// Only the second ';'-separated part is used, so "More;iX" gives "iX". Any later parts are
		// ignored.
		if (tok.length<2)return null;
		return tok[1];
	}

}
