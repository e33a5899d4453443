/*
 * Drives the running MIDlet through the screens around play. Each test enters a state, presses
 * keys or sets canvas fields by reflection, waits for the state number the game should reach, then
 * checks fields, loaded texts and the saved record. All tests share the one game started in
 * startGame. Because of that, each test first enters its own state instead of relying on where an
 * earlier test left the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens around play: start, language, sound prompt, title, menus, options and the loop. */
public class MenuTest {
	@BeforeClass
	public static void startGame() throws Exception {
		// Game.start boots the emulator only on its first call and waits for the language screen,
		// state 18.
		Game.start();
	}

	@Test
	public void startShowsTheLogoForThreeSecondsThenLoadsAndAsksTheLanguage() throws Exception {
		long start = System.currentTimeMillis();
		Game.enter(0);
		Game.render();
		Game.waitState(18, 6000);
		// The logo screen must last at least 3000 ms before the language screen appears.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(50, ((String[]) Game.get("texts")).length);
		assertEquals("ENABLE SOUND?", Game.text(27));
		Game.render();
	}

	@Test
	public void languageChoiceLoadsTheTextsAndSavesIt() throws Exception {
		Game.enter(18);
		Game.set("selection", 1);
		// UP moves from 1 to 0. The saved record then reports 1, English, and index 11 holds the
		// English "PLAY".
		Game.keys(Game.UP, Game.FIRE);
		Game.waitState(2, 1000);
		assertEquals("PLAY", Game.text(11));
		assertEquals(1, Game.saved()[0]);

		Game.enter(18);
		// Re-entering state 18 preselects the saved language, so DOWN reaches 1 and loads the
		// Spanish texts.
		assertEquals("the saved language is selected", 0, Game.num("selection"));
		Game.keys(Game.DOWN, Game.FIRE);
		Game.waitState(2, 1000);
		assertEquals("JUGAR", Game.text(11));
		assertEquals(0, Game.saved()[0]);
		Game.render();
	}

	@Test
	public void soundPromptTurnsSoundOnWithSoftLeftOnlyAndTitleOpensTheMenu() throws Exception {
		Game.enter(2);
		Game.press(Game.SOFT_LEFT);
		Game.waitState(3, 1000);
		assertEquals(Boolean.TRUE, Game.get("soundOn"));
		// SOFT_LEFT turns sound on and starts track 0, while FIRE in the same prompt leaves sound
		// off.
		assertEquals(0, GameCanvasBase.getCurrentTrack());

		Game.enter(2);
		Game.press(Game.FIRE);
		Game.waitState(3, 1000);
		assertEquals(Boolean.FALSE, Game.get("soundOn"));
		Game.render();

		// A digit key leaves the title for the main menu, which opens on item 0.
		Game.press(Game.digit(7));
		Game.waitState(4, 1000);
		assertEquals(0, Game.num("selection"));
	}

	@Test
	public void mainMenuWrapsOpensAScreenAndSoftRightGoesBack() throws Exception {
		Game.enter(4);
		// UP from item 0 wraps to the last item, 5. Two DOWNs then wrap through 0 to 1, the
		// options screen, and backing out keeps item 1 selected.
		Game.press(Game.UP);
		assertEquals(5, Game.num("selection"));
		Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
		Game.waitState(5, 1000);
		Game.render();
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(4, 1000);
		assertEquals(1, Game.num("selection"));
	}

	@Test
	public void helpShowsItsTextInAFrame() throws Exception {
		Game.menu(2, 7);
		assertEquals(0, Game.num("chosenIndex"));
		assertTrue(Game.text(28).contains("\n"));
		Game.render();
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(4, 1000);
	}

	@Test
	public void highScoresListFiveNamesAndScores() throws Exception {
		Game.menu(3, 8);
		assertEquals(5, ((String[]) Game.get("highNames")).length);
		assertNotNull(((String[]) Game.get("highNames"))[4]);
		Game.render();
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(4, 1000);
	}

