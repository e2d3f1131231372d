// Stand-in for the Nokia UI API's FullCanvas (no registry serves the Nokia API): a MIDP 2.0 Canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
