import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The suite started in MicroEmulator's headless host, once per test class, and driven by the
 * phone's own key codes through the emulator's display, so that they arrive on its event thread
 * as a real key does. State is read from the MainScreen that the MIDlet shows.
 */
public class Phone {
	public static final int UP = -1;
	public static final int DOWN = -6;
	public static final int LEFT = -2;
	public static final int RIGHT = -5;
	public static final int FIRE = -20;
	public static final int MENU = -21;
	public static final int GAME = -22;

	public static MainScreen screen;
	public static ScreenMetrics hero;
	public static ScreenMetrics enemy;

	public static void start() throws Exception {
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--appclassloader", "system", "MainMidlet" });
			}
		}.start();
		waitFor("the MIDlet to show MainScreen", 20000, () -> current() instanceof MainScreen);
		screen = (MainScreen) current();
		hero = (ScreenMetrics) get("hero");
		enemy = (ScreenMetrics) get("enemy");
	}

	public static Object current() {
		try {
			return display().getCurrent();
		} catch (NullPointerException notYet) {
			return null;
		}
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// a press held past one 80 ms update, as a finger does, so that the soft keys are read
	public static void press(int key) throws InterruptedException {
		hold(key, 150);
	}

	public static void hold(int key, long millis) throws InterruptedException {
		down(key);
		Thread.sleep(millis);
		up(key);
	}

	// holds the key until the condition holds
	public static void pressUntil(int key, String what, BooleanSupplier condition) throws InterruptedException {
		down(key);
		try {
			waitFor(what, 4000, condition);
		} finally {
			up(key);
		}
	}

	// the emulator queues key events for its event thread: each waits until the screen has it
	private static void down(int key) throws InterruptedException {
		display().keyPressed(key);
		waitFor("key " + key + " to arrive", 5000, () -> is("anyKey"));
	}

	private static void up(int key) throws InterruptedException {
		display().keyReleased(key);
		waitFor("key " + key + " to be let go", 5000, () -> !is("anyKey"));
	}

	public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited " + millis + " ms for " + what + (hero == null ? "" : "; gameStage " + get("gameStage")
						+ ", hero action " + hero.action + " at " + hero.x + "," + hero.y + ", opponent action "
						+ enemy.action));
			}
			Thread.sleep(5);
		}
	}

	public static int stage() {
		return getInt("gameStage");
	}

	public static void waitForStage(int gameStage, long millis) throws InterruptedException {
		waitFor("gameStage " + gameStage, millis, () -> stage() == gameStage);
	}

	// the title menu's current entry
	public static String menuItem() {
		return ((String[]) get("menuItems"))[MainScreen.menuIndex];
	}

	// from the title on 开始游戏: character select, confirmed with the right soft key, into the fight
	public static void startFight() throws InterruptedException {
		assertEquals("开始游戏", menuItem());
		press(FIRE);
		waitForStage(5, 5000);
		press(GAME);
		waitForStage(1, 15000);
	}

	// sets the round clock to its last unit and holds both hp until the round is decided
	public static void decideOnTime(int heroHp, int enemyHp) throws InterruptedException {
		set("timeLeft", 1);
		long end = System.currentTimeMillis() + 20000;
		while (stage() == 1 && System.currentTimeMillis() < end) {
			hero.hp = heroHp;
			enemy.hp = enemyHp;
			Thread.sleep(5);
		}
	}

	// the colour that the last paint left at (x, y)
	public static int pixel(int x, int y) {
		EmulatorContext context = (EmulatorContext) read(DeviceFactory.getDevice().getDeviceDisplay(), "context");
		J2SEMutableImage image = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
		return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
	}

	public static Object get(String name) {
		return read(screen, name);
	}

	public static int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	public static boolean is(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	public static void set(String name, Object value) {
		try {
			field(screen.getClass(), name).set(screen, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static Object call(String name, Object... args) {
		try {
			for (Method method : MainScreen.class.getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					method.setAccessible(true);
					return method.invoke(screen, args);
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + name);
	}

	private static Object read(Object owner, String name) {
		try {
			return field(owner.getClass(), name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}
}
