/*
 * Part of the stand-in for the wheel widget library (kankan.wheel.widget), which no registry here
 * serves: the items min to max, item i shown as String.format(format, min + i).
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends WheelAdapter {

    private final int mMin;
    private final int mMax;
    private final String mFormat;

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        mMin = min;
        mMax = max;
        mFormat = format;
    }

    @Override
    public int getCount() {
        return mMax - mMin + 1;
    }

    @Override
    public CharSequence getLabel(int index) {
        return String.format(mFormat, mMin + index);
    }
}
