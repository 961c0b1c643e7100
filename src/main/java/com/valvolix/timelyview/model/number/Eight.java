/*
 * Supplies one shared Figure built from a fixed table of thirteen x/y float pairs. The single
 * instance is created when the class initializes, and getInstance returns that same object on
 * every call.
 */
package com.valvolix.timelyview.model.number;

import com.valvolix.timelyview.model.core.Figure;

public class Eight extends Figure {
    /**
     * Rows are grouped by blank lines into two runs of four and a final run of five, and the last
     * row repeats the first.
     */
    private static final float POINTS[][] = {
            {0.55801105F, 0.53038675F},
            {0.24309392F, 0.5248619F},
            {0.24309392F, 0.10497238F},
            {0.55801105F, 0.10497238F},

            {0.8508287F, 0.10497238F},
            {0.8508287F, 0.53038675F},
            {0.55801105F, 0.53038675F},
            {0.24309392F, 0.53038675F},

            {0.19889502F, 0.98895025F},
            {0.55801105F, 0.98895025F},
            {0.8508287F, 0.98895025F},
            {0.8508287F, 0.53038675F},
            {0.55801105F, 0.53038675F}};
    private static Eight INSTANCE = new Eight();

    protected Eight() {
        super(POINTS);
    }

    public static Eight getInstance() {
        return INSTANCE;
    }
}
