// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// a plain MIDP 2.0 Canvas that switches itself to full-screen mode, nothing else.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

   protected FullCanvas() {
      setFullScreenMode(true);
   }
}
