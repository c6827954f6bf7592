/*
 * Builds one account row. It inflates its layout into itself, fills the email and name labels from
 * the Account given to the last constructor, and greys the icon when that account's email differs
 * from Home.getEmail(). Clicks on the delete and switch buttons become clicks on the row itself.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.model.Account;
import com.mimeren.lightwaverf.model.Home;

//row view for an account
public class AccountView extends RelativeLayout
{
	private ImageButton delete_btn;
	private Account account;

	public AccountView(Context context)
	{
		super(context);
		inflate(context);
	}

	public AccountView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate(context);
	}

	public AccountView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		inflate(context);
	}

	/**
	 * The account must be assigned before inflate runs, because inflate reads it to fill the
	 * labels; the other constructors leave it null, which gives empty labels.
	 */
	public AccountView(Context context, Account _account)
	{
		super(context);
		account = _account;
		inflate(context);
	}

	private void inflate(Context context)
	{
		inflate(context, R.layout.account_view, this);
		delete_btn = (ImageButton) findViewById(R.id.delete_btn);
		// Forwarding to performClick fires this row's own OnClickListener, so its owner receives
		// delete and switch presses as the same row click.
		delete_btn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				performClick();
			}
		});
		Button btn = (Button) findViewById(R.id.switch_btn);
		btn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				performClick();
			}
		});
		TextView email = (TextView) findViewById(R.id.email_txt);
		email.setText(account == null ? null : account.getEmail());
		TextView name = (TextView) findViewById(R.id.name_txt);
		String accountName = account == null ? null : account.getName();
		// TextUtils.isEmpty covers both null and "", so a missing account or a blank name shows
		// the placeholder in grey.
		if (TextUtils.isEmpty(accountName))
		{
			accountName = "No name set";
			name.setTextColor(getResources().getColor(R.color.LightGrey));
		}
		name.setText(accountName);

		//show a grey icon if this is not the currently selected account
		if (account != null)
		{	
			if (!account.getEmail().equals(Home.getEmail()))
			{
				((ImageView) findViewById(R.id.imageView1)).setImageResource(R.drawable.icon_account_grey);
			}
		}

		// Rows start out of edit mode, with the delete button GONE until setEdit(true) is called.
		setEdit(false);
	}

	public void setEdit(boolean edit)
	{
		delete_btn.setVisibility(edit ? VISIBLE : GONE);
	}

	public Account getAccount()
	{
		return account;
	}
}
