import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the game's MIDlet once in this JVM on MicroEmulator's headless phone (240x320, records in memory) and drives it by keys. */
public final class Phone {
	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static synchronized void start() {
		if (SushiMania.midlet == null)
			Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
					"--resizableDevice", "240", "320", "SushiMania", "--propertiesjad", "SushiMania.jad" });
	}

	/** Presses a key and waits two game ticks. */
	public static void key(int keyCode) {
		GameCanvas.instance.keyPressed(keyCode);
		sleep(300);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits up to thirty seconds for the condition; fails the test if it never holds. */
	public static void waitFor(String what, Condition condition) {
		for (int i = 0; i < 600; i++) {
			if (condition.holds())
				return;
			sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ", next state " + GameCanvas.nextState + ", key "
				+ GameCanvas.pendingKey + ", busy " + GameCanvas.busy + "; " + threads() + ")");
	}

	/** Where the game loop and the emulator's event thread stand, or that they are gone (for a timeout's message). */
	static String threads() {
		StringBuilder text = new StringBuilder();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getMethodName().equals("run") && (frame.getClassName().equals("GameCanvas") || frame.getClassName().endsWith("EventDispatcher"))) {
					StackTraceElement[] stack = thread.getValue();
					text.append(frame.getClassName()).append(' ').append(thread.getKey().getState()).append(' ')
							.append(java.util.Arrays.asList(stack).subList(0, Math.min(4, stack.length))).append("; ");
					break;
				}
		return text.toString();
	}

	public static void waitState(int state) {
		waitFor("state " + state, () -> GameCanvas.state == state && GameCanvas.nextState == -1);
	}

	/** From a fresh start: chooses the first language, turns the sound on and leaves the title for the main menu. */
	public static void toMainMenu() {
		start();
		waitState(-20);
		key(FIRE);
		waitState(-10);
		key(FIRE);
		waitState(1);
		key(FIRE);
		waitState(3);
	}

	/** Waits until the game takes keys: no state change pending, nothing loading, no dialog box still growing (in a level animating can stay true). */
	public static void ready() {
		waitFor("keys taken", () -> GameCanvas.nextState == -1 && !GameCanvas.busy && !(GameCanvas.state == 7 && GameCanvas.animating));
	}

	/** Presses a key once the game takes keys and waits until it is handled. */
	public static void press(int keyCode) {
		ready();
		key(keyCode);
		waitFor("key handled", () -> GameCanvas.pendingKey == -9999 && GameCanvas.nextState == -1);
	}

	/** From a fresh start (or the main menu, cursor on Play) to the Play menu; the first Play shows character 0's unlock message. */
	public static void toPlayMenu() {
		if (SushiMania.midlet == null)
			toMainMenu();
		press(FIRE);
		if (GameCanvas.state == 7)
			press(FIRE);
		waitFor("the Play menu", () -> GameCanvas.state == 3 && MenuScreen.menuState == 1);
	}

	/** From a fresh start (or the main menu, cursor on Play) to the world map: Play, then Adventure. */
	public static void toWorldMap() {
		toPlayMenu();
		press(FIRE);
		waitState(9);
	}

	/** From a fresh start (or the world map) into the level of the map cursor's entry: entry 0 (map 0) in a new game. */
	public static void toLevel() {
		if (SushiMania.midlet == null || GameCanvas.state != 9)
			toWorldMap();
		press(FIRE);
		waitState(2);
	}

	/** The running level's first object of the given class, or null. */
	static <T> T entity(Class<T> type) {
		for (int i = 0; GameCanvas.entities != null && i < GameCanvas.entityCount; i++)
			if (type.isInstance(GameCanvas.entities[i]))
				return type.cast(GameCanvas.entities[i]);
		return null;
	}

	/** Graphics that records the texts drawn on it. */
	static class TextGraphics extends J2SEDisplayGraphics {
		final StringBuilder texts = new StringBuilder();

		TextGraphics(J2SEMutableImage image, java.awt.Graphics2D g) {
			super(g, image);
		}

		public void drawString(String text, int x, int y, int anchor) {
			texts.append(text).append('|');
		}
	}

	/** The texts of one frame of the current screen, rendered by the game itself, each followed by '|'. */
	public static String screenText() {
		J2SEMutableImage image = new J2SEMutableImage(240, 320);
		java.awt.Graphics2D g = (java.awt.Graphics2D) image.getImage().getGraphics();
		g.setClip(0, 0, 240, 320);
		TextGraphics tg = new TextGraphics(image, g);
		synchronized (GameCanvas.instance) {
			GameCanvas.instance.render(tg);
		}
		return tg.texts.toString();
	}
}
