/*
 * Starts one MIDlet, enters the fight from the title, then loses a round by knockout and the next
 * on time; after the second loss the game leaves the fight for the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A match lost: a knockout, then a round lost on time, ends the game.
 */
public class LossTest extends Phone {

	@BeforeClass
	public static void startSuite() throws Exception {
		start();
		waitForStage(11, 8000);
		startFight();
	}

	@Test
	public void job07TwoLostRoundsEndTheGame() throws Exception {
		hero.hp = 0;
		waitForStage(18, 5000);
		assertEquals(1, getInt("wins2"));
		waitForStage(19, 6000);
		waitForStage(1, 10000);
		// The hero's 40 hp, under the opponent's 50 when the clock runs out, loses the round.
		decideOnTime(40, 50);
		assertEquals(18, stage());
		waitForStage(3, 10000);
		assertTrue("时间到", is("timeUp"));
		waitForStage(11, 8000);
		assertEquals("开始游戏", menuItem());
		assertFalse(is("inGame"));
	}
}
