/*
 * A list row whose edit mode shows delete and move-up buttons in place of the arrows. Its endEdit
 * restores the arrow chosen by useCircle and applies any rename typed into editItem.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.view.View;

import com.mimeren.lightwaverf.ListItemOperations;

public class EditableActivityListItem extends EditableListItem {

	public EditableActivityListItem(Context context, String itemName,
			ListItemOperations item, boolean useCircle) {
		super(context, itemName, item, useCircle);
	}

	public EditableActivityListItem(Context context, String itemName,
			ListItemOperations item) {
		super(context, itemName, item);
	}

	/**
	 * editItem is not made visible here, yet endEdit still reads its text.
	 */
	public void startEdit() {
		editing = true;
		deleteButton.setVisibility(View.VISIBLE);
	    upButton.setVisibility(View.VISIBLE);
	    rightArrow.setVisibility(View.GONE);		
		rightCircleArrow.setVisibility(View.GONE);
	}

	@Override
	public boolean endEdit() {
		boolean retVal = false;
		
		editing = false;
   	 	deleteButton.setVisibility(View.GONE);
 		editItem.setVisibility(View.GONE);
 		upButton.setVisibility(View.GONE);
		if (useCircle) {
	 		rightCircleArrow.setVisibility(View.VISIBLE);
	 		rightArrow.setVisibility(View.GONE);	
		} else {
	 		rightArrow.setVisibility(View.VISIBLE);
	 		rightCircleArrow.setVisibility(View.GONE);	
		}
 		// A rename happens only when the text differs from itemName, and an empty field counts as
 		// different. renameFromTo gets the old and new names, the row keeps the new one, and the
 		// method returns true; equal text returns false.
 		String newName = editItem.getText().toString();
 		if (!itemName.equals(newName)) {
 			retVal = true;
 			getItem().renameFromTo(itemName, newName);
 			itemName = newName;
 			itemNameView.setText(newName);
 		}
 		return retVal;
	}
}
