/*
 * Supplies one shared Figure built from a table of thirteen x/y float pairs. A single instance is
 * made at class load and returned by getInstance on each call.
 */
package com.valvolix.timelyview.model.number;

import com.valvolix.timelyview.model.core.Figure;

public class Two extends Figure {
    /**
     * Rows are not grouped by blank lines. The tenth and eleventh rows are equal, and so are the
     * twelfth and thirteenth.
     */
    private static final float POINTS[][] = {
            {0.30939227F, 0.3314917F},
            {0.32596686F, 0.011049724F},
            {0.7900553F, 0.022099448F},
            {0.7983425F, 0.33701658F},
            {0.7983425F, 0.43093923F},
            {0.71823204F, 0.5414365F},
            {0.5966851F, 0.67403316F},
            {0.519337F, 0.76243097F},
            {0.4088398F, 0.8563536F},
            {0.31491712F, 0.97790056F},
            {0.31491712F, 0.97790056F},
            {0.8121547F, 0.97790056F},
            {0.8121547F, 0.97790056F}
    };
    private static Two INSTANCE = new Two();

    protected Two() {
        super(POINTS);
    }

    public static Two getInstance() {
        return INSTANCE;
    }
}
