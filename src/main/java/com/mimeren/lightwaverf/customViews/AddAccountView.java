/*
 * Form for adding an account. On a click it passes the entered email and password to the
 * registered AddAccountListener, unless Home reports that email as already loaded. reset hides the
 * form and empties both fields for the next use.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.Home;

public class AddAccountView extends RelativeLayout
{

	private EditText mNameField, mPasswordField;
	private AddAccountListener mListener;

	public AddAccountView(Context context)
	{
		super(context);
		init();
	}

	public AddAccountView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AddAccountView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		LayoutInflater.from(getContext())
				.inflate(R.layout.add_account_view, this, true);
		mNameField = (EditText)findViewById(R.id.name_txt);
		mPasswordField = (EditText)findViewById(R.id.pwd_txt);
		Button new_btn = (Button) findViewById(R.id.new_btn);
		new_btn.setOnClickListener(new OnClickListener()
		{			
			public void onClick(View v)
			{
				String email = ViewHelper.getTextWrapper(mNameField);
				String pwd = ViewHelper.getTextWrapper(mPasswordField);

				// A duplicate email stops here with a user message, so the listener only sees
				// emails that are not yet loaded.
				if (Home.checkIfAccountLoaded(email))
				{
					Home.userMessage(R.string.account_loaded);
				}
				else
				{
					// If no listener has been set, a click with a new email does nothing.
					if (mListener != null)
					{
						mListener.onAddClicked(email, pwd);
					}
				}
			}
		});
	}

	public void setAddClickListener(AddAccountListener listener)
	{
		this.mListener = listener;
	}

	public void reset()
	{
		this.setVisibility(View.GONE);
		mNameField.getText().clear();
		mPasswordField.getText().clear();
	}

	/**
	 * Implemented by the owner to act on a new account; it receives both values as read through
	 * ViewHelper.getTextWrapper.
	 */
	public interface AddAccountListener
	{
		public void onAddClicked(String email, String password);
	}
}
