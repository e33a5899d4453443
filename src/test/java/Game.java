import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host, in this JVM, and reaches into the canvas
 * the way the loop and the emulator do: keys, state changes and the fields they leave behind.
 */
class Game {
	static BoggleRunCanvas canvas;

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static synchronized BoggleRunCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "BoogieRun" });
			for (int i = 0; i < 200 && BoogieRun.mGameCanvas == null; i++)
				Thread.sleep(50);
			canvas = BoogieRun.mGameCanvas;
			waitState(18, 10000);
		}
		return canvas;
	}

	static Field field(String name) throws Exception {
		Field f = BoggleRunCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	static Critter player() throws Exception {
		return (Critter) get("player");
	}

	static String text(int index) throws Exception {
		return ((String[]) get("texts"))[index];
	}

	/** Calls a private method of the canvas, such as enterState(state) or saveProgress(). */
	static void call(String name, Object... args) throws Exception {
		for (Method m : BoggleRunCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(canvas, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Stops the loop after its current frame, so the test can set up a scene. */
	static void pause() throws Exception {
		GameCanvasBase.setPaused(true);
		Thread.sleep(60);
	}

	static void resume() {
		GameCanvasBase.setPaused(false);
	}

	/** Enters a state as the game does, with the loop held meanwhile. */
	static void enter(int state) throws Exception {
		pause();
		call("enterState", state);
		resume();
	}

	/** Picks an item of the main menu with fire and waits for the screen it opens. */
	static void menu(int item, int screen) throws Exception {
		enter(4);
		set("selection", item);
		press(FIRE);
		waitState(screen, 2000);
	}

	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		Thread.sleep(60);
		canvas.keyReleased(keyCode);
		Thread.sleep(80);
	}

	static void keys(int... keyCodes) throws Exception {
		for (int k : keyCodes)
			press(k);
	}

	static int digit(int n) {
		return '0' + n;
	}

	static void waitState(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (num("state") != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + num("state") + " instead of " + state);
			Thread.sleep(10);
		}
	}

	/** Draws the current screen as the emulator would and returns it. */
	static Image render() throws Exception {
		pause();
		Image image = Image.createImage(240, 320);
		try {
			canvas.render(image.getGraphics());
		} finally {
			resume();
		}
		return image;
	}

	/** Starts a level with the board cleared of critters and items; the player stands at the start. */
	static void play(int level) throws Exception {
		pause();
		call("enterState", 12);
		set("level", level);
		resume();
		waitState(12, 2000);
		clearBoard();
	}

	static void clearBoard() throws Exception {
		pause();
		Critter[][] rows = (Critter[][]) get("tileRows");
		for (int i = 0; i < rows.length; i++)
			rows[i] = null;
		for (long[] item : (long[][]) get("items"))
			item[3] = 0;
		set("lastItemTime", Long.MAX_VALUE / 2);
		resume();
	}

	static void placePlayer(int row, int col) throws Exception {
		pause();
		player().setPosition(col * 24, row * 24);
		resume();
	}

	/** The saved record as enterState(0) reads it: language (1 English), unlocked level, score, lives. */
	static int[] saved() {
		SaveData.open(true);
		int[] values = { SaveData.readBoolean() ? 1 : 0, SaveData.readInt(), SaveData.readInt(), SaveData.readInt() };
		SaveData.close();
		return values;
	}
}
