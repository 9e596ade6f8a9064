/*
 * Shared colour constants for the user interface. Several names alias DCR_LIGHTGRAY (223, 223,
 * 223), so changing it also changes the gray, background and table-selection colours.
 */
package com.brilevel.ui;

import java.awt.Color;

public class BrilevelDefines {
    
    // Main text color, ontable data etc.
    public static final Color DCR_BLUE = new Color(7, 37, 71);
    public static final Color DCR_LIGHTGRAY = new Color(0xdf,0xdf,0xdf);
    public static final Color DCR_GRAY = DCR_LIGHTGRAY;
    
    public static final Color DCR_BLACK = new Color(0,0,0);
    public static final Color DCR_BACKGROUND = DCR_LIGHTGRAY;
    public static final Color DCR_SHADOW = new Color(128,128,128);
    /**
     * A mid gray slightly lighter than DCR_SHADOW (128).
     */
    public static final Color DCR_DELCRYPTAINER = new Color(138,138,138);
    public static final Color DCR_TBL_SELECT = DCR_GRAY;
    public static final Color DCR_TRANSLATED_CRYPTAINER = Color.red;
    public static final Color DCR_BLANK = Color.WHITE;
    
}
