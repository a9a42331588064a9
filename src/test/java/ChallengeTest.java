import static org.junit.Assert.*;

import org.junit.Test;

/** A challenge run from the menu: coins counted as its score, the record shown at game over and saved in "kb_save". */
public class ChallengeTest {
	@Test
	public void coinRushRecord() {
		Phone.toPlayMenu(); // the first Play shows character 0's unlock
		RunnerController.coins = 100; // a challenge costs 20 coins
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE); // Challenges
		Phone.waitFor("challenge list", () -> MenuScreen.menuState == 8);
		Phone.press(Phone.FIRE); // Coin Rush: "play for 20 coins?"
		Phone.waitState(7);
		Phone.press(Phone.FIRE);
		Phone.waitFor("challenge run", () -> GameCanvas.state == 2 && GameCanvas.challengeMode);
		// Coin Rush is challenge 0 and plays map 58.
		assertEquals(58, GameCanvas.selectedLevel[GameCanvas.levelIndex]);
		assertEquals(0, GameCanvas.challenge);
		// 100 coins minus the 20 paid for the challenge.
		assertEquals(80, RunnerController.coins);
		// the intro dialog of the challenge
		Phone.waitState(7);
		Phone.press(Phone.FIRE);
		Phone.waitState(2);

		// run and collect coins: the score is the coins of the run
		for (int i = 0; i < 40 && RunnerController.levelCoins < 3; i++)
			Phone.key(RunnerController.grabbedLane != -1 && i % 4 == 3 ? Phone.FIRE : Phone.RIGHT);
		assertTrue(RunnerController.levelCoins >= 3);
		// levelStats[0] catches up with levelCoins over the following ticks, so it is waited for
		// rather than read at once.
		Phone.waitFor("the score counting the coins", () -> GameCanvas.levelStats[0] == RunnerController.levelCoins);

		// out of energy: the game over shows the new record
		int score = RunnerController.levelCoins;
		// Zero energy ends the run without a fall.
		RunnerController.energy = 0;
		Phone.waitFor("game over", () -> RunnerController.deathPhase == 10);
		assertEquals(score, GameCanvas.levelStats[0]);
		// levelStatsBase holds the record, so equal to the score means a new best.
		assertEquals(score, GameCanvas.levelStatsBase[0]);
		assertTrue(GameCanvas.hasBestImage);

		// leaving for the challenge list saves the record
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("challenge list", () -> GameCanvas.state == 3 && MenuScreen.menuState == 8);
		assertFalse(GameCanvas.challengeMode);
		// Cleared so that only the reload from the record store can set it back.
		GameCanvas.levelStatsBase[0] = 0;
		SaveStore.loadSlot("kb_save");
		assertEquals(score, GameCanvas.levelStatsBase[0]);
	}
}
