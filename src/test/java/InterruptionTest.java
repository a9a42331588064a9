import static org.junit.Assert.*;

import org.junit.Test;

/** An interruption (a call) in a level: the game stops with its sound, and comes back on the pause menu. */
public class InterruptionTest {
	@Test
	public void interruptedLevelComesBackPaused() {
		Phone.toLevel();
		Phone.key(Phone.RIGHT);

		// the headless phone has no audio line: mark the level music as playing
		SoundManager sound = SoundManager.getInstance();
		sound.playing[GameCanvas.worldIndex] = true;
		GameCanvas.instance.hideNotify();
		// 200 is the paused state that hideNotify switches to.
		assertEquals(200, GameCanvas.state);
		assertTrue(GameCanvas.instance.paused);
		assertFalse(sound.playing[GameCanvas.worldIndex]);
		int x = RunnerController.currentPosX;
		Phone.sleep(500);
		// The position is unchanged after 500 ms, so the level does not advance while paused.
		assertEquals(x, RunnerController.currentPosX);

		// back: the paused screen waits for a key, then the pause menu of the level shows
		GameCanvas.instance.showNotify();
		Phone.sleep(300);
		// showNotify alone does not leave state 200; a key is needed.
		assertEquals(200, GameCanvas.state);
		Phone.key(Phone.FIRE);
		Phone.waitState(4);
		assertFalse(GameCanvas.instance.paused);
		assertEquals(x, RunnerController.currentPosX);

		// resume goes on with the level
		Phone.press(Phone.FIRE);
		Phone.waitState(2);
		Phone.waitFor("running again", () -> { Phone.key(Phone.RIGHT); return RunnerController.currentPosX > x; });
	}
}
