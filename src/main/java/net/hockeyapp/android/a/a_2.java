package net.hockeyapp.android.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.hockeyapp.android.c.c;
import net.hockeyapp.android.views.b_2;

/**
 * Adapter over the caller's own list. a() and a(c) change that same list.
 */
public class a_2 extends BaseAdapter{

	private Context context;
	private ArrayList<c> messages;
	private TextView nameView;
	private TextView dateView;
	private TextView textView;
	private SimpleDateFormat inputFormat;
	private SimpleDateFormat outputFormat;
	private Date date;
	
	/**
	 * Creates a new a_2
	 * @param context Context for View Creation
	 * @param feedbackMessages ArrayList<c> holding feedback messages 
	 */
	public a_2(Context context,ArrayList<c> feedbackMessages) {
		this.context = context;
		this.messages = feedbackMessages;
		// 'Z' is quoted, so it is matched as a literal letter; the time is read in UTC, which it
		// names, and shown in the default zone.
		this.inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //NON-NLS
		this.inputFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		this.outputFormat = new SimpleDateFormat("d MMM h:mm a"); //NON-NLS
	}
	
	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		c message = this.messages.get(position);
		b_2 feedbackView;
		// Recycled views are cast to b_2, so this assumes the list only hands back views this
		// adapter created.
		if (convertView == null) {
		    feedbackView = new b_2(this.context);
		}
		else {
		    feedbackView = (b_2)convertView;
		}
		if(message != null ) {
			
			// nameView, dateView and textView only hold the current row's views and are overwritten
			// on every call.
			this.nameView = (TextView) feedbackView.findViewById(12289);
			this.dateView = (TextView) feedbackView.findViewById(12290);
			this.textView = (TextView) feedbackView.findViewById(12291);
	
			try {
				this.date = this.inputFormat.parse(message.b());
				this.dateView.setText(this.outputFormat.format(this.date));
			} catch (ParseException e) {
				// On a parse error the date view keeps its old text, which for a recycled view is
				// the previous row's date.
				e.printStackTrace();
			}
	
			this.nameView.setText(message.c());
			this.textView.setText(message.a());
		}
		// Even rows get style 0 and odd rows 1, giving alternating backgrounds. This applies to
		// null entries too.
		feedbackView.setFeedbackMessageViewBgAndTextColor(position % 2 == 0
				? 0
				: 1);
		
		return feedbackView;
	}
	
	@Override
	public Object getItem(int position) {
		return this.messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Clears the list of feedback messages
	 */
	public void a() {
		if (this.messages!=null) {
		    this.messages.clear();
		}
	}
	
	/**
	 * Adds a message to the feedback list
	 * @param message the message to add
	 */
	public void a(c message) {
		// Null messages are ignored.
		if(message != null && this.messages!=null) {
			this.messages.add(message);
		}
	}

}
