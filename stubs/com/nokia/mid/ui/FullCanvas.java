/*
 * Stand-in for Nokia's UI API, which no package registry serves. It holds only what the game
 * uses: a Canvas that the game puts into full screen mode itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Not full screen by itself, unlike Nokia's FullCanvas.
 */
public abstract class FullCanvas extends Canvas {
}
