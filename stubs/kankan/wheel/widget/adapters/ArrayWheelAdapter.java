/*
 * Part of the stand-in for the wheel widget library (kankan.wheel.widget), which no registry here
 * serves: the items of an array, each shown by its toString().
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends WheelAdapter {

    private final T[] mItems;

    public ArrayWheelAdapter(Context context, T[] items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public CharSequence getLabel(int index) {
        return String.valueOf(mItems[index]);
    }
}
