package com.valvolix.number.adapters;

import android.content.Context;

/**
 * Wheel adapter for the whole numbers from min to max, both included.
 */
public class NumericWheelAdapter {

    private final int minValue;
    private final int maxValue;

    /**
     * @param context  the caller's context (kept for the callers' signature, not needed here)
     * @param minValue the first number shown
     * @param maxValue the last number shown
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * @return how many numbers the wheel holds
     */
    public int getItemsCount() {
        // Max keeps the count at 0 when min exceeds max; e.g. 5..9 gives 5.
        return Math.max(0, maxValue - minValue + 1);
    }

    /**
     * @param index the item's index, 0 for min
     * @return the number at that index as text, or null when the index is out of range
     */
    public String getItemText(int index) {
        // Out-of-range indexes give null, which the wheel skips when drawing.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return Integer.toString(minValue + index);
    }
}
