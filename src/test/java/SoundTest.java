import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound on and off: the title music plays; turning the sound off in the options silences everything, and the pause menu turns it on again. */
public class SoundTest {
	static boolean anyPlaying() {
		SoundManager sound = SoundManager.getInstance();
		for (int i = 0; i < sound.playerCount; i++)
			if (sound.playing[i] || sound.players[i] != null && sound.players[i].getState() == Player.STARTED)
				return true;
		return false;
	}

	@Test
	public void soundOffSilencesAndOnPlaysAgain() {
		Phone.toMainMenu(); // answers yes to the sound question
		SoundManager sound = SoundManager.getInstance();
		assertTrue(GameCanvas.toggles[0]);
		assertEquals(8, sound.currentTrack); // the title music, still on in the menu
		assertTrue(sound.playing[8]); // set once the player's start() returned

		// options: sound off stops the music and every effect
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(2, MenuScreen.menuState);
		Phone.press(Phone.FIRE);
		assertFalse(GameCanvas.toggles[0]);
		assertFalse(anyPlaying());
		Phone.press(Phone.DOWN); // a menu effect
		assertFalse(anyPlaying());

		// the world map asks for its music: nothing plays while the sound is off
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.LEFT);
		Phone.toWorldMap(); // Play (character 0's unlock message), Adventure
		Phone.sleep(300);
		assertFalse(anyPlaying());

		// pause menu: sound on, and back on the map its music plays
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertTrue(GameCanvas.toggles[0]);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitState(9);
		Phone.waitFor("map music", () -> sound.playing[7]);
		assertEquals(7, sound.currentTrack);
	}
}
