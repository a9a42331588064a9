/*
 * Ties the MIDlet lifecycle to the game canvas: start shows and starts it, pause hides it, destroy
 * exits.
 */
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and starts its thread. */
public final class SushiMania extends MIDlet {
	public static SushiMania midlet;
	private GameCanvas canvas;

	public SushiMania() {
		midlet = this;
	}

	protected final void startApp() {
		// A resume after pause reuses the existing canvas.
		if (canvas == null)
			canvas = new GameCanvas();
		GameCanvas.display.setCurrent(canvas);
		canvas.start();
	}

	protected final void pauseApp() {
		canvas.hideNotify();
	}

	protected final void destroyApp(boolean unconditional) {
		GameCanvas.exitGame();
	}
}
