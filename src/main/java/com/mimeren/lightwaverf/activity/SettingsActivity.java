/*
 * Settings screen for the home's account: it edits the name, electricity rate and pulses-per-kWh
 * value held by Home, sends hub commands over UDP, and saves settings to or loads them from a
 * server through Home.pushHome and Home.pullHome. It also follows the device location through a
 * Play Services LocationClient. onStart asks for the location permission and then connects.
 * onConnected requests regular updates, and each location starts a GetAddressTask whose result is
 * stored in mLocationAddress and shown in the location label. onStop removes the updates and
 * disconnects. The text-field members are looked up in getSettingsFromHouse, which runs on every
 * onResume through updateLabels, so the click handlers that read them depend on onResume having
 * run first.
 */
package com.mimeren.lightwaverf.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mimeren.lightwaverf.Config;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.commands.SetLocationCommand;
import com.mimeren.lightwaverf.dialog.ConfirmationDialog;
import com.mimeren.lightwaverf.helpers.BuildHelper;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.rfSettings.RemoteSettings;
import com.mimeren.lightwaverf.udp.UdpSend;
import com.mimeren.lightwaverf.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own Play Services connection callback, connection-failure listener and location
 * listener, so one instance receives every location event.
 */
public class SettingsActivity extends BaseActivity 
    implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {
	
	/**
	 * Passed to getErrorDialog and startResolutionForResult, so a finished resolution comes back
	 * to onActivityResult under this code.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Matched in onRequestPermissionsResult to tell the location permission answer apart from
	 * other requests.
	 */
	private static final int LOCATION_PERMISSION_REQUEST = 9001;
    /**
     * Both intervals are in milliseconds, so updates arrive at most once every 5 seconds, and each
     * one starts a reverse-geocode task.
     */
    private static final long UPDATE_INTERVAL = 5000;
    private static final long FASTEST_INTERVAL = 5000;
    /**
     * These four views are assigned only in getSettingsFromHouse, not in onCreate. The button
     * handlers and saveSettingsInfo dereference them.
     */
    private TextView name_txt;
    private TextView elecrate;
    private TextView impkwh;
    private TextView hubSerial;
	private boolean saveLocked;

    // Google Play Services client.
    private LocationClient mLocationClient;
    /**
     * Latest reverse-geocoded address. It is null until a GetAddressTask finishes, and a later
     * lookup that finds nothing sets it back to null. The GPS save button refuses to save while it
     * is null.
     */
    private Address mLocationAddress;

    /**
     * Builds the location client, fills the version label and attaches a handler to every control.
     * Initial checkbox states are read from Home or Config here, and the text fields are filled
     * later in onResume.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		
		// The client is only created here; connect is called from onStart through
		// locationClientConnect.
		mLocationClient = new LocationClient(this, this, this);
		
		setupVersionInfo();		
		
		Button name_btn = (Button)findViewById(R.id.name_btn);
		name_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String str = name_txt.getText().toString();
				Home.setName(str);
				Home.userMessage(getString(R.string.message12));
			}	
		});
		// In demo mode the name cannot be changed from this screen.
		if (Home.getDemoMode()) {
			name_btn.setVisibility(View.GONE);
		}
		
		final Button resetHelp = (Button)findViewById(R.id.resetHelp);
        // findViewById returns null when the layout has no view with this id, so this button is
        // optional.
        if(resetHelp != null){
            resetHelp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Config.resetHelpShown(v.getContext());
                    Toast.makeText(v.getContext(), R.string.help_has_been_reset, Toast.LENGTH_SHORT).show();
                }
            });
        }
		
		final Button logout_btn = (Button)findViewById(R.id.logout_btn);
		logout_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog offers three choices. Yes copies the fields into Home and pushes them
				// to the server before logging out. No logs out without pushing. The neutral
				// Cancel has no listener, so it only dismisses the dialog.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Passing false sets the values on Home without calling Home.save or
							// settingsUpdated; the push sends the values straight from Home.
							saveSettingsInfo(false);
							Home.pushHome(SettingsActivity.this, new RemoteSettings.Callback() {			
								@Override
								public void onSuccess() {
									// The success work is posted to the UI thread because it shows
									// a Toast and finishes the activity.
									SettingsActivity.this.runOnUiThread(new Runnable() {										
										@Override
										public void run() {
											Toast.makeText(SettingsActivity.this, R.string.message1, Toast.LENGTH_SHORT).show();
											logout();
										}
									});													
								}								
								@Override
								public void onError(final int statusCode) {
									SettingsActivity.this.runOnUiThread(new Runnable() {					
										@Override
										public void run() {
											if(statusCode == 501) {
												// error 501: user HTTP migrated - log out
												Toast.makeText(SettingsActivity.this, R.string.save_settings_failed_migrated, Toast.LENGTH_LONG).show();
											}
											// Logout happens whatever the status code. Only 501
											// adds the migrated message.
											logout();
										}
									});
								}
							});
						} else if(which == DialogInterface.BUTTON_NEGATIVE) {
							logout();
						}
					}
				};
				alertDialogBuilder
					.setTitle(R.string.warning)
					.setMessage(R.string.warning2)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, dialogListener)
					.setNegativeButton(R.string.no, dialogListener)
                    .setNeutralButton(android.R.string.cancel, null);

				// create an alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}	
		});
		
		Button elecrate_btn = (Button)findViewById(R.id.elecrate_btn);
		elecrate_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rate text is stored as typed, with no range check, unlike the pulses-per-kWh
				// value below.
				Home.setElecRate(elecrate.getText().toString());
				Home.userMessage(getString(R.string.message12));
			}	
		});
		
    	Button wifi_btn = (Button) findViewById(R.id.wifi_btn);
    		wifi_btn.setOnClickListener(new OnClickListener() {
    			@Override
				public void onClick(View v) {	    			
	    	        UdpSend.register();	 							
					Home.userMessage(getString(R.string.message11));
				}	
    		});
		
		// Accepts only an integer from 300 to 32000 inclusive. For example, "250" is out of range
		// and "abc" fails to parse, and both only show the error message. "1000" is stored, sent
		// with 1000 appended to the command prefix, and saved.
		Button impkwh_btn = (Button) findViewById(R.id.impkwh_btn);
		impkwh_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v)  {
				int val=0;
				boolean error=false;		                
				int min = 300;
				int max = 32000;
				String str = impkwh.getText().toString();
				try {
					val = Integer.parseInt(str);
				} catch(NumberFormatException e) {
					error = true;
				}
				if (error || (val < min) || (val > max)) {
					Home.userMessage(getString(R.string.impkwh_error));
				} else {
					Integer valInt = Integer.valueOf(val);
					Home.setImpKwh(valInt.toString());
					UdpSend.send("ReD1F*kP" + valInt.toString());
					Home.save();
					Home.userMessage(getString(R.string.message12));
				}
			}		                
		});
		
		Button debug_btn = (Button) findViewById(R.id.debug_btn);
		debug_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)  {
				Intent debug = new Intent(SettingsActivity.this, DebugActivity.class);
				startActivity(debug);			
			}		                
		});

		Button saveGPS_btn = (Button) findViewById(R.id.saveGPS_btn);
		saveGPS_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v)  {
				// The button is disabled while a request is pending, and every branch below
				// enables it again: Yes, Cancel, no address, or no location.
				v.setEnabled(false);
				// getLastLocation is called only on a connected client. The location is captured
				// now, so a Yes saves the position the user saw when tapping, not a later update.
				final Location location = mLocationClient.isConnected() ? mLocationClient.getLastLocation() : null;
				if(mLocationClient.isConnected() && location != null){
					if(mLocationAddress != null){
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
						// The message names the home, the Wi-Fi link label, the hub MAC and the
						// geocoded town that would replace the account location.
						String msg = SettingsActivity.this.getString(R.string.location_change,
                                Home.getName(),
                                getString(R.string.wifi_link),
                                Home.getMac(),
                                mLocationAddress.getLocality()
                            );
						
						alertDialogBuilder.setTitle(R.string.warning);
						alertDialogBuilder.setMessage(msg);
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// Home's lat, lon, city and country are stored first, then the
								// coordinates are sent to the hub as full-precision doubles, and
								// then the label is redrawn so it shows the new account values.
								saveLocation(location);					
								sendCommand(new SetLocationCommand(SettingsActivity.this, location.getLatitude(), location.getLongitude(), null));
								updateLocation();
								v.setEnabled(true);
							}
						});
						
						alertDialogBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                v.setEnabled(true);
                            }
                        });
						alertDialogBuilder.show();
					} else {
						// The client has a location but the geocoder has produced no address yet,
						// or it failed, so there is no town to save with it.
						Toast.makeText(SettingsActivity.this, R.string.unable_to_find_location, Toast.LENGTH_LONG).show();
						v.setEnabled(true);
					}
				} else {
					Toast.makeText(SettingsActivity.this, 
							R.string.enable_location_services,
							Toast.LENGTH_LONG).show();
					v.setEnabled(true);
				}
			}
		});
		
		final Button saveTimeZone_btn = (Button) findViewById(R.id.saveTimeZone_btn);
		saveTimeZone_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v)  {
				v.setEnabled(false);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
				
				// Home's time zone is split on '|' and only the part before it is shown, provided
				// there are exactly two parts. With any other shape the whole stored string is
				// displayed.
				String tz = Home.getTimeZone();
				String tokens[] = tz.split("\\|");
				if(tokens.length == 2){
					tz = tokens[0];
				}
				
				String msg = SettingsActivity.this.getString(R.string.timezone_change,
                        Home.getName(),
                        getString(R.string.wifi_link),
                        Home.getMac(),
                        tz
                    );
				
				alertDialogBuilder.setTitle(R.string.warning);
				alertDialogBuilder.setMessage(msg);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {							
						// Home.setTimeZone is called before reading the zone back, so the value
						// sent below is the newly stored one.
						Home.setTimeZone();
						String tz = Home.getTimeZone();
						String tokens[] = tz.split("\\|");
						if(tokens.length == 2){
							// The hour offset after '|' is wrapped into 0..23 before sending. For
							// example, -5 becomes 19 and 3 stays 3. Nothing is sent unless there
							// are exactly two parts.
							int val = Integer.parseInt(tokens[1]);
							if(val < 0){
								val += 24;
							}
							UdpSend.send("FzP" + val);
						}
						Home.userMessage(getString(R.string.message20,
						    tz
						)); 
						updateTimeZone();
						v.setEnabled(true);
					}
				});
				
				alertDialogBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        v.setEnabled(true);
                    }
                });

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
		
		Button events_btn = (Button) findViewById(R.id.events_btn);
        events_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)  {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
				
				alertDialogBuilder.setTitle(R.string.warning);
				alertDialogBuilder.setMessage(R.string.message25);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// While Home.syncing is set, storing is refused and the user is told a
						// sync is running.
						if(Home.syncing){
							Home.userMessage(SettingsActivity.this.getString(R.string.syncing_events));
						} else {
							Home.storeEventsAndTimers();
						}
					}
				});

				alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
		
        saveLocked = false;
        final Button saveSettingsToWebServer = (Button)findViewById(R.id.saveSettingsToWebServer);
		saveSettingsToWebServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Unlike the logout dialog, this confirmation is shown as a fragment through the
			    // support fragment manager.
			    ConfirmationDialog dialog = ConfirmationDialog.getInstance(
	                getString(R.string.warning1),
	                getString(R.string.warning));
                dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Copies the fields into Home without persisting them, then uploads.
                            // The result only produces a Toast; the screen is not refreshed.
                            saveSettingsInfo(false);
                            Home.pushHome(SettingsActivity.this, new RemoteSettings.Callback() {                              
                                @Override
                                public void onSuccess() {
                                    Toast.makeText(SettingsActivity.this, R.string.message1, Toast.LENGTH_SHORT).show();
                                }
                                
                                @Override
                                public void onError(final int statusCode) {
                                    if(statusCode == 501) {
                                        // error 501: user HTTP migrated
                                        Toast.makeText(SettingsActivity.this, R.string.save_settings_failed_migrated, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(SettingsActivity.this, R.string.save_settings_failed, Toast.LENGTH_SHORT).show();
                                    }
                                }                           
                            });
                        }
                        
                    }
                });
                
                dialog.show(getSupportFragmentManager());
			}
		});

		final Button getSettingsFromWebServer = (Button)findViewById(R.id.getSettingsFromWebServer);
		getSettingsFromWebServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				
			    final String msg = getString(R.string.message2);
			    ConfirmationDialog dialog = ConfirmationDialog.getInstance(msg,
                    getString(R.string.warning));
			    
                dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Credentials are read on the UI thread before the worker starts, so
                            // the thread uses the values held at the moment of confirmation.
                            final String email_txt = Home.getEmail();
                            final String pin_txt = Home.getPassword();
                            
                            // The pull blocks on the network, so it runs on a thread of its own
                            // and its results are shown on the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                            Home.pullHome(SettingsActivity.this, email_txt, pin_txt, new RemoteSettings.Callback() {
                                @Override
                                public void onSuccess() {
                                    SettingsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                    // updateLabels reloads the text fields from Home, which now
                                    // holds the downloaded settings.
                                    Home.userMessage(getString(R.string.message3));

                                    // Refresh
                                    updateLabels();
                                        }
                                    });
                                }
                                
                                @Override
                                public void onError(final int statusCode) {
                                    SettingsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                    // Only status 500 gets the message15 text.
                                    if(statusCode == 500) {
                                        Home.userMessage(getString(R.string.message15));
                                    } else {
                                        // any other error is reported as a migrated account
                                        Toast.makeText(SettingsActivity.this, R.string.get_settings_migrated, Toast.LENGTH_LONG).show();
                                    }
                                        }
                                    });
                                }                           
                            });
                                }
                            }).start();
                        }
                    }
                });
                
                dialog.show(getSupportFragmentManager());
			}
		});
		
		CheckBox switch_chk = (CheckBox) findViewById(R.id.switch_chk);
		// An OnClickListener fires only on user clicks, so the setChecked call below does not
		// write the value back into Home.
		switch_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)  {
				CheckBox switch_chk = (CheckBox) v;
				Home.setShowSwitchPanel(switch_chk.isChecked());
			}
		});
		switch_chk.setChecked(Home.getShowSwitchPanel());
		
		// The initial checked state is set in onServiceBound, not here. A click is forwarded only
		// while the service is bound; otherwise it is just logged.
		CheckBox remote_chk = (CheckBox) findViewById(R.id.remote_chk);
		remote_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)  {
				CheckBox remote_chk = (CheckBox) v;
				if (isServiceBound()) {
				    mService.setForceRemote(remote_chk.isChecked());
				}
				Log.d(SettingsActivity.this.getString(R.string.message3) + remote_chk.isChecked());
			}
		});
		
		CheckBox video_chk = (CheckBox) findViewById(R.id.video_chk);
		// The checkbox is the inverse of the stored flag: checked means the video is not shown.
		video_chk.setChecked(!Home.getVideoShown());
		video_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)  {
				CheckBox video_chk = (CheckBox) v;
				Home.setVideoShown(!video_chk.isChecked());
				Log.d("Video checked: %s", video_chk.isChecked());
			}
		});
		
		Button saveSSID_btn = (Button) findViewById(R.id.saveSSID_btn);
		saveSSID_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)  {
			    // The current SSID comes from the bound service, so without one the action stops
			    // with a Toast.
			    if (!isServiceBound()) {
                    Toast.makeText(SettingsActivity.this, "Error with network service", Toast.LENGTH_SHORT).show();
			        return;
			    }
			    
				// Captured once so that Yes stores exactly the SSID named in the message.
				final String currentSSID = mService.getCurrentSSID();
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
				
				alertDialogBuilder.setTitle(R.string.warning);
				String msg = SettingsActivity.this.getString(R.string.save_wifi_msg, 
                        Home.getName(),
                        Home.getMac(),
                        currentSSID);
				alertDialogBuilder.setMessage(msg);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Home.setSSID(currentSSID);
						Home.save();					
						// Redraws the Wi-Fi label so the account SSID matches the one just saved.
						SettingsActivity.this.updateNetworkInfo();
					}
				});
				
				alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();				
				alertDialog.show();				
			}
		});

		CheckBox showtips_chk = (CheckBox) findViewById(R.id.showtips_chk);
		showtips_chk.setChecked(Config.getShowTips(this));
        showtips_chk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)  {
                CheckBox showtips_chk = (CheckBox) v;
                Config.setShowTips(SettingsActivity.this, showtips_chk.isChecked());
            }
        });
		
		CheckBox shownotregistered_chk = (CheckBox) findViewById(R.id.shownotregistered_chk);
		shownotregistered_chk.setChecked(Home.getShowNotRegistered());
		shownotregistered_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)  {
				CheckBox shownotregistered_chk = (CheckBox)findViewById(R.id.shownotregistered_chk);
				Home.setShowNotRegistered(shownotregistered_chk.isChecked());
				Log.d("Show Not Registered checked:" + shownotregistered_chk.isChecked());
			}
		});
		// The control is always hidden here, whatever its checked state.
		shownotregistered_chk.setVisibility(View.GONE);
		
		final CheckBox swap_heating_em_location = (CheckBox)findViewById(R.id.swap_heating_em_locations);
		if (swap_heating_em_location != null) {
		    // The option exists only for the Lightwave build flavour; other flavours hide it.
		    if (!BuildHelper.isLightwaveFlavour()) {
		        swap_heating_em_location.setVisibility(View.GONE);
		    } else {
		        // Checked means heating is not shown as a tab. The listener is attached after
		        // setChecked, so setting the initial state does not trigger the tab reset.
		        swap_heating_em_location.setChecked(!Config.getHeatingAsTab(this));
	            swap_heating_em_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Config.setHeatingAsTab(SettingsActivity.this, !isChecked);
                        // The tab layout changes, so the main activity is brought to the front
                        // with the reset-tabs action and this screen closes.
                        newLightwaveRfActivityIntent(LightWaveRFActivity.ACTION_RESET_TABS);
                        finish(); 
                    }
                });
		    }
		}
		
		final CheckBox ssid_chk = (CheckBox) findViewById(R.id.ssid_chk);
		ssid_chk.setChecked(Home.getUseWifi());
		ssid_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)  {
				CheckBox ssid_chk = (CheckBox) findViewById(R.id.ssid_chk);
				// Turning the option on shows a warning with the stored SSID in place of the
				// #SSID_NAME# placeholder. OK keeps it on, and Cancel turns it back off in both
				// the checkbox and Home.
				if(ssid_chk.isChecked() == true) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

					alertDialogBuilder.setTitle(R.string.warning);
					String msg = SettingsActivity.this.getString(R.string.message26);
					msg = msg.replace("#SSID_NAME#", Home.getSSID());
					alertDialogBuilder.setMessage(msg);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});

					alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							CheckBox ssid_chk = (CheckBox) findViewById(R.id.ssid_chk);
							ssid_chk.setChecked(false);
							Home.setUseWifi(false);
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				
				// This runs at once, before the dialog is answered, so useWifi is already true
				// while the warning is open. A later Cancel overrides it with false.
				Home.setUseWifi(ssid_chk.isChecked());
				Log.d("SSID checked: %s", ssid_chk.isChecked());
			}
		});
	}
	
    /**
     * Order of steps: the main activity's tab is reset to the first one, Home is marked logged
     * out, the main activity is shown with the login action, the stored session is cleared, and
     * this screen finishes.
     */
    private void logout(){
        Home.getMainActivity().setTab(0);
	    Home.setLoggedIn(false);
        newLightwaveRfActivityIntent(LightWaveRFActivity.ACTION_SHOW_LOGIN);
        
        // clear saved session
        LightWaveApp.getInstance(this).logout();
        finish(); 
    }
	
	/**
	 * Builds "abbreviation name|hours" from the device's default zone. The abbreviation is the
	 * first letter of each space-separated word of the display name. The hours are the raw offset
	 * divided by 3,600,000 with integer truncation, ignoring daylight saving. For example, Central
	 * European Time at 3,600,000 ms gives "CET Central European Time|1", and an offset of +5:30
	 * gives 5.
	 */
	private String getTimeZone(){
		TimeZone timeZone = TimeZone.getDefault();
		int hours = timeZone.getRawOffset()/ (60*60*1000);
		String name = timeZone.getDisplayName();
		String abbre = "";
		String tokens[] = name.split(" ");
		for(String token: tokens){
			abbre += token.charAt(0);
		}
		return String.format("%s %s|%d", abbre, name, hours);
	}
	
	/**
	 * The pattern pads the whole part to three digits and keeps two decimals. For example, 51.5074
	 * becomes "051.51" and -0.1278 becomes "-000.13". The city and country come from
	 * mLocationAddress as it is when Yes is pressed.
	 */
	private void saveLocation(Location location) {		
		DecimalFormat formatter;								
		formatter = new DecimalFormat("000.00");						
		
		Home.setLat(formatter.format(location.getLatitude()));
		Home.setLon(formatter.format(location.getLongitude()));
		Home.setCity(mLocationAddress.getLocality());
		Home.setCountry(mLocationAddress.getCountryName());
		
	}
	
	private void updateLocation(){
		// "unknown" is shown until a geocoded address exists. The account side always comes from
		// Home.
		String city = "unknown";
		String country = "unknown";
		if (mLocationAddress != null) {
            city = mLocationAddress.getLocality();
            country = mLocationAddress.getCountryName();
        }
		TextView location_lbl = (TextView) findViewById(R.id.location_lbl);
		location_lbl.setText(String.format("Location: Current (%s, %s)\nAccount (%s, %s)", city, country, Home.getCity(), Home.getCountry()));
	}

	/**
	 * The pulses-per-kWh controls are removed from the layout when hidden, but the debug button
	 * uses INVISIBLE, so it still takes up its space.
	 */
	private void setDebugViewsVisibility(boolean visible){
        findViewById(R.id.impkwh_btn).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.impkwh_txt).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.impkwh_lbl).setVisibility(visible ? View.VISIBLE : View.GONE);

        findViewById(R.id.debug_btn).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
    /**
     * Looks the text views up again and fills them from Home, so the fields always show Home's
     * current values after a resume or a pull.
     */
    private void getSettingsFromHouse() {
	    name_txt = (TextView) findViewById(R.id.name_txt);
	    setValueIfSet(name_txt, Home.getName());
        
        elecrate = (TextView) findViewById(R.id.elecrate_txt);
        setValueIfSet(elecrate, String.valueOf(Home.getElecRate()));
		
		impkwh = (TextView) findViewById(R.id.impkwh_txt);
		setValueIfSet(impkwh, String.valueOf(Home.getImpKwh()));
		
		hubSerial = (TextView) findViewById(R.id.hubSerial);
		// A serial with exactly six ':'-separated parts is shown by its last three, for example
		// "aa:bb:cc:dd:ee:ff" becomes "dd-ee-ff". Any other shape shows the "XX-XX-XX"
		// placeholder.
		String tokens[] = Home.getHubSerial().split(":");
		String serial = "XX-XX-XX";
		if(tokens != null && tokens.length == 6){
			serial = tokens[3] + "-" + tokens[4] + "-" + tokens[5];
		}		
		setValueIfSet(hubSerial, serial);
	}	
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP means that an existing LightWaveRFActivity in the task is brought
	 * forward with the activities above it closed, and then receives the action.
	 */
	protected void newLightwaveRfActivityIntent(String action){
		Intent main = new Intent(this, LightWaveRFActivity.class);
		main.setAction(action);
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(main);
	}
	
	/**
	 * A missing view is skipped, and a null or empty value clears the field.
	 */
	private void setValueIfSet(TextView tv, String value){
		if(tv != null){
			tv.setText(TextUtils.isEmpty(value) ? "" : value);
		}
	}
	
    /**
     * Empty rate and pulses-per-kWh fields are stored as "0". Home.save and settingsUpdated run
     * only when save is true, and both callers here pass false.
     */
    private void saveSettingsInfo(boolean save) {
		
		String name = name_txt.getText().toString();
	    String elec_rate = elecrate.getText().toString();
		String imp_kwh = impkwh.getText().toString();
		
		if(elec_rate == null || elec_rate.equals("")) {
			elec_rate = "0";
		}		
		if(imp_kwh == null || imp_kwh.equals("")) {
			imp_kwh = "0";
		}
		
		Home.setName(name, false);
		Home.setElecRate(elec_rate, false);
		Home.setImpKwh(imp_kwh, false);
	
		if(save) {
			Home.save();
			Home.settingsUpdated();
		}
	}
	
	@Override
	protected void onResume() {
		Log.d("--");
		super.onResume();
		
		View panel = findViewById(R.id.scrollView1);
		// In demo mode the whole settings panel is hidden. Otherwise the fields are filled and the
		// debug-only controls follow the app's debug flag.
		if(!Home.getDemoMode()) {
			getSettingsFromHouse();
            setDebugViewsVisibility(LightWaveApp.isDebug());
            panel.setVisibility(View.VISIBLE);
		} else {
			panel.setVisibility(View.GONE);
		}
		
		// Runs in demo mode too, and it fills the fields again through getSettingsFromHouse.
		updateLabels();
	}
    
    private void updateTimeZone(){
		TextView timezone_lbl = (TextView) findViewById(R.id.timezone_lbl);
		// Shows the zone computed from the device next to the one stored for the account.
		timezone_lbl.setText(String.format("TimeZone: Current (%s)\nAccount (%s)", getTimeZone(), Home.getTimeZone()));
    }
    
    private void updateNetworkInfo(){
        TextView wifi_txt = (TextView) findViewById(R.id.wifi_txt);
        if(wifi_txt != null){
            String homeSSID = Home.getSSID();
            // Falls back to "not set" when no account SSID is stored, and to "unknown" when no
            // service is bound to report the current one.
            if(TextUtils.isEmpty(homeSSID)){
                homeSSID = getString(R.string.not_set);
            }
            String currentSSID;
            if (isServiceBound()) { 
                currentSSID = mService.getCurrentSSID();
            } else {
                currentSSID = getString(R.string.unknown);
            }
            wifi_txt.setText(String.format("WiFi: Current(%s)\nAccount(%s)", currentSSID, homeSSID));
        }
    }
    
    public void setupVersionInfo()
    {
        TextView versionInfo = (TextView) findViewById(R.id.version_lbl);
        String versionText = Home.getVersionString(this);
        
        versionInfo.setText(versionText);
        
        // Counts taps in the view's tag, starting at 1. Taps one to four only count. The fifth
        // shows the one-click-away message, and the sixth turns debug mode on and reveals the
        // debug controls. After that, isDebug is true, so later taps only show the active message
        // and the count stops.
        versionInfo.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                int count = 1;
                if(v.getTag() != null){
                    count = (Integer) v.getTag();
                }
                
                if(LightWaveApp.isDebug()){
                    Toast.makeText(v.getContext(), R.string.debug_mode_active, Toast.LENGTH_SHORT).show();
                } else {
                
                    if(count == 5){
                        Toast.makeText(v.getContext(), R.string.debug_mode_one_click_away, Toast.LENGTH_SHORT).show();
                    } else if(count == 6){
                        Toast.makeText(v.getContext(), R.string.debug_mode_activated, Toast.LENGTH_SHORT).show();
                        LightWaveApp.setDebug(true);
                        setDebugViewsVisibility(true);
                    }
                
                    count += 1;
                    v.setTag(count);
                }
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // other request codes are ignored and not forwarded
        if(requestCode != CONNECTION_FAILURE_RESOLUTION_REQUEST){
            return;
        }
        
        // Decide what to do based on the original request code
        switch (requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:

                switch (resultCode) {
                    case RESULT_OK:
                        Log.v("Back ok");
                    break;

                    default:
                    break;
                }

            break;
        }
     }

    // Verify that Google Play services is available before making a request.
    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);       
        // Returns true only when Play Services reports SUCCESS. For any other code, the library's
        // error dialog is shown in a fragment when one exists, and the result is false, so the
        // caller skips connect.
        boolean result = true;
        if (resultCode == ConnectionResult.SUCCESS) {           
            result = true;
        } else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getSupportFragmentManager(), "Location Updates");
            }
            result = false;
        }      
        return result;
    }

    // Define a DialogFragment that displays the error dialog
    public static class ErrorDialogFragment extends DialogFragment {

        // Global field to contain the error dialog
        private Dialog mDialog;

        // Default constructor. Sets the dialog field to null
        public ErrorDialogFragment() {
            // The dialog must be supplied through setDialog before show, because onCreateDialog
            // returns whatever was stored.
            super();
            mDialog = null;
        }

        // Set the dialog to display
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        // Return a Dialog to the dialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }
    
    // An AsyncTask that calls getFromLocation() in the background.
    // The class uses the following generic types:
    // Location - A  Location object containing
    // the current location.
    // Void     - indicates that progress units are not used
    // Address  - The address passed to onPostExecute()
    private class GetAddressTask extends
            AsyncTask<Location, Void, Address> {

        // Context used to create the geocoder
        Context mContext;

        /**
         * Runs the geocoder lookup on a background thread and hands the result to onPostExecute on
         * the UI thread.
         */
        public GetAddressTask(Context context) {

            super();

            // Set a Context for the background task
            mContext = context;
        }

        /**
         * Get a geocoding service instance, pass latitude and longitude to it and return
         * the first address found to the UI thread.
         */
        @Override
        protected Address doInBackground(Location... params) {
            // Get a new geocoding service instance, set for localized addresses.
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

            // Get the current location from the input parameter list
            Location loc = params[0];

            // Create a list to contain the result address
            List<Address> addresses = null;
            // A null location, a geocoder exception or an empty list all end in null. Only the
            // first result is used, and at most one is asked for.
            if(loc != null) {
                try {
                    addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(),  1);
                } catch (Exception e) {
                    Log.e("Can't look up address for %f, %f",loc.getLatitude(), loc.getLongitude());
                }
            }

            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
            return null;           
        }

        /**
         * Stores the retrieved address and refreshes the location label.
         */
        @Override
        protected void onPostExecute(Address address) {
            // Runs on the UI thread. The address replaces the shared field even when it is null,
            // so a failed lookup clears the previous town and the GPS save is refused until a
            // later lookup succeeds.
            mLocationAddress = address;
            updateLocation();
        }
    }
    
    /**
     * The service state becomes readable only after binding, so the remote checkbox and the Wi-Fi
     * label are set here rather than in onCreate.
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        
        CheckBox remote_chk = (CheckBox) findViewById(R.id.remote_chk);
        remote_chk.setChecked(isServiceBound() && mService.isForceRemote());
        
        // Without a switch available, remote mode is forced on and the checkbox is locked and
        // dimmed to half opacity.
        if(!isSwitchAvailable()){
            remote_chk.setChecked(true);
            remote_chk.setEnabled(false);
            ViewHelper.setAlphaWrapper(remote_chk, 0.5F);
            
            remote_chk.setText(getString(R.string.test_remote_link2));
        }
        
        updateNetworkInfo();
    }
    
    /**
     * Devices with GPS hardware ask for high accuracy, and the others ask for balanced power.
     * Updates are delivered to onLocationChanged on this activity.
     */
    @Override
	public void onConnected(Bundle dataBundle) {
        // Request location updates using static settings
        LocationRequest locationRequest = LocationRequest.create();
        PackageManager packageManager = getPackageManager();
        if (packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationClient.requestLocationUpdates(locationRequest, this);        
        
        // Geocoding the last known location at once fills the label without waiting for the first
        // update. If there is no last location, the task returns null.
        if(Geocoder.isPresent()){
        	(new GetAddressTask(this)).execute(mLocationClient.getLastLocation());        	
        }        
    }
    
    /**
     * Refreshes all three comparison labels and reloads the text fields from Home.
     */
    private void updateLabels() {
		updateTimeZone();
		updateLocation();
		updateNetworkInfo();
		getSettingsFromHouse();
	}

    /**
     * On a dropped connection the client reconnects through the same permission and Play Services
     * checks used on start.
     */
    @Override
    public void onDisconnected() {
    	locationClientConnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        /*
         * Google Play services can resolve some errors it detects. If the error has a resolution,
         * try sending an Intent to start a Google Play services activity that can resolve error.
         */
        if (connectionResult.hasResolution()) {
            // A resolution activity returns to onActivityResult under
            // CONNECTION_FAILURE_RESOLUTION_REQUEST.
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                /*
                 * Thrown if Google Play services canceled the original PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            /*
            * If no resolution is available, show the error code to the user.
            */
            Toast.makeText(this, "Google Play Services Error: " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Each update starts a new lookup, so the last task to finish decides mLocationAddress.
	 */
	@Override
	public void onLocationChanged(Location location) {
        if (Geocoder.isPresent()) {
            (new GetAddressTask(this)).execute(location);
        }
	}

    @Override
    protected void onPause() {
        // Persists the values written to Home by the setters whenever the screen goes to the
        // background.
        Home.save();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Connecting in onStart pairs with the disconnect in onStop, so updates arrive only while
        // the screen is visible.
        locationClientConnect();
    }
    
    private void locationClientConnect(){
        // Without the location permission it is asked for first, and the client connects once it
        // is granted. When Play services is unavailable, its error dialog is shown if one exists,
        // and connect is skipped.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_PERMISSION_REQUEST);
        } else if (servicesConnected()) {
            mLocationClient.connect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal leaves the client unconnected, so the screen works without a location.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationClientConnect();
        }
    }

    @Override
    protected void onStop() {
        // If the client is connected
        if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
        }
        // Disconnect the client.
        mLocationClient.disconnect();
        super.onStop();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When a touch ends outside the focused text field, the soft keyboard is hidden. The event
        // is always passed on, so the tapped view still gets it.
        View v = getCurrentFocus();
        if (event.getAction() == MotionEvent.ACTION_UP && v instanceof EditText) {
            if (!ViewHelper.isPointInsideView(event.getRawX(), event.getRawY(), v)) {
                ViewHelper.hideSoftKeyboard(v);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
