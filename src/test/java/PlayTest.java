/*
 * Drives one running game through the Game helper to check level selection, movement and
 * collisions on the tile rows, exits, items, the timer, lives, high-score entry, the ending, the
 * in-game menu and music. The test presses keys, reads and writes named fields, and waits for
 * numbered states. The game is started once for the whole class, so each test first puts it in a
 * known state with Game.enter or Game.play rather than relying on what an earlier test left
 * behind. Board edits go through setRow, which writes between Game.pause and Game.resume.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play and what follows it: level select, the board's rules, level end, game over and the ending. */
public class PlayTest {
	/**
	 * Direction codes passed to the Critter factories, not key codes; the keys are Game.LEFT and
	 * Game.RIGHT.
	 */
	private static final int LEFT = 2, RIGHT = 3;

	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
	}

	/**
	 * Replaces a whole row of the game's tileRows array; called with no critters it empties the
	 * row, as the water test does to take the leaf away.
	 */
	private static void setRow(int row, Critter... critters) throws Exception {
		Game.pause();
		((Critter[][]) Game.get("tileRows"))[row] = critters;
		Game.resume();
	}

	/**
	 * Waits up to three seconds for state 13, then checks the lives left and that levelDone is
	 * false. That tells a lost life from a finished level, because the exit tests reach the same
	 * state with levelDone true.
	 */
	private static void waitLifeLost(int livesLeft) throws Exception {
		Game.waitState(13, 3000);
		assertEquals(livesLeft, Game.num("lives"));
		assertEquals(Boolean.FALSE, Game.get("levelDone"));
	}

	@Test
	public void playStartsLevelOneOrOpensTheLevelSelectWithinTheUnlockedLevels() throws Exception {
		Game.enter(4);
		// With no level unlocked, FIRE skips the selection and starts level 1 at once.
		Game.set("unlockedLevel", 0);
		Game.press(Game.FIRE);
		Game.waitState(12, 2000);
		assertEquals(1, Game.num("level"));

		Game.enter(4);
		Game.set("unlockedLevel", 5);
		Game.press(Game.FIRE);
		Game.waitState(10, 1000);
		Game.render();
		Game.keys(Game.DOWN, Game.LEFT);
		assertEquals(4, Game.num("levelChoice"));
		// From 4, two RIGHT presses go to 5 and then wrap to 1, so the choice runs from 1 to the
		// unlocked level.
		Game.keys(Game.RIGHT, Game.RIGHT);
		assertEquals("past the unlocked level the choice wraps", 1, Game.num("levelChoice"));
		Game.press(Game.LEFT);
		assertEquals(5, Game.num("levelChoice"));
		Game.keys(Game.LEFT, Game.FIRE);
		Game.waitState(12, 2000);
		// A level chosen from the selection starts fresh, with score 0 and 3 lives.
		assertArrayEquals(new int[] { 4, 0, 3 }, new int[] { Game.num("level"), Game.num("score"), Game.num("lives") });
		assertEquals("replaying a lower level keeps the unlocked one saved", 5, Game.saved()[1]);

		Game.enter(4);
		Game.set("unlockedLevel", 5);
		Game.set("savedScore", 700);
		Game.set("savedLives", 2);
		Game.press(Game.FIRE);
		Game.waitState(10, 1000);
		// FIRE straight away takes the offered choice, level 5, which starts with the saved 700
		// points and 2 lives.
		Game.press(Game.FIRE);
		Game.waitState(12, 2000);
		assertArrayEquals(new int[] { 5, 700, 2 }, new int[] { Game.num("level"), Game.num("score"), Game.num("lives") });
	}

	@Test
	public void eachKeyPressMovesOneCellAndWallsBlock() throws Exception {
		Game.play(1);
		Critter player = Game.player();
		// Cells are 24 pixels: the player starts at y 264, and each press moves it by exactly one
		// cell.
		assertEquals(264, player.y);
		Game.press(Game.UP);
		assertEquals(240, player.y);
		// The digit 4 key moves left like the LEFT key, from 120 to 96.
		Game.press(Game.digit(4));
		assertEquals(96, player.x);
		Game.press(Game.RIGHT);
		assertEquals(120, player.x);
		Game.render();

		// placePlayer takes row then column, so row 1 puts the player at y 24, just under the
		// rock.
		Game.placePlayer(1, 0);
		Game.press(Game.UP);
		assertEquals("the rock on the top row blocks", 24, player.y);
		// Pose 0 after the blocked step shows the rock is not a hit, unlike the pose 2 seen in the
		// hit tests.
		assertEquals(0, player.pose);
	}

	@Test
	public void waterHitsUnlessALeafCarriesThePlayer() throws Exception {
		Game.play(9);
		// The leaf on row 2 at x 96 lies directly above the player placed at row 3, column 4.
		Critter leaf = Critter.createLeaf(LEFT, 2);
		leaf.setPosition(96, 48);
		setRow(2, leaf);
		Game.placePlayer(3, 4);
		Game.press(Game.UP);
		Critter player = Game.player();
		assertEquals(48, player.y);
		Thread.sleep(300);
		assertNotEquals(2, player.pose);
		assertTrue("carried left by the leaf", player.x < 96);
		// After 300 ms the player's offset from 96 matches the leaf's to within 2 pixels.
		assertEquals(leaf.x - 96, player.x - 96, 2);

		// With row 2 empty, the same step lands in water: pose 2, and lives drop from 3 to 2.
		setRow(2);
		Game.placePlayer(3, 4);
		Game.press(Game.UP);
		assertEquals(2, player.pose);
		waitLifeLost(2);
	}

	@Test
	public void antsAndBadBugsHitAndALifeGoesAfterTheHitThenRetry() throws Exception {
		// Each critter sits on row 9 at x 120, directly above the player placed at row 10, column
		// 5, so one UP step meets it.
		Critter[] critters = { Critter.createAnt(LEFT, 0), Critter.createBadBug(RIGHT, 0) };
		for (int i = 0; i < critters.length; i++) {
			Game.play(1);
			critters[i].setPosition(120, 216);
			setRow(9, critters[i]);
			Game.placePlayer(10, 5);
			long hit = System.currentTimeMillis();
			Game.press(Game.UP);
			assertEquals(2, Game.player().pose);
			// A second after the hit the state is still 12, and the life goes no sooner than 1.5 s
			// after the press.
			Thread.sleep(1000);
			assertEquals("the hit shows before the life goes", 12, Game.num("state"));
			waitLifeLost(2);
			assertTrue(System.currentTimeMillis() - hit >= 1500);
			Game.render();

			// timeLeft is lowered before the retry to show that FIRE resets it to 40 and returns
			// the player to y 264 with pose 0.
			Game.set("timeLeft", 3);
			Game.press(Game.FIRE);
			Game.waitState(12, 1000);
			assertEquals(40, Game.num("timeLeft"));
			assertEquals(264, Game.player().y);
			assertEquals(0, Game.player().pose);
		}
	}

	@Test
	public void aCritterTurnedIntoAnAntTakesTheAntsAnimationForItsWay() throws Exception {
		Critter turned = Critter.createLeaf(RIGHT, 2);
		// Kind 1 makes the leaf an ant; it must draw the same pixels as a new ant going the same
		// way.
		turned.setKind(1);
		assertArrayEquals(pixels(Critter.createAnt(RIGHT, 2)), pixels(turned));
	}

	/**
	 * Draws the critter on a fresh 48 by 24 image and returns its pixels for comparison.
	 */
	private static int[] pixels(Critter critter) {
		Image image = Image.createImage(48, 24);
		critter.draw(image.getGraphics(), 0);
		int[] rgb = new int[48 * 24];
		image.getRGB(rgb, 0, 48, 0, 0, 48, 24);
		return rgb;
	}

	@Test
	public void exitsCountUntilAllAreReachedAndAReachedExitIsClosed() throws Exception {
		Game.play(11);
		Critter player = Game.player();
		Game.placePlayer(1, 2);
		// Reaching the exit above row 1, column 2 records x 48, adds 100 points, shows the hint
		// and sends the player back to y 264.
		Game.press(Game.UP);
		assertEquals(1, Game.num("exitsReached"));
		assertEquals(48, ((int[]) Game.get("reachedExits"))[0]);
		assertEquals(264, player.y);
		assertEquals(100, Game.num("score"));
		assertEquals(Boolean.TRUE, Game.get("hintShown"));
		Game.render();

		// A second step into the same exit leaves the player on row 1.
		Game.placePlayer(1, 2);
		Game.press(Game.UP);
		assertEquals("a reached exit pushes back", 24, player.y);

		Game.placePlayer(1, 7);
		Game.pause();
		// The score check below needs timeLeft to stay at 25 until the exit is reached.
		Game.set("timeLeft", 25);
		Game.set("lastTickTime", System.currentTimeMillis() + 5000);
		Game.resume();
		Game.press(Game.UP);
		Game.waitState(13, 1000);
		assertEquals(Boolean.TRUE, Game.get("levelDone"));
		// This is the second and last exit: 100 per exit plus 10 for each of the 25 seconds left,
		// 450 in all.
		assertEquals(100 + 100 + 10 * 25, Game.num("score"));
		Game.render();
	}

	@Test
	public void levelCompleteShowsTheInfoThenStartsAndSavesTheNextLevel() throws Exception {
		Game.play(1);
		Game.placePlayer(1, 4);
		Game.press(Game.UP);
		Game.waitState(13, 1000);
		// FIRE moves on to state 15, and a second FIRE starts level 2 with the exits cleared,
		// reachedExits reset to -1, and the level and score saved.
		Game.press(Game.FIRE);
		Game.waitState(15, 1000);
		Game.render();
		Game.press(Game.FIRE);
		Game.waitState(12, 2000);
		assertEquals(2, Game.num("level"));
		assertEquals(0, Game.num("exitsReached"));
		assertEquals(-1, ((int[]) Game.get("reachedExits"))[0]);
		int[] saved = Game.saved();
		assertEquals(2, saved[1]);
		assertEquals(Game.num("score"), saved[2]);
	}

	@Test
	public void itemsGivePointsOrFifteenSeconds() throws Exception {
		// Types 0 to 2 give 50, 100 and 200 points; type 3 gives no points but adds 15 seconds.
		int[] points = { 50, 100, 200, 0 };
		for (int type = 0; type < 4; type++) {
			Game.play(1);
			Game.pause();
			// The player at x 72, y 120 is on row 5, column 3, matching item[0] and item[1];
			// item[3] must drop to 0 once the item is taken.
			long[] item = ((long[][]) Game.get("items"))[0];
			item[0] = 5;
			item[1] = 3;
			item[2] = type;
			item[4] = System.currentTimeMillis();
			item[3] = 1;
			int time = Game.num("timeLeft");
			Game.set("lastTickTime", System.currentTimeMillis() + 5000);
			Game.player().setPosition(72, 120);
			Game.resume();
			Thread.sleep(100);
			assertEquals(0, item[3]);
			assertEquals(points[type], Game.num("score"));
			assertEquals(type == 3 ? time + 15 : time, Game.num("timeLeft"));
		}
	}

	@Test
	public void timerCountsDownAndTimeUpCostsALife() throws Exception {
		Game.play(1);
		// After 2.3 s the 40-second clock reads 38, give or take 1; setting it to 0 then costs a
		// life.
		Thread.sleep(2300);
		assertEquals(38, Game.num("timeLeft"), 1);
		Game.set("timeLeft", 0);
		waitLifeLost(2);
		Game.render();
	}

	@Test
	public void bonusLivesComeOnceAtFiveAndTenThousandInEachGame() throws Exception {
		// Run twice, so a second game earns the bonuses again: 3 lives become 4 at 5000 and 5 at
		// 10000, with none more at 12000.
		for (int game = 0; game < 2; game++) {
			Game.play(1);
			Game.set("score", 5000);
			Thread.sleep(100);
			assertEquals(4, Game.num("lives"));
			Game.set("score", 10000);
			Thread.sleep(100);
			assertEquals(5, Game.num("lives"));
			Game.set("score", 12000);
			Thread.sleep(100);
			assertEquals(5, Game.num("lives"));
		}
	}

	@Test
	public void gameOverWithoutAHighScoreGoesBackToTheMenu() throws Exception {
		Game.play(1);
		// With one life, running out of time leaves 0 lives, and FIRE goes straight to state 4.
		Game.set("lives", 1);
		Game.set("timeLeft", 0);
		waitLifeLost(0);
		Game.render();
		Game.press(Game.FIRE);
		Game.waitState(4, 1000);
	}

	@Test
	public void aHighScoreIsInsertedInOrderAndNamedByMultiTap() throws Exception {
		Game.play(1);
		// The table is filled from 500 down to 100, so 350 goes in at index 2, moving 300 and 200
		// down and dropping 100.
		String[] names = (String[]) Game.get("highNames");
		int[] scores = (int[]) Game.get("highScores");
		for (int i = 0; i < 5; i++) {
			names[i] = "N" + i;
			scores[i] = 500 - 100 * i;
		}
		Game.set("score", 350);
		Game.set("lives", 1);
		Game.set("timeLeft", 0);
		waitLifeLost(0);
		Game.press(Game.FIRE);
		Game.waitState(14, 1000);
		assertEquals(2, Game.num("highIndex"));
		assertArrayEquals(new int[] { 500, 400, 350, 300, 200 }, scores);
		assertEquals("N2", names[3]);
		assertEquals("N3", names[4]);

		Game.press(Game.SOFT_LEFT);
		assertEquals("an empty name is not saved", 14, Game.num("state"));
		// Four presses of 2 come round to A; pressing 7 keeps the A and starts P, and a further 7
		// makes it Q.
		Game.keys(Game.digit(2), Game.digit(2), Game.digit(2), Game.digit(2), Game.digit(7));
		assertEquals("AP", Game.get("nameInput"));
		Game.keys(Game.digit(7), Game.digit(9));
		assertEquals("AQW", Game.get("nameInput"));
		// SOFT_RIGHT deletes the last letter.
		Game.press(Game.SOFT_RIGHT);
		assertEquals("AQ", Game.get("nameInput"));
		Game.render();
		// Alternating 3 and 4 keeps one letter per press, yet the name stops growing at 9
		// characters: AQ plus DGDGDGD.
		for (int i = 0; i < 10; i++)
			Game.press(Game.digit(3 + i % 2));
		assertEquals(9, ((String) Game.get("nameInput")).length());

		// SOFT_LEFT saves the name into slot 2 and leaves for state 8.
		Game.press(Game.SOFT_LEFT);
		Game.waitState(8, 1000);
		assertEquals("AQDGDGDGD", names[2]);
		assertEquals(350, scores[2]);
	}

	@Test
	public void afterTheLastLevelTheEndingPlaysThenTheLogoThenTheNameEntry() throws Exception {
		Game.play(30);
		// With 2 exits already reached, one more finishes level 30. Then FIRE, SOFT_LEFT and a
		// wait of up to 4 s lead through states 23, 24 and 14.
		Game.set("exitsReached", 2);
		Game.set("score", 50);
		Game.placePlayer(1, 1);
		Game.press(Game.UP);
		Game.waitState(13, 1000);
		Game.render();
		Game.press(Game.FIRE);
		Game.waitState(23, 1000);
		Thread.sleep(300);
		Game.render();
		Game.press(Game.SOFT_LEFT);
		Game.waitState(24, 1000);
		Game.render();
		Game.waitState(14, 4000);
	}

	@Test
	public void inGameMenuContinuesTogglesSoundAndReturnsToTheMenuWhenConfirmed() throws Exception {
		Game.play(1);
		// SOFT_RIGHT opens the menu in state 17, and FIRE on its first item goes back to play.
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(17, 1000);
		Game.render();
		Game.press(Game.FIRE);
		Game.waitState(12, 1000);

		Game.press(Game.SOFT_RIGHT);
		Game.waitState(17, 1000);
		boolean sound = (Boolean) Game.get("soundOn");
		// The second item toggles sound; the third asks for confirmation (subState 1), SOFT_RIGHT
		// cancels it, and FIRE then SOFT_LEFT confirms and reaches state 4.
		Game.keys(Game.DOWN, Game.FIRE);
		assertEquals(!sound, Game.get("soundOn"));
		Game.keys(Game.DOWN, Game.FIRE);
		assertEquals(1, Game.num("subState"));
		Game.render();
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.num("subState"));
		Game.keys(Game.FIRE, Game.SOFT_LEFT);
		Game.waitState(4, 1000);
	}

	@Test
	public void hidingPausesTheGameAndShowingResumesInTheGameMenu() throws Exception {
		Game.play(1);
		// After hideNotify, timeLeft stays the same for 1.3 s while the state stays 12; showNotify
		// then opens the menu in state 17.
		Game.canvas.hideNotify();
		int time = Game.num("timeLeft");
		Thread.sleep(1300);
		assertEquals(time, Game.num("timeLeft"));
		assertEquals(12, Game.num("state"));
		Game.canvas.showNotify();
		assertEquals(17, Game.num("state"));
		Thread.sleep(100);
		Game.press(Game.FIRE);
		Game.waitState(12, 1000);
	}

	@Test
	public void musicPlaysOnlyWhileSoundIsOn() throws Exception {
		Game.enter(4);
		Game.set("soundOn", true);
		Game.enter(3);
		// With sound on, entering state 3 plays track 0; switching sound off from menu item 1, 5
		// stops the track, and entering state 3 again starts none.
		assertEquals(0, GameCanvasBase.getCurrentTrack());
		Game.menu(1, 5);
		Game.press(Game.FIRE);
		assertEquals(Boolean.FALSE, Game.get("soundOn"));
		assertEquals(-1, GameCanvasBase.getCurrentTrack());
		Game.enter(3);
		assertEquals(-1, GameCanvasBase.getCurrentTrack());
	}
}
