/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * only what GameCanvas uses, built on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
