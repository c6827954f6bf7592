/*
 * Builder only stores what its setters receive; create() builds the dialog from the layout and
 * fills each part in turn, hiding the title, message, list and custom area when they were not set,
 * then appends the buttons. The dialog instance itself keeps just the list view, and showText and
 * addButton are private steps that only create() calls. Each call to create() inflates a fresh
 * dialog, so one Builder can produce several.
 */
package com.mimeren.lightwaverf.dialog.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;

/**
 * The app's own alert dialog, laid out by R.layout.alert_dialog: title, message (R.id.message),
 * list, custom view and a button bar. A button calls its listener with DialogInterface.BUTTON_*
 * and then dismisses the dialog; a null listener only dismisses it. Built with the Builder.
 */
public class AlertDialog extends Dialog
{
    /**
     * Looked up once in the constructor, so create() and callers share the same list instance.
     */
    private final ListView mListView;

    /**
     * Private, so a dialog is only made by Builder.create().
     */
    private AlertDialog(Context context)
    {
        super(context);
        // Android requires window features before setContentView; reversing these two calls throws
        // at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog);
        mListView = (ListView) findViewById(R.id.alert_list);
    }


    /**
     * Exists from create() on, also when no list was set (it is then hidden).
     */
    public ListView getListView()
    {
        return mListView;
    }


    /**
     * Null hides the view entirely, while an empty string keeps it visible with no text.
     */
    private void showText(int viewId, CharSequence text)
    {
        TextView view = (TextView) findViewById(viewId);
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }


    /**
     * Buttons go left to right in the order added. The platform ids (button1 positive, button2
     * negative, button3 neutral) are kept.
     */
    private void addButton(final int which, CharSequence text, int styleRes, final DialogInterface.OnClickListener listener)
    {
        // A button whose text was never set is not created at all, so an unset button leaves no
        // gap in the bar.
        if (text == null)
        {
            return;
        }
        // The style attribute is passed as the default style, giving a borderless button before
        // any text appearance is applied.
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        if (styleRes != 0)
        {
            // The style gives the text look (colour, weight) of the button.
            button.setTextAppearance(getContext(), styleRes);
        }
        // Every value other than positive or negative, including BUTTON_NEUTRAL, gets button3.
        switch (which)
        {
            case BUTTON_POSITIVE:
                button.setId(android.R.id.button1);
                break;
            case BUTTON_NEGATIVE:
                button.setId(android.R.id.button2);
                break;
            default:
                button.setId(android.R.id.button3);
                break;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // The listener runs while the dialog is still showing, so it can read views
                    // such as R.id.message before dismiss.
                    listener.onClick(AlertDialog.this, which);
                }
                dismiss();
            }
        });
        ((ViewGroup) findViewById(R.id.alert_buttons)).addView(button);
    }


    /**
     * Setters return the builder for chaining and may be called in any order before create().
     */
    public static class Builder
    {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private CharSequence mNeutralText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;
        private DialogInterface.OnClickListener mNeutralListener;
        private int mPositiveButtonStyle;
        private ListAdapter mAdapter;
        private DialogInterface.OnClickListener mItemListener;
        private boolean[] mCheckedItems;
        private DialogInterface.OnMultiChoiceClickListener mMultiChoiceListener;
        private View mView;

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder setTitle(CharSequence title)
        {
            mTitle = title;
            return this;
        }

        /**
         * Resolved through getText, so styled text in the resource is kept.
         */
        public Builder setTitle(int titleId)
        {
            return setTitle(mContext.getText(titleId));
        }

        /**
         * "" still shows the message view, so the text can be set later through R.id.message.
         */
        public Builder setMessage(CharSequence message)
        {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId)
        {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        /**
         * Only a resource id form exists for the neutral button.
         */
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener)
        {
            mNeutralText = mContext.getText(textId);
            mNeutralListener = listener;
            return this;
        }

        /**
         * Text appearance style for the positive button only; 0 leaves the plain button.
         */
        public Builder setPositiveButtonStyle(int styleRes)
        {
            mPositiveButtonStyle = styleRes;
            return this;
        }

        /**
         * With a listener, a row tap calls it with the row's position and dismisses the dialog.
         * Without one the tap leaves the dialog open (e.g. for a list in multiple choice mode).
         */
        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener)
        {
            mAdapter = adapter;
            mItemListener = listener;
            return this;
        }

        /**
         * The list is in multiple choice mode with checkedItems (may be null) applied; a listener
         * hears each toggle.
         */
        public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener)
        {
            // Replaces any adapter given to setAdapter, since both write mAdapter and the last
            // call wins.
            mAdapter = ArrayAdapter.createFromResource(mContext, itemsId, android.R.layout.select_dialog_multichoice);
            mCheckedItems = checkedItems;
            mMultiChoiceListener = listener;
            return this;
        }

        public Builder setView(View view)
        {
            mView = view;
            return this;
        }

        public AlertDialog create()
        {
            final AlertDialog dialog = new AlertDialog(mContext);
            dialog.showText(R.id.alert_title, mTitle);
            dialog.showText(R.id.message, mMessage);

            final ListView list = dialog.getListView();
            // With no adapter the list stays in the layout but is hidden; setAdapter(null) on it
            // is harmless.
            list.setVisibility(mAdapter == null ? View.GONE : View.VISIBLE);
            list.setAdapter(mAdapter);
            // Either a listener or initial checks is enough to switch the list to multiple choice;
            // otherwise taps do not toggle checks.
            if (mMultiChoiceListener != null || mCheckedItems != null)
            {
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            if (mCheckedItems != null)
            {
                // Entry i checks row i: {true, false, true} checks rows 0 and 2 and leaves row 1
                // clear.
                for (int i = 0; i < mCheckedItems.length; i++)
                {
                    list.setItemChecked(i, mCheckedItems[i]);
                }
            }
            final DialogInterface.OnClickListener itemListener = mItemListener;
            final DialogInterface.OnMultiChoiceClickListener multiChoiceListener = mMultiChoiceListener;
            // With neither listener no click listener is attached, so tapping a row does nothing
            // and the dialog stays open.
            if (itemListener != null || multiChoiceListener != null)
            {
                list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // When both listeners are present the multi-choice one wins and the plain
                        // item listener is never called.
                        if (multiChoiceListener != null)
                        {
                            // In multiple choice mode ListView toggles the row before calling this
                            // listener, so isItemChecked gives the state after the tap.
                            multiChoiceListener.onClick(dialog, position, list.isItemChecked(position));
                        }
                        else
                        {
                            // The position is passed as the which argument, and the dialog closes
                            // only after the listener returns.
                            itemListener.onClick(dialog, position);
                            dialog.dismiss();
                        }
                    }
                });
            }

            // The custom area is hidden when no view was given, so it takes no space in the
            // layout.
            ViewGroup custom = (ViewGroup) dialog.findViewById(R.id.alert_custom);
            if (mView != null)
            {
                custom.addView(mView);
            }
            else
            {
                custom.setVisibility(View.GONE);
            }

            // addButton appends to the bar, so with all three set they read neutral, negative,
            // positive from left to right.
            dialog.addButton(BUTTON_NEUTRAL, mNeutralText, 0, mNeutralListener);
            dialog.addButton(BUTTON_NEGATIVE, mNegativeText, 0, mNegativeListener);
            // Only the positive button receives a style; the other two pass 0 and stay plain.
            dialog.addButton(BUTTON_POSITIVE, mPositiveText, mPositiveButtonStyle, mPositiveListener);
            return dialog;
        }
    }
}
