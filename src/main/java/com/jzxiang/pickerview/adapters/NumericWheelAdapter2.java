package com.jzxiang.pickerview.adapters;

import android.content.Context;

import com.jzxiang.pickerview.R;

/**
 * Shows text looked up from the month_name string array instead of numbers; each wheel index maps
 * to one entry of that array.
 */
public class NumericWheelAdapter2 extends AbstractWheelTextAdapter {

    // Default values
    public static final int DEFAULT_MAX_VALUE = 9;
    private static final int DEFAULT_MIN_VALUE = 0;

    String[] monthNames;
    // Values
    private int minValue;
    private int maxValue;

    // format
    private String format;
    private String unit;

    /**
     * Constructor
     *
     * @param context the current context
     */
    public NumericWheelAdapter2(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
        // The array is loaded again after the chained constructor already loaded it; the result is
        // the same array resource.
        monthNames = context.getResources().getStringArray(R.array.month_name);
    }

    /**
     * Constructor
     *
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericWheelAdapter2(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
        monthNames = context.getResources().getStringArray(R.array.month_name);
    }

    /**
     * Constructor
     *
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     */
    public NumericWheelAdapter2(Context context, int minValue, int maxValue, String format) {
        this(context, minValue, maxValue, format, null);
        monthNames = context.getResources().getStringArray(R.array.month_name);
    }

    /**
     * Constructor
     *
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     * @param unit value unit
     */
    public NumericWheelAdapter2(Context context, int minValue, int maxValue, String format, String unit) {
        super(context);

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.unit = unit;
        monthNames = context.getResources().getStringArray(R.array.month_name);
    }

    @Override
    public CharSequence getItemText(int index) {
        // Indices outside 0..getItemsCount()-1 yield null rather than an array lookup.
        if (index >= 0 && index < getItemsCount()) {
            // The array is indexed by value, not by index, so maxValue must stay below the array
            // length and minValue must not be negative.
            int value = minValue + index;
            return monthNames[value];
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // Inclusive range: min 0 and max 9 give 10 items. If max is below min the count is zero or
        // negative.
        return maxValue - minValue + 1;
    }
}
