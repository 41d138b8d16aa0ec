/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: a Canvas that
 * takes the whole screen. Only what GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Allows addCommand, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
