import org.microemu.app.Headless;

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

	/** Waits up to ten seconds for the condition; fails the test if it never holds. */
	public static void waitFor(String what, Condition condition) {
		for (int i = 0; i < 200; i++) {
			if (condition.holds())
				return;
			sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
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
}
