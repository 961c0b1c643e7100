/*
 * Supplies one shared Figure built from thirteen fixed x/y float pairs. The object is created once
 * at class initialization, and getInstance returns it to every caller.
 */
package com.valvolix.timelyview.model.number;

import com.valvolix.timelyview.model.core.Figure;

public class Four extends Figure {
    /**
     * Rows come in blank-line pairs, and most points repeat, so the thirteen entries hold only
     * five distinct positions.
     */
    private final static float POINTS[][] = {
            {0.8563536F, 0.80662984F},
            {0.8563536F, 0.80662984F},

            {0.23756906F, 0.80662984F},
            {0.23756906F, 0.80662984F},

            {0.23756906F, 0.80662984F},
            {0.71270716F, 0.13812155F},

            {0.71270716F, 0.13812155F},
            {0.71270716F, 0.13812155F},

            {0.71270716F, 0.80662984F},
            {0.71270716F, 0.80662984F},

            {0.71270716F, 0.80662984F},
            {0.71270716F, 0.98895025F},

            {0.71270716F, 0.98895025F}
    };
    private static Four INSTANCE = new Four();

    protected Four() {
        super(POINTS);
    }

    public static Four getInstance() {
        return INSTANCE;
    }
}
