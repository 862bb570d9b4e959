/*
 * Plays one MIDlet in name order, so each job starts from the stage the last one reached. It wins
 * a round by knockout, then loses one and wins one on time, which takes the match and moves to
 * level 2. Four more knockouts finish levels 2 and 3 and end the game at the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rounds, matches and levels won by hero 1, in order on one MIDlet. The hp or the clock is set
 * before the step that decides, so that a round takes seconds, not minutes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundsTest extends Phone {
	/**
	 * Colour sampled at (8, 20); the first job checks that it is absent before any round is won
	 * and present after one.
	 */
	private static final int ORANGE = 0xff8000;

	@BeforeClass
	public static void startSuite() throws Exception {
		start();
		waitForStage(11, 8000);
		startFight();
	}

	/**
	 * Waits for the fight stage first, so it can follow any stage that leads back into a round.
	 * Then it zeroes the opponent's hp and expects the round-won stage within a second.
	 */
	private static void knockOut() throws InterruptedException {
		waitForStage(1, 30000);
		enemy.hp = 0;
		waitForStage(17, 1000);
	}

	@Test
	public void job06aKnockoutWinsTheRoundThenTheNextRoundStarts() throws Exception {
		assertNotEquals("no win mark yet", ORANGE, pixel(8, 20));
		knockOut();
		assertEquals(1, getInt("wins1"));
		waitForStage(19, 10000);
		assertEquals(2, getInt("round"));
		waitForStage(14, 6000);
		waitForStage(1, 6000);
		assertEquals(100, hero.hp);
		assertEquals(100, enemy.hp);
		waitFor("the win mark", 1000, () -> pixel(8, 20) == ORANGE);
	}

	@Test
	public void job06bOnTimeEqualHpLosesHigherHpWinsAndTwoWinsTakeTheMatch() throws Exception {
		// Equal hp on time gives the round to the opponent, so the later 60 to 50 is what wins it
		// back.
		decideOnTime(50, 50);
		assertEquals(18, stage());
		assertEquals(1, getInt("wins2"));
		waitForStage(19, 12000);
		waitForStage(1, 10000);
		assertEquals(3, getInt("round"));
		decideOnTime(60, 50);
		assertEquals(17, stage());
		assertEquals(2, getInt("wins1"));
		// Two wins take the match: the level rises, while wins and the round count reset.
		waitForStage(4, 10000);
		waitForStage(16, 6000);
		assertEquals(2, getInt("level"));
		waitForStage(1, 10000);
		assertEquals("hero 1 meets fighter 4 on level 2", 4, getInt("enemyChar"));
		assertEquals(0, getInt("wins1"));
		assertEquals(0, getInt("wins2"));
		assertEquals(1, getInt("round"));
	}

	@Test
	public void job07LevelThreeWonEndsTheGame() throws Exception {
		// Two knockouts win level 2's match, and two more win level 3's, after which stage 2 leads
		// back to the title.
		knockOut();
		knockOut();
		waitForStage(16, 20000);
		assertEquals(3, getInt("level"));
		waitForStage(1, 10000);
		assertEquals(3, getInt("enemyChar"));
		knockOut();
		knockOut();
		waitForStage(2, 10000);
		waitForStage(11, 8000);
		assertEquals("开始游戏", menuItem());
		assertFalse(is("inGame"));
	}
}
