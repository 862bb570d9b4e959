import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs of the fight on one MIDlet, in order: a new game, the hero's controls, the opponent, pause,
 * leave and resume. The rules after them work on the paused fight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends Phone {
	private static final int RED = 0xff0000;

	@BeforeClass
	public static void startSuite() throws Exception {
		start();
		waitForStage(11, 8000);
	}

	// waits for the hero to stand, then holds the key until the hero takes the action
	private static void act(int key, int action) throws InterruptedException {
		waitFor("the hero to stand", 5000, () -> hero.action == 0);
		pressUntil(key, "hero action " + action, () -> hero.action == action);
	}

	// sets the hero's power once it stands, then holds the key until it takes the action; again if a
	// hit on the hero came between, since that raises its power
	private static void actWithPower(int key, int action, int power) throws InterruptedException {
		int hp;
		do {
			waitFor("the hero to stand", 5000, () -> hero.action == 0 && !is("heroShotFlying"));
			hp = hero.hp;
			hero.power = power;
			pressUntil(key, "hero action " + action, () -> hero.action == action);
		} while (hero.hp != hp);
	}

	private static void pauseFight() throws InterruptedException {
		if (!is("paused")) {
			press(MENU);
		}
		assertTrue(is("paused"));
	}

	@Test
	public void job03NewGameSelectsAFighterAndLoadsTheFight() throws Exception {
		press(FIRE);
		waitForStage(10, 1000);
		waitForStage(5, 3000);
		assertEquals(1, getInt("heroChar"));
		press(UP);
		assertEquals("up from the first fighter wraps to the last", 4, getInt("heroChar"));
		press(DOWN);
		assertEquals(1, getInt("heroChar"));
		press(DOWN);
		assertEquals(2, getInt("heroChar"));
		press(GAME);
		waitForStage(14, 5000);
		assertEquals("hero 2 meets fighter 1 first", 1, getInt("enemyChar"));
		assertNotNull(((Object[]) get("heroImages"))[27]);
		assertNotNull(((Object[]) get("enemyImages"))[1]);
		assertNotNull(((Object[]) get("mapImage"))[3]);
		waitFor("the countdown to pass 三", 3000, () -> getInt("stageTimer") < 90);
		waitForStage(1, 5000);
		assertEquals(100, hero.hp);
		assertEquals(100, enemy.hp);
	}

	@Test
	public void job04HeroMovesAttacksAndHits() throws Exception {
		int x = hero.x;
		hold(RIGHT, 300);
		assertTrue("walks right", hero.x > x);
		x = hero.x;
		hold(LEFT, 300);
		assertTrue("walks left", hero.x < x);
		act(53, 2);
		act(48, 5);
		act(50, 3);
		waitFor("the hero in the air", 1000, () -> hero.y < getInt("groundY"));
		pressUntil(FIRE, "the jump attack", () -> hero.action == 8);
		act(49, 9);
		act(51, 10);
		act(56, 13);
		actWithPower(35, 12, 40);
		assertEquals("a shot costs 10 power", 30, hero.power);
		// the super hits on its fifth frame at any distance
		int hp = enemy.hp;
		for (int tries = 0; tries < 3 && enemy.hp == hp; tries++) {
			actWithPower(42, 11, 30);
			assertEquals("a super costs 30 power", 0, hero.power);
			waitFor("the super to end", 5000, () -> hero.action != 11);
		}
		assertTrue("the hit lowers the opponent's hp", enemy.hp < hp);
		assertTrue("and raises the hero's power", hero.power > 0);
		waitFor("the opponent's hp bar to shrink", 1000, () -> pixel(169, 13) != RED && pixel(110, 13) == RED);
	}

	@Test
	public void job05OpponentActsByItselfAndAnswersAStreakWithASuper() throws Exception {
		// every pattern of the opponent holds a punch, a kick or a shot
		waitFor("the opponent to attack", 10000, () -> enemy.action == 2 || enemy.action == 5
				|| enemy.action == 12);
		// five hero hits with no answer, and 30 power: the opponent's next step is a super, unless a
		// shot still in flight hits the hero first and so ends the streak
		for (int tries = 0; tries < 3 && enemy.action != 11; tries++) {
			waitFor("the fighters to stand", 5000, () -> enemy.action == 0 && hero.action == 0
					&& !is("enemyShotFlying"));
			set("hitStreak", (short) 5);
			enemy.power = 30;
			waitFor("the opponent's super", 5000, () -> enemy.action == 11 || getInt("hitStreak") == 0);
		}
		assertEquals(11, enemy.action);
		assertEquals("the super knocks the hero down at once", 6, hero.action);
		assertEquals(0, getInt("hitStreak"));
	}

	@Test
	public void job08PauseFreezesTheFight() throws Exception {
		waitFor("the hero to stand", 5000, () -> hero.action == 0);
		press(MENU);
		assertTrue(is("pause"));
		int x = hero.x;
		int frame = hero.frame;
		int enemyX = enemy.x;
		int enemyFrame = enemy.frame;
		hold(RIGHT, 500);
		assertEquals(x, hero.x);
		assertEquals(frame, hero.frame);
		assertEquals(enemyX, enemy.x);
		assertEquals(enemyFrame, enemy.frame);
		press(MENU);
		assertFalse(is("pause"));
		waitFor("the fight to go on", 3000, () -> hero.frame != frame || enemy.frame != enemyFrame
				|| enemy.x != enemyX);
	}

	@Test
	public void job09LeaveToTheTitleAndResumeTheRound() throws Exception {
		enemy.hp = 77;
		int round = getInt("round");
		press(GAME);
		assertEquals(11, stage());
		assertNull("the fight's images are freed", ((Object[]) get("heroImages"))[1]);
		assertEquals("开始游戏", menuItem());
		// in a fight the menu wraps over all seven entries, still skipping entry 4
		int[] right = { 1, 2, 3, 5, 6, 0 };
		for (int i = 0; i < right.length; i++) {
			press(RIGHT);
			assertEquals(right[i], MainScreen.menuIndex);
		}
		press(LEFT);
		assertEquals("返回游戏", menuItem());
		press(FIRE);
		waitForStage(1, 2000);
		waitFor("the images to reload", 10000, () -> ((Object[]) get("enemyImages"))[27] != null);
		assertNotNull(((Object[]) get("heroImages"))[1]);
		assertEquals(77, enemy.hp);
		assertEquals(round, getInt("round"));
	}

	@Test
	public void ruleDamageAndPower() throws Exception {
		pauseFight();
		set("heroShotFlying", false);
		set("heroBulletFlying", false);
		set("enemyShotFlying", false);
		// hero on the opponent: {hero action, opponent action, shot flying, hp lost, hero power, opponent power}
		int[][] onEnemy = { { 2, 0, 0, 2, 2, 4 }, { 2, 13, 0, 1, 1, 8 }, { 0, 4, 1, 5, 2, 4 },
				{ 0, 13, 1, 3, 1, 8 }, { 11, 6, 0, 20, 2, 4 } };
		for (int[] hit : onEnemy) {
			hero.action = hit[0];
			enemy.action = hit[1];
			set("heroShotFlying", hit[2] == 1);
			hero.power = 0;
			enemy.power = 0;
			enemy.hp = 100;
			set("heroAttackArmed", true);
			call("onEnemyHit");
			assertArrayEquals(hit, new int[] { hit[0], hit[1], hit[2], 100 - enemy.hp, hero.power, enemy.power });
			call("onEnemyHit");
			assertEquals("one attack deals its damage once", 100 - hit[3], enemy.hp);
		}
		// the opponent on the hero
		int[][] onHero = { { 4, 2, 0, 2, 4, 2 }, { 13, 2, 0, 1, 8, 1 }, { 4, 12, 1, 5, 4, 2 },
				{ 13, 12, 1, 3, 8, 1 }, { 6, 11, 0, 20, 4, 2 } };
		for (int[] hit : onHero) {
			hero.action = hit[0];
			enemy.action = hit[1];
			set("enemyShotFlying", hit[2] == 1);
			hero.power = 0;
			enemy.power = 0;
			hero.hp = 100;
			set("hitStreak", (short) 3);
			set("enemyAttackArmed", true);
			call("onHeroHit");
			assertArrayEquals(hit, new int[] { hit[0], hit[1], hit[2], 100 - hero.hp, hero.power, enemy.power });
			assertEquals(0, getInt("hitStreak"));
		}
		// power never passes 90
		hero.power = 89;
		enemy.power = 88;
		hero.action = 2;
		enemy.action = 0;
		set("heroShotFlying", false);
		set("heroAttackArmed", true);
		call("onEnemyHit");
		assertEquals(90, hero.power);
		assertEquals(90, enemy.power);
	}

	@Test
	public void ruleHitTestsAreStrictOnEveryEdge() throws Exception {
		assertFalse((Boolean) call("isInRange", 10, 10, 5));
		assertTrue((Boolean) call("isInRange", 11, 10, 5));
		assertTrue((Boolean) call("isInRange", 14, 10, 5));
		assertFalse((Boolean) call("isInRange", 15, 10, 5));
		assertTrue((Boolean) call("boxesOverlap", 12, 12, 10, 10, 5, 5));
		assertFalse((Boolean) call("boxesOverlap", 10, 12, 10, 10, 5, 5));
		assertFalse((Boolean) call("boxesOverlap", 15, 12, 10, 10, 5, 5));
		assertFalse((Boolean) call("boxesOverlap", 12, 10, 10, 10, 5, 5));
		assertFalse((Boolean) call("boxesOverlap", 12, 15, 10, 10, 5, 5));
	}

	@Test
	public void ruleThirdMeleeHitKnocksDown() throws Exception {
		pauseFight();
		int heroChar = getInt("heroChar");
		int enemyChar = getInt("enemyChar");
		// the hero punches facing right, its hit point in the middle of the standing opponent's body
		hero.direction = 1;
		enemy.action = 0;
		int[] body = MainScreen.bodies[0][enemyChar];
		hero.x = enemy.x + getInt("enemyOffsetX") + body[0] + body[1] / 2 - getInt("heroOffsetX")
				- MainScreen.punchPoint[heroChar][0];
		hero.action = 2;
		set("enemyHitCount", 2);
		call("checkHeroAttacks");
		assertNotEquals("the second hit staggers or is blocked", 6, enemy.action);
		enemy.action = 0;
		enemy.hp = 100;
		set("heroAttackArmed", true);
		set("enemyHitCount", 3);
		call("checkHeroAttacks");
		assertEquals("the third knocks down", 6, enemy.action);
		assertEquals(98, enemy.hp);
		assertEquals(1, getInt("enemyHitCount"));
		// the opponent's third punch on the hero
		enemy.direction = 1;
		hero.action = 0;
		body = MainScreen.bodies[0][heroChar];
		enemy.x = hero.x + getInt("heroOffsetX") + body[0] + body[1] / 2 - getInt("enemyOffsetX")
				- MainScreen.punchPoint[enemyChar][0];
		enemy.action = 2;
		set("heroHitCount", 3);
		call("checkEnemyAttacks");
		assertEquals(6, hero.action);
	}

	@Test
	public void ruleShotKnocksAJumpingFighterDown() throws Exception {
		pauseFight();
		int heroChar = getInt("heroChar");
		int enemyChar = getInt("enemyChar");
		ScreenMetrics shot = (ScreenMetrics) get("heroShot");
		shot.direction = 1;
		shot.width = 20;
		shot.height = 20;
		hero.action = 0;
		aimAtEnemy(shot, 9, enemyChar);
		call("checkHeroAttacks");
		assertEquals("a back jump falls", 6, enemy.action);
		assertFalse("the shot ends on contact", is("heroShotFlying"));
		aimAtEnemy(shot, 0, enemyChar);
		call("checkHeroAttacks");
		assertTrue("a grounded opponent blocks or staggers", enemy.action == 13 || enemy.action == 4);
		// the opponent's shot on the hero in a forward jump
		shot = (ScreenMetrics) get("enemyShot");
		shot.direction = 1;
		shot.width = 20;
		enemy.action = 0;
		hero.action = 10;
		int[] body = MainScreen.bodies[10][heroChar];
		shot.x = hero.x + getInt("heroOffsetX") + body[0] + body[1] / 2 - shot.width;
		shot.y = hero.y + getInt("heroOffsetY") - hero.height / 2;
		set("enemyShotFlying", true);
		call("checkEnemyAttacks");
		assertEquals(6, hero.action);
		assertFalse(is("enemyShotFlying"));
	}

	// the opponent takes the action, and the hero's shot reaches the middle of its body
	private static void aimAtEnemy(ScreenMetrics shot, int action, int enemyChar) {
		enemy.action = action;
		int[] body = MainScreen.bodies[action][enemyChar];
		shot.x = enemy.x + getInt("enemyOffsetX") + body[0] + body[1] / 2 - shot.width;
		shot.y = enemy.y + getInt("enemyOffsetY") - enemy.height / 2 - shot.height / 2;
		set("heroShotFlying", true);
	}

	@Test
	public void ruleEachHeroMeetsTheOtherThreeInOrder() throws Exception {
		pauseFight();
		int[][] order = { { 2, 4, 3 }, { 1, 4, 3 }, { 4, 2, 1 }, { 2, 1, 3 } };
		for (int heroChar = 1; heroChar <= 4; heroChar++) {
			set("heroChar", heroChar);
			for (int level = 1; level <= 3; level++) {
				set("level", level);
				call("setupStage");
				assertEquals("hero " + heroChar + " level " + level, order[heroChar - 1][level - 1],
						getInt("enemyChar"));
			}
		}
	}
}
