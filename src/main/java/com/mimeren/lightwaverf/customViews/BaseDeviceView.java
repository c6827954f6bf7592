/*
 * Device row in a zone screen, which initBase binds to one Device. startEdit puts the row into
 * edit mode: the icon gets a delete confirmation, a move-up button appears and, for devices that
 * are not moods, lock, full-lock and unlock buttons appear. Those buttons set the Device flags,
 * store them through Home.setDeviceLock and send a message through UdpSend. endEdit applies a
 * rename and restores the normal view, while checkPairing and updateLocked adjust the row to the
 * device's paired and lock state.
 */
package com.mimeren.lightwaverf.customViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.ZoneActivity;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.udp.UdpSend;
import com.mimeren.lightwaverf.util.Log;

public class BaseDeviceView extends RelativeLayout implements EditableView
{
	protected Context context;
	protected Device device;
	protected EditText name_txt;
	protected TextView name_lbl;
	protected ImageView icon_btn;
	protected ImageView up_btn;
	protected ImageView unlock_btn;
	protected ImageView lock_btn;
	protected ImageView lockOff_btn;
	protected ImageView fulllock_btn;
	protected boolean editing = false;
	protected ViewGroup.LayoutParams layoutParams;

	protected View myLayout;
	
	public BaseDeviceView(Context _context)
	{
		super(_context);
		context = _context;
	}

	/**
	 * Before this runs, myLayout must hold the row's layout and that layout must be attached to
	 * this view. The name views are found through myLayout, but the buttons are found through this
	 * view.
	 */
	protected void initBase(Device _device)
	{
		device = _device;

		name_lbl = (TextView) myLayout.findViewById(R.id.name_lbl);
		name_txt = (EditText) myLayout.findViewById(R.id.name_txt);
		
		name_lbl.setText(device.getName());
		name_txt.setText(device.getName());
		icon_btn = (ImageButton) findViewById(R.id.icon_btn);
		icon_btn.setImageResource(device.getDrawable());
		up_btn = (ImageButton) findViewById(R.id.up_btn);
		unlock_btn= (ImageButton) findViewById(R.id.unlock_btn);
		lock_btn = (ImageButton) findViewById(R.id.lock_btn);
		fulllock_btn = (ImageButton) findViewById(R.id.fulllock_btn);
		lockOff_btn = (ImageButton) findViewById(R.id.lockOff_btn);
	}

