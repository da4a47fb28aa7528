/*
 * Binds each call log row from the CallItem stored under "callitem" in the row's map: name or
 * number, call count, time, date, image tag and a call-type icon. The name and number views also
 * receive the row id and the raw number as tags for the long-press handler.
 */
package com.draredex.mimgulf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogAdapter extends SimpleAdapter{
	
	private Context context;
	/**
	 * This is the same list handed to the superclass, so getView reads the entry at the position
	 * the adapter asks for.
	 */
	private ArrayList items;
	
	public CallLogAdapter(Context context, List items, int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
		this.context=context; this.items=(ArrayList)items;
	}

	@Override
	public View getView(int pos,View inView,ViewGroup parent){
		
	
    View v = inView;
    if (v == null) {
        LayoutInflater vi =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled inView is reused when given; otherwise logrow is inflated without a parent.
        v = vi.inflate(R.layout.logrow, null); 
    }	
		// When the map has no "callitem" entry, the view is returned unchanged, so a recycled row
		// keeps its previous content.
		CallItem callItem = (CallItem) ((HashMap) items.get(pos)).get("callitem");
		if (callItem!=null){
		TextView txtName = ((TextView) v.findViewById(R.id.txtName));
		TextView txtNum = ((TextView) v.findViewById(R.id.txtNum));
		TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
		TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
		ImageView displayImg = ((ImageView) v.findViewById(R.id.imgCall));
		ImageView displayImgCallType = ((ImageView) v.findViewById(R.id.imgCallType));		
			
		// Now we add the text to the TextViews
		if (txtNum!=null) {txtNum.setText(callItem.number);txtNum.setTag(callItem.number);}
		if (txtName!=null) {
		String displayName=callItem.name;
		// without a name, the number is shown in the name field instead
		if (displayName.length()==0 || displayName==null){txtNum.setText(" ");txtNum.setVisibility(View.GONE);displayName=callItem.number;}else{txtNum.setVisibility(View.VISIBLE);}
		txtName.setText(displayName);
		HashMap extras=callItem.extras;
		// The count is appended in parentheses only when it is not "1", so "Home" with an mcount
		// of "3" shows as "Home  (3)".
		if (extras.containsKey("mcount")){
			String mcount=(String) extras.get("mcount");
			if(mcount!=null && !mcount.equalsIgnoreCase("1")){
				String nameText=txtName.getText().toString();
				nameText=nameText + "  (" + mcount + ")";
				txtName.setText(nameText);
			}
		}
		// The long-press handler reads this tag as the row id to delete.
		txtName.setTag(callItem.rowId);
		}
		if (txtTime!=null)txtTime.setText(callItem.time);
		if (txtDate!=null)txtDate.setText(callItem.date);
		
		if (displayImg!=null) displayImg.setTag(callItem.imageTag);
		
		// "0" means outgoing, "1" incoming and "2" missed; any other value leaves whatever icon
		// the view already had.
		if (callItem.callType.equalsIgnoreCase("0")) {
			displayImgCallType.setImageResource(android.R.drawable.sym_call_outgoing);
		}else if (callItem.callType.equalsIgnoreCase("1")) {
			displayImgCallType.setImageResource(android.R.drawable.sym_call_incoming);
		}
		if (callItem.callType.equalsIgnoreCase("2")) {
			displayImgCallType.setImageResource(android.R.drawable.sym_call_missed);
		}
		}
		return v;
	}
	
}
