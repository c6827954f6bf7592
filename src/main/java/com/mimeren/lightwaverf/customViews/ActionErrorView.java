/*
 * Shows one failed action as a row: it inflates the error layout, adds it as its only child and
 * writes the command, date and reason into three text views.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;

public class ActionErrorView extends LinearLayout
{

	public ActionErrorView(Context context, String command, String date, String reason)
	{
		super(context);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no parent given, the root's XML layout params are not applied, and addView gives it
		// default ones.
		View v = li.inflate(R.layout.action_error_view, null);

		addView(v);

		TextView command_txt = (TextView) v.findViewById(R.id.msg1_txt);
		TextView date_txt = (TextView) v.findViewById(R.id.msg2_txt);
		TextView reason_txt = (TextView) v.findViewById(R.id.msg4_txt);

		command_txt.setText(command);
		date_txt.setText(date);
		reason_txt.setText(reason);
	}
}
