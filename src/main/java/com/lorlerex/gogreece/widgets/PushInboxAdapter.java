/*
 * Shows push inbox messages as rows with a title, a creation time and an icon. Unread messages
 * appear in bold. Data arrives through updateData, and setDeleteMode switches the icon on every
 * row between an arrow and a delete image. One click listener is attached both to each row and to
 * its icon, each tagged with its message.
 */
package com.lorlerex.gogreece.widgets;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlerex.gogreece.R;
import com.lorlerex.push.model.Inbox;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The Class PushInboxAdapter.
 */
public class PushInboxAdapter extends BaseAdapter{

	/** The inflater. */
	private LayoutInflater inflater;
	
	
    private  ArrayList<Inbox> data;
	
	/** The delete mode. */
	private boolean deleteMode;
	
	/**
	 * Read once from the configuration at construction and used to format every row's time, so
	 * later locale changes do not reach an existing adapter.
	 */
	private Locale locale;
	
	private View.OnClickListener onClickListener;
	
	public PushInboxAdapter (View.OnClickListener onClickListener, LayoutInflater layoutInflater, Resources r){
		this.deleteMode = false;
		this.onClickListener = onClickListener;
		this.inflater = layoutInflater;
		Configuration c = r.getConfiguration();
		this.locale = c.locale;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data != null ? data.get(position) : null; 
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void updateData(ArrayList<Inbox> inboxList){
		this.data = inboxList;
		notifyDataSetChanged();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.push_inbox_row, parent, false);
		}
		//<-- set background
		convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.row_bar_bg1 : R.drawable.row_bar_bg2);
		// data stays null until updateData is first called. getCount then reports 0, and this
		// check guards any other call.
		Inbox inbox = null;
		if(data != null)
			inbox = data.get(position);
		if(inbox!=null){
		
			//MESSAGE
			TextView msgView;
			String message = inbox.getTitle();
			msgView= (TextView) convertView.findViewById(R.id.push_inbox_message);
			if(message!=null)
				msgView.setText(message);
			else
				msgView.setText("");
			//set read / unread
			int status = inbox.getStatus();
			// Any status other than read, including unknown values, is shown in bold.
			if (status!= Inbox.STATUS_READEN)
				msgView.setTypeface(Typeface.DEFAULT_BOLD);
			else
				msgView.setTypeface(Typeface.DEFAULT);
				
			//TIME
			TextView timeView;
			String formattedDate = inbox.getFormattedCreateTime(locale, "E dd/MM HH:mm ");
		    timeView= (TextView) convertView.findViewById(R.id.push_inbox_time);
		    if (formattedDate != null)
				timeView.setText(formattedDate);
			else
				timeView.setText("");
						
			//DELETE
			ImageView delete = (ImageView) convertView.findViewById(R.id.push_inbox_delete);
			// The icon changes only when rows are rebound, which is why setDeleteMode notifies the
			// list.
			int deleteImageId = deleteMode ? R.drawable.push_inbox_delete: R.drawable.arrow ;
			delete.setImageResource(deleteImageId);
			// The icon and the row share one listener, and each carries the message as its tag, so
			// the listener can find the message from either view.
			delete.setOnClickListener(onClickListener);
			delete.setTag(inbox);
			
			//row click
		    convertView.setTag(inbox);
		    convertView.setOnClickListener(onClickListener);
			
		} else {
			convertView = inflater.inflate(R.layout.push_inbox_row, parent, false);
		}
		return convertView;
	}
	
	/**
	 * Notifying rebinds the visible rows so their icons switch at once.
	 */
	public void setDeleteMode(boolean deleteMode){
		this.deleteMode = deleteMode;
		notifyDataSetChanged();
	}


}
