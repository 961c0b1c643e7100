/*
 * Supplies one shared Figure built from a fixed table of thirteen x/y float pairs. The instance is
 * created eagerly when the class loads, and getInstance always hands back that one object.
 */
package com.valvolix.timelyview.model.number;

import com.valvolix.timelyview.model.core.Figure;

public class Five extends Figure {

    /**
     * Values are not held to 0..1, since two y values in the third group exceed 1. Equal rows in
     * the first two groups are kept as written.
     */
    private static final float POINTS[][] = {
            {0.80662984F, 0.110497236F},
            {0.50276244F, 0.110497236F},
            {0.50276244F, 0.110497236F},
            {0.50276244F, 0.110497236F},

            {0.39779004F, 0.43093923F},
            {0.39779004F, 0.43093923F},
            {0.39779004F, 0.43093923F},
            {0.5359116F, 0.3646409F},

            {0.80110496F, 0.46961325F},
            {0.80110496F, 0.71270716F},
            {0.77348065F, 1.0110497F},
            {0.3756906F, 1.0939226F},

            {0.24861878F, 0.8508287F}
    };
    private static Five INSTANCE = new Five();

    protected Five() {
        super(POINTS);
    }

    public static Five getInstance() {
        return INSTANCE;
    }
}
