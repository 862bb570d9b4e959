/*
 * Runs the title jobs in name order on one MIDlet that is started once, so each test starts where
 * the last one left the menu. Job02 ends on index 0, help and about return to stage 11 on their
 * own entries, and sound leaves the cursor on its entry. Each of those leaves the next job one
 * RIGHT press from its entry. The menu is read through MainScreen's static menuIndex and the
 * menuItems array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs of the title: start, the menu, help, about, sound and exit, in that order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

	@BeforeClass
	public static void startSuite() throws Exception {
		start();
	}

	/**
	 * Read by reflection from the screen's player field; after exit it is null, as job13 checks.
	 */
	private static Player player() {
		return (Player) get("player");
	}

	@Test
	public void job01StartShowsSplashThenTitleWithMusic() throws Exception {
		// 40logo, then sp, in the middle of the screen
		waitFor("the 40logo splash", 2000, () -> pixel(88, 110) == 0x00a0c8);
		waitFor("the sp splash", 3000, () -> pixel(88, 110) == 0xc86400);
		waitForStage(11, 3000);
		assertEquals("开始游戏", menuItem());
		// The splash image is let go once the title shows.
		assertNull(get("logoImage"));
		waitFor("the title image", 1000, () -> pixel(88, 20) == 0x282878);
		assertEquals(Player.STARTED, player().getState());
		Thread.sleep(1000);
		assertEquals("the tune loops", Player.STARTED, player().getState());
	}

	@Test
	public void job02TitleMenuWrapsAndSkipsTheSecondSoundEntry() throws Exception {
		// Going right, index 4 is skipped from 3 to 5, and 5 wraps to 0; going left, 0 wraps to 5
		// and 4 is skipped again.
		String[] right = { "游戏帮助", "关于游戏", "声音关闭", "退出游戏", "开始游戏" };
		int[] rightIndex = { 1, 2, 3, 5, 0 };
		for (int i = 0; i < right.length; i++) {
			press(RIGHT);
			assertEquals(rightIndex[i], MainScreen.menuIndex);
			assertEquals(right[i], menuItem());
		}
		int[] leftIndex = { 5, 3, 2, 1, 0 };
		for (int i = 0; i < leftIndex.length; i++) {
			press(LEFT);
			assertEquals(leftIndex[i], MainScreen.menuIndex);
		}
		assertEquals(11, stage());
	}

	@Test
	public void job10HelpMenuAndPages() throws Exception {
		// Moves from 开始游戏, where job02 left the cursor, to 游戏帮助.
		press(RIGHT);
		press(FIRE);
		assertEquals(13, stage());
		// Help pages 3 and 4 are the help menu's two entries. GAME opens page 1 or 2, MENU on a
		// page returns to the entry that opened it, and MENU on the help menu returns to the
		// title.
		assertEquals("help menu on 按键说明", 3, getInt("helpPage"));
		press(DOWN);
		assertEquals("help menu on 游戏描述", 4, getInt("helpPage"));
		press(UP);
		assertEquals(3, getInt("helpPage"));
		press(GAME);
		assertEquals("按键说明 page", 1, getInt("helpPage"));
		press(MENU);
		assertEquals(3, getInt("helpPage"));
		press(DOWN);
		press(GAME);
		assertEquals("游戏描述 page", 2, getInt("helpPage"));
		press(MENU);
		assertEquals(4, getInt("helpPage"));
		press(MENU);
		assertEquals(11, stage());
	}

	@Test
	public void job11AboutAndBack() throws Exception {
		press(RIGHT);
		assertEquals("关于游戏", menuItem());
		press(FIRE);
		assertEquals(12, stage());
		press(MENU);
		assertEquals(11, stage());
	}

	@Test
	public void job12SoundOffAndOn() throws Exception {
		// From 关于游戏, which job11 left selected.
		press(RIGHT);
		assertEquals("声音关闭", menuItem());
		press(FIRE);
		assertEquals("声音开启", menuItem());
		waitFor("the player to stop", 1000, () -> player().getState() != Player.STARTED);
		press(FIRE);
		assertEquals("声音关闭", menuItem());
		waitFor("the player to start", 1000, () -> player().getState() == Player.STARTED);
	}

	@Test
	public void job13ExitDestroysTheMidlet() throws Exception {
		press(RIGHT);
		assertEquals("退出游戏", menuItem());
		// Sends the press alone, with no wait on the screen's key flag and no release, because the
		// test next waits for the host to leave the MIDlet.
		display().keyPressed(FIRE);
		waitFor("the host to leave the MIDlet", 2000, () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet);
		assertNull(get("player"));
		// The MainScreen that start() captured is no longer the one shown.
		assertNotSame(screen, current());
	}
}
