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

	private Context a;
	private ArrayList<c> b;
	private TextView f;
	private TextView g;
	private TextView h;
	private SimpleDateFormat c;
	private SimpleDateFormat d;
	private Date e;
	
	/**
	 * Creates a new a_2
	 * @param context Context for View Creation
	 * @param feedbackMessages ArrayList<c> holding feedback messages 
	 */
	public a_2(Context context,ArrayList<c> feedbackMessages) {
		this.a = context;
		this.b = feedbackMessages;
		// 'Z' is quoted, so it is matched as a literal letter; the time is read in UTC, which it
		// names, and shown in the default zone.
		this.c = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //NON-NLS
		this.c.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		this.d = new SimpleDateFormat("d MMM h:mm a"); //NON-NLS
	}
	
	@Override
	public int getCount() {
		return this.b.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		c message = this.b.get(position);
		b_2 feedbackView;
		// Recycled views are cast to b_2, so this assumes the list only hands back views this
		// adapter created.
		if (convertView == null) {
		    feedbackView = new b_2(this.a);
		}
		else {
		    feedbackView = (b_2)convertView;
		}
		if(message != null ) {
			
			// f, g and h only hold the current row's views and are overwritten on every call.
			this.f = (TextView) feedbackView.findViewById(12289);
			this.g = (TextView) feedbackView.findViewById(12290);
			this.h = (TextView) feedbackView.findViewById(12291);
	
			try {
				this.e = this.c.parse(message.b());
				this.g.setText(this.d.format(this.e));
			} catch (ParseException e) {
				// On a parse error the date view keeps its old text, which for a recycled view is
				// the previous row's date.
				e.printStackTrace();
			}
	
			this.f.setText(message.c());
			this.h.setText(message.a());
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
		return this.b.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Clears the list of feedback messages
	 */
	public void a() {
		if (this.b!=null) {
		    this.b.clear();
		}
	}
	
	/**
	 * Adds a message to the feedback list
	 * @param message the message to add
	 */
	public void a(c message) {
		// Null messages are ignored.
		if(message != null && this.b!=null) {
			this.b.add(message);
		}
	}

}
