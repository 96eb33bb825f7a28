/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which no registry serves: gives a
 * DirectGraphics over a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's DirectUtils also creates images; this one does not.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
