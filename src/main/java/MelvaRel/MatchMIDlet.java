/*
 * Hosts the match as a MIDlet: the first start builds a GameCanvas, shows it and starts it, and
 * destroy stops it.
 */
package MelvaRel;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MatchMIDlet extends MIDlet {

	private GameCanvas canvas;

	/**
	 * Make the canvas once, show it and start the match
	 */
	protected void startApp() throws MIDletStateChangeException {
		// Later startApp calls, such as after a pause, keep the running canvas.
		if (canvas != null) return;
		try {
			canvas = new GameCanvas();
		}
		catch (IOException e) {
			throw new MIDletStateChangeException(e.getMessage());
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) canvas.stop();
	}

}