	@Test
	public void creditsScrollAtTheLoopsPaceOfAPauseEachFrame() throws Exception {
		Game.menu(4, 9);
		Game.render();

		// The credits move up one pixel every second update and wrap from -300 to 300.
		int moved = 0;
		int last = Game.num("creditsScroll");
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(2);
			int now = Game.num("creditsScroll");
			// Adding 600 keeps each step in 0..599, so a step of one pixel adds 1 and the jump
			// from -300 to 300 adds 0.
			moved += (last - now + 600) % 600;
			last = now;
		}
		assertTrue("credits did not scroll", moved > 0);
		// At two updates per pixel and a 15 ms pause per frame, one second allows at most 1000 /
		// 15 = 66 updates, plus 2 for timing slack.
		assertTrue(moved * 2 + " updates in one second", moved * 2 <= 1000 / 15 + 2);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(4, 1000);
		assertEquals(4, Game.num("selection"));
	}

	@Test
	public void optionsToggleSoundChangeLanguageAndDeleteDataWhenConfirmed() throws Exception {
		Game.menu(1, 5);
		boolean sound = (Boolean) Game.get("soundOn");
		// FIRE on the first options item toggles sound in place, without leaving state 5.
		Game.press(Game.FIRE);
		assertEquals(!sound, Game.get("soundOn"));

		Game.keys(Game.DOWN, Game.FIRE);
		Game.waitState(19, 1000);
		Game.render();
		// Choosing 0 in the language screen saves English and returns to options with the language
		// item, 1, still selected.
		Game.set("selection", 0);
		Game.press(Game.FIRE);
		Game.waitState(5, 1000);
		assertEquals("OPTIONS", Game.text(12));
		assertEquals(1, Game.saved()[0]);
		assertEquals(1, Game.num("selection"));

		// These values make the delete visible. Cancelling with SOFT_RIGHT must keep level 7,
		// while confirming resets the record to English, level 0, score 0 and 3 lives, and puts
		// 100 by CPU at the top of the table.
		Game.set("unlockedLevel", 7);
		((int[]) Game.get("highScores"))[0] = 900;
		Game.keys(Game.DOWN, Game.FIRE);
		Game.waitState(21, 1000);
		Game.render();
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(5, 1000);
		assertEquals(7, Game.num("unlockedLevel"));

		Game.press(Game.FIRE);
		Game.waitState(21, 1000);
		Game.press(Game.FIRE);
		Game.waitState(5, 1000);
		assertArrayEquals(new int[] { 1, 0, 0, 3 }, Game.saved());
		assertEquals(100, ((int[]) Game.get("highScores"))[0]);
		assertEquals("CPU", ((String[]) Game.get("highNames"))[0]);
	}

	@Test
	public void wrongScreenSizeShowsAMessageAndTheRightSizeBringsBackTheStateAndLoop() throws Exception {
		Game.enter(0);
		// the host reports one resize twice
		Game.canvas.sizeChanged(176, 176);
		Game.canvas.sizeChanged(176, 176);
		assertEquals(26, Game.num("state"));
		// drawn without Game.render, which would resume the loop itself
		Game.canvas.render(Image.createImage(240, 320).getGraphics());
		// The sleep lets the loop run on the message screen before the right size brings back
		// state 0.
		Thread.sleep(200);
		Game.canvas.sizeChanged(240, 320);
		assertEquals(0, Game.num("state"));
		Game.waitState(18, 6000);
	}

	@Test
	public void progressWrittenBySaveProgressIsReadBackAtStart() throws Exception {
		Game.pause();
		Game.set("englishLanguage", true);
		Game.set("unlockedLevel", 12);
		Game.set("savedScore", 4321);
		Game.set("savedLives", 2);
		String[] names = (String[]) Game.get("highNames");
		int[] scores = (int[]) Game.get("highScores");
		for (int i = 0; i < 5; i++) {
			names[i] = "P" + (char) ('A' + i);
			scores[i] = 500 - i * 100;
		}
		// saveProgress runs while the loop is paused. The fields are then changed, so the asserts
		// prove that enterState(0) read the values back from the record.
		Game.call("saveProgress");

		Game.set("unlockedLevel", 0);
		Game.set("englishLanguage", false);
		// Entry 3 is altered in the same arrays, so "PD" and 200 can only come from the stored
		// record.
		names[3] = "X";
		scores[3] = 0;
		Game.call("enterState", 0);
		Game.resume();

		assertEquals(Boolean.TRUE, Game.get("englishLanguage"));
		assertEquals(12, Game.num("unlockedLevel"));
		assertEquals(4321, Game.num("savedScore"));
		assertEquals(2, Game.num("savedLives"));
		assertEquals("PD", names[3]);
		assertEquals(200, scores[3]);
		Game.waitState(18, 6000);
	}
}
