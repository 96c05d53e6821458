/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves.
 * Written from how TrainRunCanvas uses it: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand and setCommandListener here do not throw
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
