package com.valvolix.timelyview.model.core;

/**
 * A digit's shape as the points that each digit figure passes in, in drawing order.
 */
public class Figure {
    /**
     * One row per point, in drawing order.
     */
    protected final float[][] points;

    protected Figure(float[][] points) {
        // The caller's array itself is kept, so later changes to it show through here.
        this.points = points;
    }
}
