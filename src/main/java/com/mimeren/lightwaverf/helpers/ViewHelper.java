package com.mimeren.lightwaverf.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Static view helpers. The "Wrapper" methods pick the call that the running API level offers, as
 * ApiVersion does for the level checks.
 */
public class ViewHelper {

    private ViewHelper() {}

    /**
     * Never null: an EditText without text gives "".
     */
    public static String getTextWrapper(EditText editText) {
        Editable text = editText.getText();
        return text == null ? "" : text.toString();
    }

    /**
     * The button bar is a ViewGroup holding a TextView for the label; the icon (0 for none) is drawn
     * left of the label. The listener goes on the ViewGroup, so callers tell the bars apart by its
     * id. Calling it again relabels the bar.
     */
    public static void setupButtonBarBorderless(ViewGroup button, int textRes, int iconRes, View.OnClickListener listener) {
        TextView label = null;
        for (int i = 0; i < button.getChildCount() && label == null; i++) {
            if (button.getChildAt(i) instanceof TextView) {
                label = (TextView) button.getChildAt(i);
            }
        }
        if (label == null) {
            label = new TextView(button.getContext());
            button.addView(label);
        }
        label.setText(textRes);
        label.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        // The label must leave the click to the ViewGroup.
        label.setClickable(false);
        label.setFocusable(false);
        label.setDuplicateParentStateEnabled(true);
        button.setOnClickListener(listener);
    }

    /**
     * Before Honeycomb a view has no alpha, so a finished zero-length animation holds it instead.
     */
    public static void setAlphaWrapper(View view, float alpha) {
        if (ApiVersion.isAtleastHoneycomb()) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundWrapper(View view, Drawable background) {
        if (ApiVersion.isAtleastJellyBean()) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * rawX and rawY are screen coordinates, as MotionEvent.getRawX/getRawY give them.
     */
    public static boolean isPointInsideView(float rawX, float rawY, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Rounded to whole pixels.
     */
    public static int getDp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static float getSp(Context context, int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