	/**
	 * _first marks the top row; its move-up button is made INVISIBLE, which keeps its space in the
	 * layout, while every other row shows it.
	 */
	public void startEdit(boolean _first)
	{
		if (device != null)
		{
			icon_btn.setImageResource(R.drawable.minus_btn);
			icon_btn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

					// set title
					alertDialogBuilder.setTitle(getResources().getString(R.string.warning));

					// set dialog message
					if (device.isMood())
					{
						alertDialogBuilder.setMessage(getResources().getString(R.string.delete_mood));
					}
					else
					{
						alertDialogBuilder.setMessage(getResources().getString(R.string.message27));
					}

					alertDialogBuilder.setCancelable(false);

					// On OK the device is removed from its zone if it has one, and the row is
					// hidden with GONE in either case.
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							if (device.getZone() != null)
							{
								device.getZone().removeDevice(device);
							}							
							setVisibility(View.GONE);
						}
					});
					alertDialogBuilder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();				
				}
			});

			name_lbl.setVisibility(View.GONE);
			name_txt.setVisibility(View.VISIBLE);
			if (!_first)
			{
				up_btn.setVisibility(View.VISIBLE);
			}
			else
			{
				up_btn.setVisibility(View.INVISIBLE);
			}
			up_btn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (device.getZone() != null)
					{
						// The cast requires this row to be created with a ZoneActivity as its
						// context, or the move-up click throws.
						device.getZone().moveDeviceUp(device, (ZoneActivity) context);
					}
				}
			});
			if (!device.isMood())
			{
				lock_btn.setVisibility(View.VISIBLE);

				if (myLayout != null)
				{
					// Rows that are already locked get the same highlight their lock buttons
					// apply, and full lock takes precedence over plain lock.
					if( device.fullyLocked )
					{
						myLayout.setBackgroundColor(Color.parseColor("#e2bfcb"));
					}
					else if( device.locked )
					{
						myLayout.setBackgroundColor(Color.parseColor("#e5ed90"));
					}
				}

				//Locks the Device
				lock_btn.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (device != null)
						{
							// The three buttons set (locked, fullyLocked) to (true, false) for
							// lock, (true, true) for full lock and (false, false) for unlock.
							device.locked = true;
							device.fullyLocked = false;

							//Setting the Devices Lock status
							Home.setDeviceLock(device);

							//Sending off the Lock info through
							String msg = device.getHwKey();

							// The message is the device's hardware key, then a short code, the
							// device name and a label, joined with pipes. The full-lock and unlock
							// buttons use the same form with their own code and label.
							UdpSend.send(msg + "Fl|" + device.getName() + "|Locked");

							//Highlighting the layout as locked
							if( myLayout != null )
							{
								myLayout.setBackgroundColor(Color.parseColor("#e5ed90"));
							}
						}
					}
				});

				fulllock_btn.setVisibility(View.VISIBLE);
				//Fully locks the Device
				fulllock_btn.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						device.locked = true;
						device.fullyLocked = true;
						//Sending off the Lock info through
						String msg = device.getHwKey();
						//Setting the Devices Lock status
						Home.setDeviceLock(device);

						UdpSend.send(msg + "Fk|" + device.getName() + "|Fully Locked");

						//Highlighting the layout as fully locked
						if( myLayout != null )
						{
							myLayout.setBackgroundColor(Color.parseColor("#e2bfcb"));
						}
					}
				});

				unlock_btn.setVisibility(View.VISIBLE);
				//Unlocks the Device
				unlock_btn.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						device.locked = false;
						device.fullyLocked = false;
						//Setting the Devices Lock status
						Home.setDeviceLock(device);
						//Sending off the Lock info through
						String msg = device.getHwKey();

						UdpSend.send(msg + "Fu|" + device.getName() + "|Unlocked");

						//Resetting the layout background
						if( myLayout != null )
						{
							myLayout.setBackgroundColor(Color.WHITE);
						}
					}
				});
			}

			// The lock-off button is shown only outside edit mode, by updateLocked for fully
			// locked rows.
			lockOff_btn.setVisibility(GONE);
		}
	}

	public void endEdit()
	{
		if (device != null)
		{
			//rename device
			if (!name_txt.getText().toString().equals(device.getName()))
			{
				// A failed Home.renameDevice is only logged; the Device is still renamed in memory
				// below, so the row shows the new name either way.
				if (!Home.renameDevice(device, name_txt.getText().toString()))
				{
					Log.d("Problem renaming Device");
				}
				device.rename(name_txt.getText().toString());
			}
			// Listeners are cleared as well as the views hidden, so nothing from edit mode stays
			// clickable after editing ends.
			icon_btn.setOnClickListener(null);
			icon_btn.setImageResource(device.getDrawable());
			name_lbl.setVisibility(View.VISIBLE);
			name_txt.setVisibility(View.GONE);
			name_lbl.setText(device.getName());
			up_btn.setVisibility(View.GONE);
			up_btn.setOnClickListener(null);
			unlock_btn.setVisibility(View.GONE);
			unlock_btn.setOnClickListener(null);
			lock_btn.setVisibility(View.GONE);
			lock_btn.setOnClickListener(null);
			fulllock_btn.setVisibility(View.GONE);
			fulllock_btn.setOnClickListener(null);

			//Reset the Background of the layout
			if (myLayout != null)
			{
				myLayout.setBackgroundColor(Color.WHITE);
			}

			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(name_txt.getWindowToken(), 0);
		}
	}

	/**
	 * Requires initBase to have run, since it updates icon_btn; it then rechecks pairing for the
	 * new device.
	 */
	public void setDevice(Device _device)
	{
		device = _device;
		icon_btn.setImageResource(device.getDrawable());
		checkPairing();
	}

	public void startPairing()
	{
		lockOff_btn.setVisibility(GONE);
	}

	public void endPairing()
	{

	}

	public void checkPairing()
	{
		// Locked devices are skipped, and for a mood the mood's paired state replaces the device's
		// own. Unpaired rows go to startPairing, which here hides the lock-off button, and paired
		// rows go to endPairing, which does nothing.
		if (device != null && !device.locked )
		{


			boolean paired = device.isPaired();
			if (device.isMood())
			{
				paired = device.getMood().isPaired();
			}
						
			if (!paired)
			{
				startPairing();
			}
			else
			{
				endPairing();
			}
		}
	}

	public Device getDevice()
	{
		return device;
	}



	protected void updateLocked()
	{
		if (device != null)
		{
            // mutate gives this row its own drawable state, so the alpha set below does not change
            // other users of the same resource.
            Drawable mDrawable = getResources().getDrawable(device.getDrawable()).mutate();
			if (device.fullyLocked)
			{
			    // An alpha of 80 out of 255 leaves the icon at about 31 percent opacity.
			    mDrawable.setAlpha(80);
                name_lbl.setTextColor(getResources().getColor(R.color.LightGrey));
				lockOff_btn.setVisibility(VISIBLE);
				lockOff_btn
						.setOnClickListener(new OnClickListener()
				
						{
							public void onClick(View v)
							{
								// Clears both flags, then stores and sends them the same way as
								// the unlock button. It then reruns updateLocked, which now takes
								// the else branch and hides this button again.
								if(device != null)	
                                {
								device.fullyLocked = false;
								device.locked = false;
								//Sending off the Lock info through
								String msg = device.getHwKey();
								
								//Setting the Devices Lock status
								Home.setDeviceLock(device);
								
								UdpSend.send(msg + "Fu|" + device.getName() + "|Unlocked");          

                                    updateLocked();

                                }
							}
						});                  
			}
			else
			{
                mDrawable.setAlpha(255);
                name_lbl.setTextColor(Color.BLACK);
                lockOff_btn.setVisibility(GONE);
				lockOff_btn
						.setOnClickListener(null);                       
			}
			// In edit mode the icon stays the delete button that startEdit set.
			if (!editing)
			{
				icon_btn.setImageDrawable(mDrawable);
			}
		}

	}
}
