package com.valvolix.spinner.model;

/**
 * One sector of the lucky wheel.
 */
public class SpinnerItem {

    /** Text drawn in the sector; SpinnerActivity pays it as the earned amount. */
    public String text;

    /** Drawable resource id of the sector's icon, 0 for none. */
    public int icon;

    /** Sector colour as an ARGB int. */
    public int color;
}
