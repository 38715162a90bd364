/*
 * Renders each comment item as a list row showing its user name, date, comment text and star
 * rating.
 */
package com.lannoren.christmas_magic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

public class OSLWCommentAdapter extends ArrayAdapter<OSLWCommentItem> {

    private Context context;
 
    public OSLWCommentAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }
    
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Rows are recycled, so a fresh rowcomment layout is inflated only when convertView is
        // null.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.rowcomment, null);
         }

        // getItem reads the ArrayAdapter's backing list by position.
        OSLWCommentItem o = getItem(position);
        if (o != null) {
     
      	TextView username = (TextView) v.findViewById(R.id.cusername);
    	TextView date = (TextView) v.findViewById(R.id.cdate);
    	TextView comment = (TextView) v.findViewById(R.id.ccomment);
    	RatingBar rate = (RatingBar) v.findViewById(R.id.crate);
            
    	username.setText(o.getUsername());
    	date.setText(o.getDate());
    	comment.setText(o.getComment());
    	rate.setRating(o.getRate());
            
        }
        return v;
    }

}
