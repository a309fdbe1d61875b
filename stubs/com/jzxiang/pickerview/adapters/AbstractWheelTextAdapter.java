// Stand-in for pickerview's AbstractWheelTextAdapter: the base of a wheel adapter that shows one
// text an item; subclasses say how many items there are and the text of each.
package com.jzxiang.pickerview.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {
    protected Context context;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);
}
