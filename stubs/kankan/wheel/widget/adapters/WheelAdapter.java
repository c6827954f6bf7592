/*
 * Part of the stand-in for the wheel widget library (kankan.wheel.widget), which no registry here
 * serves: the common type of the item lists that WheelView.setViewAdapter takes, since callers swap a
 * numeric list for an array one on the same wheel.
 */
package kankan.wheel.widget.adapters;

public abstract class WheelAdapter {

    public abstract int getCount();

    public abstract CharSequence getLabel(int index);
}
