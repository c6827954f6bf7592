/*
 * Shows one named list row that switches between a read-only display mode (name plus a plain or
 * circular right arrow) and an edit mode (editable name plus delete and move-up buttons). Both
 * constructors inflate the layout, wire the delete and up buttons to the ListItemOperations
 * object, fill the name fields and then call endEdit to enter display mode. A caller switches
 * modes with startEdit and endEdit, and endEdit is where a changed name is committed through
 * renameFromTo. The first constructor guards deletion with dialogs, and the second deletes at
 * once.
 */
package com.mimeren.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.ListItemOperations;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Zone;

@SuppressLint("NewApi")
public class EditableListItem extends RelativeLayout {
	/**
	 * Child views looked up in initView; they are null until that call, so it must run before any
	 * listener or visibility change.
	 */
	ImageButton deleteButton,upButton;
	EditText editItem;
	TextView itemNameView;
	ImageView placeHolder,rightArrow,rightCircleArrow;
	Context context;
	String itemName;
	int editWidth;
	private ListItemOperations item;
	boolean useCircle=false,editing=false;
	public EditableListItem(Context context,String name,ListItemOperations item) {
		super(context);
		useCircle=false;
		this.context=context;
		itemName=name;
		setItem(item);
	    initView();
	    deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);
				Zone zone=(Zone)item;
				int count=0;
				// Counts the zone's non-null devices that are not moods; moods alone do not block
				// deleting the room.
				for (Device d : zone.getDevices()){
			  		if (d!=null && !d.isMood()){
			  			count++;
			  		}
			  	}
				// Any real device makes the dialog a warning with only OK, so a non-empty room
				// cannot be deleted from here.
				if (count>0){
					alertDialogBuilder.setTitle(Home.getString(R.string.warning));

					// set dialog message
					alertDialogBuilder.setMessage(Home.getString(R.string.message28))
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,int id) {
									dialog.cancel();

								}
							});
				} else {
				alertDialogBuilder.setTitle(Home.getString(R.string.confirm_delete));

				// set dialog message
				alertDialogBuilder.setMessage(Home.getString(R.string.delete_room)).setCancelable(false)
						.setNegativeButton(EditableListItem.this.getResources().getString(android.R.string.cancel),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						})
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,int id) {
				
						// The row is only hidden, not removed from its parent, and only when the
						// delete call reports success.
						if (item.delete(itemName)) {
							
								EditableListItem.this.setVisibility(View.GONE);
						}
						dialog.cancel();
							}
						});
				}
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		});
	    upButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					item.moveUp(itemName,context);
			}
		});
	    itemNameView.setText(name);
	    // Seeding the edit field with the current name makes the endEdit call below see no change,
	    // so building the row never triggers a rename.
	    editItem.setText(name);
	    int width=getScreenWidth(context);
		
	    editWidth=(int)(width*0.75);
		
		// Puts the row in display mode and hides the soft keyboard.
		endEdit();
		
	}
	/**Second constructor: deletes without asking for confirmation.
	 * @param context 
	 * @param name
	 * @param item
	 * @param circle whether the circular arrow is shown instead of the plain one
	 */
	public EditableListItem(Context context, String name,
			ListItemOperations item, boolean circle) {
		super(context);
		useCircle=circle;
		this.context=context;
		itemName=name;
		setItem(item);
	    initView();
	    deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (item.delete(itemName)) {
					
					EditableListItem.this.setVisibility(View.GONE);
				}
			}
		});
	    upButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				item.moveUp(itemName,context);
			}
		});
	    itemNameView.setText(name);
	    editItem.setText(name);
	    int width=getScreenWidth(context);
		
	    // Same screen-width sizing as the first constructor, but using two thirds of the width
	    // instead of three quarters.
	    editWidth=(int)(width*0.66);
		
		endEdit();
		
	}
	@SuppressLint("NewApi")
	 private void initView() {
		// Inflates with this view as the attached parent, so the findViewById calls below search
		// the inflated children.
		LayoutInflater.from(getContext()).inflate(R.layout.editable_text_item, this, true);
		itemNameView=(TextView) findViewById(R.id.item_name_view);
		deleteButton=(ImageButton) findViewById(R.id.delete_list_item_button);
		upButton=(ImageButton) findViewById(R.id.move_list_item_up_button);
		editItem=(EditText) findViewById(R.id.item_edit_view);
		rightArrow=(ImageView) findViewById(R.id.arrow_right);
		rightCircleArrow=(ImageView) findViewById(R.id.arrow_circle_right);
		placeHolder=(ImageView) findViewById(R.id.first_placeholder);
	 }
	 @SuppressLint("NewApi")
	private int getScreenWidth(Context context){
			int width;

		
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();
		     // API 14 and later read the size into a Point; older devices fall back to
		     // Display.getWidth. Either way the result is in pixels for the default display.
		     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    		Point size = new Point();
		    		display.getSize(size);
		    		width=size.x;
		    		
		    } else {
		    	width=display.getWidth();
		    	
		       

		    }
		     return width;
		     
		}
	/**
	 * Hides the name label and arrows and shows the edit field and delete button. The first row
	 * gets no up button, because it cannot move higher, and the placeholder image is shown in its
	 * place.
	 */
	public void startEdit(boolean isFirst){
		editing=true;
		itemNameView.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		editItem.setVisibility(View.VISIBLE);
		rightArrow.setVisibility(View.GONE);
		rightCircleArrow.setVisibility(View.GONE);
		if (isFirst){
			upButton.setVisibility(View.GONE);
			if (placeHolder!=null) placeHolder.setVisibility(View.VISIBLE);
		} else {
			if (placeHolder!=null) placeHolder.setVisibility(View.GONE);
			upButton.setVisibility(View.VISIBLE);
		}
		
		
	}
	/**
	 * Returns to display mode and returns true only when the edited text differs from the stored
	 * name. In that case renameFromTo receives the old and new names, and the label and itemName
	 * are updated. An emptied field also counts as a change. For example, editing "Kitchen" to
	 * "Lounge" calls renameFromTo("Kitchen","Lounge") and returns true.
	 */
	public boolean endEdit(){
		boolean changed=false;
		editing=false;
		itemNameView.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		editItem.setVisibility(View.GONE);
		placeHolder.setVisibility(View.GONE);
		// useCircle, set by the four-argument constructor, picks which of the two arrows is
		// visible.
		if (useCircle){
			rightCircleArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.GONE);
		} else {
			rightArrow.setVisibility(View.VISIBLE);
			rightCircleArrow.setVisibility(View.GONE);
		}
		upButton.setVisibility(View.GONE);
		String newName=editItem.getText().toString();
		if (!itemName.equals(newName)){
			changed=true;
			getItem().renameFromTo(itemName, newName);
			itemName=newName;
			itemNameView.setText(newName);

		} 
	
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editItem.getWindowToken(), 0);
		return changed;
	}
	public ListItemOperations getItem() {
		return item;
	}
	public void setItem(ListItemOperations item) {
		this.item = item;
	}

}
