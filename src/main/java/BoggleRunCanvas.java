/*
 * Runs a one-screen grid-crossing game as a state machine: update() advances the logic of the
 * current state and render() draws the same state, while enterState does one-time setup and sets
 * transitioning so both skip that work. Each level comes from levelData. Loading a level draws its
 * tile map into a 240x336 buffer, places the player and fills map rows with critters that wrap
 * around the screen. In the playing state the player moves between 24-pixel cells, and collisions
 * with critters or terrain cost a life. Reaching the required exits on the top row finishes the
 * level, and a timer counts down meanwhile. The result, level-info, ending and name-entry states
 * then lead to a retry, the next level, the ending or the high-score table. Language, unlocked
 * level, saved score and lives, and five name/score pairs are written by saveProgress and read
 * back by enterState(STATE_START) in the same fixed order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoggleRunCanvas extends GameCanvasBase
{
	/**
	 * Each menu array holds indexes into texts. In this one, row order matches update's switch: 0
	 * starts play, 1 options, 2 help, 3 hall of fame, 4 credits, 5 exit confirmation.
	 */
	private static int[] mainMenuItems = { 11, 12, 13, 14, 15, 16 };
	/**
	 * Rows handled in update: 0 toggles sound, 1 opens the language list, 2 opens the
	 * delete-progress confirmation.
	 */
	private static int[] optionMenuItems = { 17, 6, 18 };
	/**
	 * Selecting a row copies its position into chosenIndex, which then selects a row of
	 * textIndexes on the help screen.
	 */
	private static int[] stageMenuItems = { 19, 24, 25 };
	/**
	 * Row 0 resumes saved progress through state 25. Row 1 starts the level shown in levelChoice
	 * through state 22, and left/right change that number only while this row is selected.
	 */
	private static int[] levelMenuItems = { 47, 26 };
	/**
	 * In-game menu rows: 0 resumes play, 1 toggles sound (drawn with ON/OFF), 2 asks before
	 * returning to the main menu (subState 1), 3 asks before exiting (subState 2).
	 */
	private static int[] gameMenuItems = { 10, 17, 23, 16 };

	/**
	 * Row 0 loads text set 0 and sets englishLanguage, row 1 loads text set 1 and clears it. The
	 * same order is used on the start-up language screen and in options.
	 */
	private static int[] languageMenuItems = { 7, 8 };

	// text shown on the information screen
	private static int[][] textIndexes = {{28}};

	// sprites for the text
	private static SpriteSet smallFont, mediumFont;

	// sprites for the screen
	private static SpriteSet menuFont, arrowSprite, frameSprite, selectorSprite, itemSprites, caveSprite;

	// variables for the end credits
	private static int creditsScroll;
	/**
	 * creditsScroll drops by one pixel every second update, because scrollTicks alternates between
	 * 0 and 1. On reaching -300 it jumps back to 300 so the credits loop.
	 */
	private static int scrollTicks;

	// sprites for the end game
	private static SpriteSet endSprite;
	/**
	 * endLayer is created from endSprite during STATE_LOAD with repeatCount 4. It is restarted
	 * when the last level is finished and advanced each tick of STATE_FINISHED.
	 */
	private static Sprite endLayer;

	// progress bar
	private static ProgressBar timerBar;

	/**
	 * Key bit of the last letter key used in name entry. Pressing the same key again within a
	 * second changes the last letter instead of adding one.
	 */
	private int lastKey;
	/**
	 * Sub-screen of the in-game menu: 0 is the list, 1 the return-to-menu confirmation, 2 the exit
	 * confirmation. Play setup in enterState and showNotify reset it to 0.
	 */
	private int subState;
	/**
	 * First field of the save record. It decides which language row is preselected and the score
	 * label on the level-info screen.
	 */
	private boolean englishLanguage;

	// hint shown during gameplay
	private boolean hintShown;
	/**
	 * Set when an intermediate exit is reached; the hint box is cleared once more than a second
	 * has passed since then.
	 */
	private long hintTime;

	// used to preserve states during interruptions
	private static int savedState;
	/**
	 * Track number read in hideNotify before music stops, and played again in showNotify.
	 */
	private int savedTrack;

	// text used during the game
	private static String[] texts;

	// arrays to store up to 5 high scores and high names
	private static String[] highNames = new String[5];
	/**
	 * Kept in descending order by the insertion loops in the result and ending states, so slot 4
	 * always holds the lowest score. Names move in step with their scores.
	 */
	private static int[] highScores = new int[5];

	// index of the new high score
	private int highIndex;
	/**
	 * Row of textIndexes shown by the help screen. The main menu's help entry sets it to 0.
	 */
	private static int chosenIndex;
	/**
	 * One cursor shared by every list menu. Transitions set it wherever a specific row must be
	 * highlighted; for example, leaving credits selects row 4 of the main menu, the row that
	 * opened them.
	 */
	private static int selection;

	// variable to cycle high score name
	private String nameInput;
	/**
	 * Start of the name-entry cursor blink. drawGame shows the cursor for the first 200 ms and
	 * restarts the cycle after 400 ms.
	 */
	private long blinkTime;

	// cycling index for the key pad text keys
	private int cycleIndex;

	// possible values of the keys
	private static final int KEY_NUM2 = 4;
	private static final int KEY_NUM3 = 8;
	private static final int KEY_NUM4 = 16;
	private static final int KEY_NUM5 = 32;
	private static final int KEY_NUM6 = 64;
	private static final int KEY_NUM7 = 128;
	private static final int KEY_NUM8 = 256;
	private static final int KEY_NUM9 = 512;
	private static final int KEY_SOFT_LEFT = 4096;
	private static final int KEY_SOFT_RIGHT = 8192;
	private static final int KEY_UP = 16384;
	private static final int KEY_DOWN = 32768;
	private static final int KEY_LEFT = 65536;
	private static final int KEY_RIGHT = 131072;
	/**
	 * Each key is a single bit. keypadKeyCodes builds KEY_NUM2 << n, which gives exactly
	 * KEY_NUM2..KEY_NUM9 in order, so index n matches both the key n+2 and keypadLetters[n].
	 */
	private static final int KEY_FIRE = 262144;

	// text characters on each key
	private static char[][] keypadLetters =
	{
		{ 'A', 'B', 'C' },
		{ 'D', 'E', 'F' },
		{ 'G', 'H', 'I' },
		{ 'J', 'K', 'L' },
		{ 'M', 'N', 'O' },
		{ 'P', 'Q', 'R', 'S' },
		{ 'T', 'U', 'V' },
		{ 'W', 'X', 'Y', 'Z' },
	};

	// key codes for each key
	private static int[] keypadKeyCodes =
	{
		KEY_NUM2, KEY_NUM2 << 1, KEY_NUM2 << 2, KEY_NUM2 << 3,
		KEY_NUM2 << 4, KEY_NUM2 << 5, KEY_NUM2 << 6, KEY_NUM2 << 7,
	};

	// images used in the game
	private static Image logoImage, backgroundImage, lifeImage, barImage;
	/**
	 * Off-screen image of the whole map, created at 240x336 on the first game start and redrawn at
	 * every level load. Its width and height bound player clamping and scrollY.
	 */
	private static Image levelBuffer;

	// interface
	private static boolean soundOn;

	// set while a state is being initialised
	private static boolean transitioning;

	// flag used to indicate that a level has been completed and its addition
	// to the score
	private static boolean levelDone;

	// array to control when to award the bonus extra lives
	private static int[] bonusAwarded = {0, 0, 0};

	/* 	level format
	 * 	0: exits to reach, time to complete level (seconds), -, -,
	 * 	   minimum and maximum gap between creatures
	 * 	1: rows where items can appear
	 * 	2: columns of the exits
	 * 	3: start row and column of the player
	 * 	then one entry for each row with creatures:
	 * 	   row, kind (1, 2, 3, 4 random), creation parameter, direction
	 */
	private static int[][][] levelData =
	{
		// level 1
		{
			{ 1, 40, 1, 0, 4, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 4 },
			{ 11, 5 },
			{ 5, 1, 2, 2},
			{ 7, 1, 2, 3},
			{ 9, 1, 2, 2},
		},
		// level 2
		{
			{ 1, 40, 1, 0, 4, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 5 },
			{ 11, 5 },
			{ 4, 1, 2, 3},
			{ 6, 1, 2, 2},
			{ 8, 1, 2, 3},
			{ 10, 1, 2, 2},
		},
		// level 3
		{
			{ 1, 40, 1, 0, 4, 6 },
			{ 4,  5,  6,  8, 9, 10 },
			{ 5 },
			{ 11, 5 },
			{ 5, 4, 2, 3},
			{ 6, 1, 2, 2},
			{ 8, 1, 2, 3},
			{ 9, 4, 2, 2},
		},
		// level 4
		{
			{ 1, 40, 1, 0, 4, 6 },
			{ 5,  6,  7,  8, 9, 10 },
			{ 4 },
			{ 11, 5 },
			{ 5, 1, 2, 2},
			{ 6, 2, 2, 3},
			{ 7, 1, 2, 2},
			{ 9, 1, 2, 3},
			{ 10, 1, 2, 2},
		},
		// level 5
		{
			{ 1, 40, 1, 0, 4, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 4 },
			{ 11, 5 },
			{ 4, 1, 2, 3},
			{ 5, 4, 2, 2},
			{ 6, 1, 2, 3},
			{ 8, 4, 2, 2},
			{ 9, 1, 2, 3},
			{ 10, 4, 2, 2},
		},
		// level 6
		{
			{ 1, 40, 1, 0, 3, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 5 },
			{ 11, 5 },
			{ 4, 4, 2, 3},
			{ 5, 1, 2, 2},
			{ 6, 2, 2, 3},
			{ 7, 4, 2, 2},
			{ 9, 4, 2, 3},
			{ 10, 1, 2, 2},
		},
		// level 7
		{
			{ 1, 40, 1, 0, 3, 6 },
			{ 3,  4,  5,  6, 7, 8, 10 },
			{ 4 },
			{ 11, 5 },
			{ 4, 4, 2, 3},
			{ 5, 2, 2, 2},
			{ 6, 1, 2, 3},
			{ 7, 2, 2, 2},
			{ 8, 4, 2, 3},
			{ 10, 4, 2, 2},
		},
		// level 8
		{
			{ 1, 40, 1, 0, 3, 6 },
			{ 4,  5,  6,  8, 9, 10 },
			{ 5 },
			{ 11, 5 },
			{ 5, 2, 2, 3},
			{ 6, 1, 2, 2},
			{ 7, 4, 2, 3},
			{ 8, 2, 2, 2},
			{ 9, 1, 2, 3},
			{ 10, 4, 2, 2},
		},
		// level 9
		{
			{ 1, 40, 1, 0, 3, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 5 },
			{ 11, 5 },
			{ 2, 3, 2, 3},
			{ 4, 4, 2, 2},
			{ 5, 1, 2, 3},
			{ 6, 4, 2, 2},
			{ 8, 4, 2, 3},
			{ 9, 2, 2, 2},
			{ 10, 4, 2, 3},
		},
		// level 10
		{
			{ 1, 40, 1, 1, 3, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 4 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 2, 3, 2, 3},
			{ 4, 1, 2, 3},
			{ 5, 4, 2, 2},
			{ 6, 4, 2, 3},
			{ 7, 2, 2, 2},
			{ 9, 4, 2, 3},
			{ 10, 4, 2, 2},
		},
		// level 11
		{
			{ 2, 60, 2, 0, 2, 6 },
			{ 3,  4,  5,  6, 8, 9, 10 },
			{ 2,   7 },
			{ 11, 5 },
			{ 4, 1, 2, 2},
			{ 5, 2, 3, 3},
			{ 6, 1, 2, 3},
			{ 8, 1, 2, 3},
			{ 9, 2, 2, 2},
			{ 10, 4, 2, 3},
		},
		// level 12
		{
			{ 2, 60, 2, 1, 2, 6 },
			{ 4,  5,  6,  7, 9, 10 },
			{ 3,   6 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 3, 3, 2, 3},
			{ 5, 1, 2, 2},
			{ 6, 4, 3, 3},
			{ 7, 2, 2, 2},
			{ 9, 4, 2, 3},
			{ 10, 4, 2, 2},
		},
		// level 13
		{
			{ 2, 60, 2, 1, 2, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 2,   7 },
			{ 11, 5 },
			{ 1, 3, 2, 3},
			{ 4, 1, 2, 2},
			{ 5, 4, 3, 3},
			{ 6, 1, 2, 2},
			{ 8, 2, 2, 3},
			{ 9, 4, 3, 2},
			{ 10, 2, 2, 3},
		},
		// level 14
		{
			{ 2, 60, 2, 1, 2, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 3,   6 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 2, 3, 2, 3},
			{ 4, 4, 2, 2},
			{ 5, 1, 3, 3},
			{ 6, 4, 2, 2},
			{ 8, 4, 2, 3},
			{ 9, 2, 3, 2},
			{ 10, 4, 2, 3},
		},
		// level 15
		{
			{ 2, 60, 2, 1, 2, 6 },
			{ 4,  5,  6,  8, 9, 10 },
			{ 2,   7 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 2, 3, 2, 3},
			{ 4, 1, 2, 2},
			{ 5, 4, 3, 3},
			{ 6, 1, 2, 2},
			{ 8, 4, 2, 3},
			{ 9, 4, 3, 2},
			{ 10, 2, 2, 3},
		},
		// level 16
		{
			{ 2, 60, 2, 1, 1, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 3,   7 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 2, 3, 2, 3},
			{ 4, 2, 2, 2},
			{ 5, 4, 3, 3},
			{ 6, 2, 2, 2},
			{ 7, 4, 3, 3},
			{ 9, 4, 3, 2},
			{ 10, 1, 2, 3},
		},
		// level 17
		{
			{ 2, 60, 2, 1, 1, 6 },
			{ 4,  5,  6,  7, 9, 10 },
			{ 6,   7 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 2, 3, 2, 3},
			{ 4, 1, 2, 2},
			{ 5, 4, 3, 3},
			{ 6, 4, 2, 2},
			{ 7, 2, 3, 3},
			{ 9, 4, 3, 2},
			{ 10, 4, 2, 3},
		},
		// level 18
		{
			{ 2, 60, 2, 1, 1, 6 },
			{ 4,  5,  6,  7, 8, 10 },
			{ 2,   3 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 2, 3, 3, 3},
			{ 4, 4, 2, 3},
			{ 5, 1, 3, 2},
			{ 6, 4, 2, 3},
			{ 7, 4, 3, 2},
			{ 8, 2, 2, 3},
			{ 10, 4, 3, 2},
		},
		// level 19
		{
			{ 2, 60, 2, 1, 1, 6 },
			{ 5,  6,  7,  8, 9, 10 },
			{ 2,   7 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 3, 3, 3, 3},
			{ 5, 2, 2, 3},
			{ 6, 1, 3, 2},
			{ 7, 4, 2, 3},
			{ 8, 4, 3, 2},
			{ 9, 1, 2, 3},
			{ 10, 2, 3, 2},
		},
		// level 20
		{
			{ 2, 60, 2, 1, 1, 6 },
			{ 5,  6,  7,  8, 9, 10 },
			{ 3,   7 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 2, 3, 3, 3},
			{ 3, 3, 3, 2},
			{ 5, 1, 2, 3},
			{ 6, 4, 3, 2},
			{ 7, 4, 2, 3},
			{ 8, 1, 3, 2},
			{ 9, 4, 2, 3},
			{ 10, 4, 3, 2},
		},
		// level 21
		{
			{ 3, 80, 2, 1, 0, 6 },
			{ 4,  5,  6,  7, 8, 9, 10 },
			{ 0,   4,  8 },
			{ 11, 5 },
			{ 4, 4, 3, 2},
			{ 5, 4, 2, 3},
			{ 6, 4, 3, 2},
			{ 8, 4, 3, 3},
			{ 9, 4, 2, 3},
			{ 10, 2, 3, 2},
		},
		// level 22
		{
			{ 3, 80, 2, 1, 0, 6 },
			{ 5,  6,  7, 9, 10 },
			{ 1, 5, 9 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 3, 3, 2, 3},
			{ 5, 4, 3, 2},
			{ 6, 2, 2, 3},
			{ 7, 4, 3, 2},
			{ 9, 4, 3, 3},
			{ 10, 4, 2, 2},
		},
		// level 23
		{
			{ 3, 80, 2, 1, 0, 6 },
			{ 4,  5,  6,  8, 9, 10 },
			{ 0,   4,  9 },
			{ 11, 5 },
			{ 2, 3, 2, 3},
			{ 4, 4, 3, 2},
			{ 5, 1, 2, 3},
			{ 6, 2, 3, 2},
			{ 8, 2, 3, 3},
			{ 9, 4, 2, 2},
			{ 10, 4, 3, 3},
		},
		// level 24
		{
			{ 3, 80, 2, 1, 0, 6 },
			{ 4,  5,  6,  7, 9, 10 },
			{ 1, 4, 9 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 4, 2, 3, 3},
			{ 5, 4, 2, 2},
			{ 6, 1, 3, 3},
			{ 7, 4, 2, 2},
			{ 9, 1, 3, 3},
			{ 10, 4, 2, 2},
		},
		// level 25
		{
			{ 3, 80, 2, 2, 0, 6 },
			{ 1, 2, 4,  5,  6, 8, 9, 10 },
			{ 0,   4,  8 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 2, 3, 3, 3},
			{ 4, 1, 3, 2},
			{ 5, 4, 2, 3},
			{ 6, 4, 3, 2},
			{ 8, 2, 3, 3},
			{ 9, 4, 2, 2},
			{ 10, 1, 3, 3},
		},
		// level 26
		{
			{ 3, 80, 2, 2, 0, 6 },
			{ 1, 2, 4,  5,  6, 7, 9, 10 },
			{ 0,   5,  9 },
			{ 11, 5 },
			{ 1, 3, 2, 3},
			{ 2, 3, 3, 2},
			{ 4, 4, 2, 2},
			{ 5, 1, 3, 3},
			{ 6, 4, 2, 2},
			{ 7, 2, 3, 3},
			{ 9, 4, 3, 2},
			{ 10, 4, 2, 3},
		},
		// level 27
		{
			{ 3, 80, 3, 2, 0, 6 },
			{ 1, 2, 4,  5,  6, 7, 8, 10 },
			{ 0,   5,  8 },
			{ 11, 5 },
			{ 1, 3, 2, 2},
			{ 2, 3, 3, 3},
			{ 4, 1, 3, 3},
			{ 5, 1, 2, 2},
			{ 6, 4, 3, 3},
			{ 7, 1, 2, 2},
			{ 8, 4, 3, 3},
			{ 10, 2, 4, 2},
		},
		// level 28
		{
			{ 3, 80, 3, 2, 0, 6 },
			{ 1, 3, 5,  6, 7, 8, 9, 10 },
			{ 1,   5,  9 },
			{ 11, 5 },
			{ 1, 3, 2, 3},
			{ 3, 3, 3, 2},
			{ 5, 4, 3, 3},
			{ 6, 4, 3, 2},
			{ 7, 1, 2, 3},
			{ 8, 2, 4, 2},
			{ 9, 4, 3, 3},
			{ 10, 1, 2, 2},
		},
		// level 29
		{
			{ 3, 80, 3, 2, 0, 6 },
			{ 1, 2, 3,  4, 6, 7, 8, 9, 10 },
			{ 0,   4,  8 },
			{ 11, 5 },
			{ 1, 3, 2, 3},
			{ 2, 3, 3, 2},
			{ 3, 3, 2, 3},
			{ 4, 3, 3, 2},
			{ 6, 4, 3, 2},
			{ 7, 4, 2, 3},
			{ 8, 1, 4, 2},
			{ 9, 4, 3, 3},
			{ 10, 1, 2, 2},
		},
		// level 30
		{
			{ 3, 80, 3, 2, 0, 6 },
			{ 1, 2, 3,  5, 6, 7, 8, 9, 10 },
			{ 1,   5,  8 },
			{ 11, 5 },
			{ 1, 3, 2, 3},
			{ 2, 3, 3, 2},
			{ 3, 3, 2, 3},
			{ 5, 1, 4, 3},
			{ 6, 4, 3, 2},
			{ 7, 1, 2, 3},
			{ 8, 4, 4, 2},
			{ 9, 4, 3, 3},
			{ 10, 1, 2, 2},
		},
	};

	// list of critters used in the game
	private Critter[][] tileRows;

	// player used in the game
	private static Critter player;

	// used to move the player along with a leaf
	private boolean onLeaf;
	/**
	 * Leaf the player overlapped during this tick's collision pass. While onLeaf is set, the
	 * player is carried by the distance the leaf moved (x - savedX).
	 */
	private Critter leaf;

	// current state of the game
	private static int state;

	// state numbers used during the game
	private static final int STATE_START = 0, STATE_LOAD = 1, STATE_SOUND_PROMPT = 2, STATE_SPLASH = 3,
	STATE_MAIN_MENU = 4, STATE_OPTIONS = 5, STATE_SELECT_STAGE = 6,
	STATE_HELP = 7, STATE_HALL_OF_FAME = 8, STATE_CREDITS = 9,
	STATE_SELECT_LEVEL = 10,

	STATE_LOAD_LEVEL = 11, STATE_PLAYING = 12, STATE_RESULT = 13, STATE_NAME_ENTRY = 14,
	STATE_LEVEL_INFO = 15, STATE_NEW = 16, STATE_GAME_MENU = 17,

	STATE_SELECT_LANGUAGE = 18;

	// extra states
	private static final int STATE_LANGUAGE = 19;
	private static final int STATE_EXIT = 20;
	private static final int STATE_DELETE = 21;
	private static final int STATE_FINISHED = 23;
	/**
	 * The literals 22, 25 and 26 are also used as states: 22 starts the level in levelChoice
	 * afresh, 25 resumes the unlocked level with saved score and lives, and 26 is the
	 * unsupported-screen-size state.
	 */
	private static final int STATE_END = 24;

	// music files
	private static String[] musicFiles =
	{
		"/theme.mid",
		"/gameOver.mid",
		"/select.mid",
		"/levelPass.mid",
		"/walking.mid",
		"/item.mid"
	};

	/**
	 * Positions pair with musicFiles. The code plays 0 looped in menus and play, 1 when the last
	 * life is lost, 2 after toggling sound in the in-game menu, and 3 when a level is completed.
	 */
	private static int[] musicIndexes = { 0, 1, 2, 3, 4, 5 };

	// time of the last event (used to transition between states)
	private static long lastTickTime;
	/**
	 * Time of the last hit. A hit player loses a life once 1500 ms have passed since this time.
	 */
	private static long lastHitTime;

	// random number generator
	private static Random random;

	// level variables
	private static int unlockedLevel;
	/**
	 * level is 1-based, so level data is always read as levelData[level - 1]. unlockedLevel is 0
	 * on a fresh save and afterwards the highest level loaded.
	 */
	private static int level;
	/**
	 * Level number shown on the level-select row. It stays within 1..min(levelData.length,
	 * unlockedLevel) and wraps at both ends.
	 */
	private static int levelChoice;
	private static int score;
	/**
	 * Score and lives copied when a level at or above unlockedLevel is loaded. Resuming through
	 * state 25 restores them.
	 */
	private static int savedScore;

	private static int lives;
	private static int savedLives;

	/**
	 * Seconds remaining, taken from header field 1 of the level. A time item adds 15, and a
	 * finished level converts each remaining second into 10 points.
	 */
	private static int timeLeft;
	/**
	 * Exits reached in the current level. A retry after losing a life keeps this count; it is
	 * reset only when a new game or the next level begins.
	 */
	private static int exitsReached;

	// vertical displacement of the map
	private static int scrollY;

	// directions
	private static final int DIRECTION_UP = 0;
	private static final int DIRECTION_DOWN = 1;
	private static final int DIRECTION_LEFT = 2;
	private static final int DIRECTION_RIGHT = 3;

	// poses of the player
	private static final int POSE_STANDING = 0;
	private static final int POSE_WALKING = 1;
	private static final int POSE_HIT = 2;

	// creature types
	private static final int KIND_ANT = 1;
	private static final int KIND_BADBUG = 2;
	private static final int KIND_LEAF = 3;
	/**
	 * A row of this kind picks ant or bad bug at random for each critter at creation, and again
	 * every time a critter wraps around.
	 */
	private static final int KIND_MIXED = 4;

	/**
	 * tileRows has one slot per map row, indexed by the row numbers in the level entries. Rows
	 * without critters stay null.
	 */
	private static final int ROW_COUNT = 14;
	/**
	 * Ten cells of 24 pixels give the 240-pixel width of the board.
	 */
	private static final int GRID_COLS = 10;

	// items on the board: row, column, type, active flag, spawn time
	private static long lastItemTime;
	/**
	 * Two item slots, each {row, column, type, active flag, spawn time} stored as longs. Types 0,
	 * 1 and 2 give 50, 100 and 200 points when collected; type 3 adds 15 seconds.
	 */
	private static long[][] items = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };

	// columns of the exits already reached by the player
	private static int[] reachedExits = { -1, -1, -1 };

	/**
	 * Starts in STATE_START, which loads the logo and reads or creates the save record before the
	 * first update.
	 */
	public BoggleRunCanvas() {
		enterState(STATE_START);
	}

	/**
	 * State 26 is the wrong-size screen and is left alone. Play states resume in the in-game menu
	 * rather than straight into play.
	 */
	protected void showNotify() {
		if ((state == 26))
			return;

		switch (state) {
			case STATE_LOAD_LEVEL:
			case STATE_PLAYING:
			case STATE_NEW:
			case 25:
				// Play states resume in the in-game menu on its first row with no confirmation
				// box, so the game does not run on unseen.
				selection = 0;
				subState = 0;
				state = STATE_GAME_MENU;
				break;
		}

		// Runs for every state except 26, including the game menu that the switch may have just
		// chosen.
		setPaused(false);

		// Music is restarted from the track saved in hideNotify, except in the in-game menu and on
		// the result screen.
		if (state != STATE_GAME_MENU && state != STATE_RESULT) {
			playMusic(savedTrack, true);
		}
	}

	/**
	 * Called by the platform when the canvas is hidden, and by sizeChanged before it enters state
	 * 26.
	 */
	protected void hideNotify() {
		if ((state == 26))
			return;

		// The track must be read before stopMusic, so that showNotify can restart the same track.
		savedTrack = getCurrentTrack();
		stopMusic();
		setPaused(true);
	}

	/**
	 * Advances the current state by one tick. It does nothing while enterState is running; the
	 * play states fall through into one shared block that tests the state again.
	 */
	public final void update() {
		if (transitioning)
			return;

		switch (state) {
			case STATE_START:
				// The logo stays up for three seconds, timed from the lastTickTime set in
				// enterState(STATE_START).
				if (System.currentTimeMillis() - lastTickTime > 3000L)
					enterState(STATE_LOAD);
				break;

			// enterState(STATE_LOAD) loads every font, sprite, image, text and music file in one
			// call, then the language screen follows on the next tick.
			case STATE_LOAD:
				enterState(STATE_SELECT_LANGUAGE);
				break;

			case STATE_SOUND_PROMPT:
				// Only the left soft key turns sound on; any other listed key continues with sound
				// off.
				if ((wasKeyReleased(KEY_SOFT_LEFT)) ||
				(wasKeyReleased(KEY_SOFT_RIGHT)) ||
				(wasKeyReleased(KEY_FIRE)) ||
				(wasKeyReleased(KEY_NUM5)) ||
				(wasKeyReleased(KEY_SOFT_RIGHT)) ||
				(wasKeyReleased(KEY_FIRE))) {

					if (wasKeyReleased(KEY_SOFT_LEFT))
						soundOn = true;
					else
						soundOn = false;

					enterState(STATE_SPLASH);
				}

				break;

			case STATE_SPLASH:
				// Any held key leaves the splash. Resetting lastTickTime every second drives the
				// prompt blink in render, which shows the text only during the first 500 ms.
				if (isAnyKeyHeld())
					enterState(STATE_MAIN_MENU);

				// Both checks run in the same tick, so lastTickTime may be reset just after the
				// state has changed.
				if (System.currentTimeMillis() - lastTickTime >= 1000L)
					lastTickTime = System.currentTimeMillis();

				break;

			case STATE_MAIN_MENU:
			case STATE_OPTIONS:
			case STATE_SELECT_STAGE:
			case STATE_HELP:
			case STATE_HALL_OF_FAME:
			case STATE_CREDITS:
			case STATE_SELECT_LEVEL:
			case STATE_LANGUAGE:
			case STATE_EXIT:
			case STATE_DELETE:
			{
				// Stays null for help, hall of fame, credits, exit and delete. The up/down
				// handlers only act in states that have an array, so the null is never used.
				int[] menuItems = null;

				if (state == STATE_MAIN_MENU)
					menuItems = mainMenuItems;
				else if (state == STATE_OPTIONS)
					menuItems = optionMenuItems;
				else if (state == STATE_SELECT_STAGE)
					menuItems = stageMenuItems;
				else if (state == STATE_SELECT_LEVEL)
					menuItems = levelMenuItems;
				else if (state == STATE_LANGUAGE)
					menuItems = languageMenuItems;

				// Credits scroll even while no key is pressed, because this runs before the key
				// checks.
				if (state == STATE_CREDITS)
				{
					if (scrollTicks >= 1)
					{
						creditsScroll--;
						scrollTicks = 0;
					}
					else
					{
						scrollTicks++;
					}

					if (creditsScroll <= -300)
						creditsScroll = 300;
				}

				if ((wasKeyPressed(KEY_NUM2)) || (wasKeyPressed(KEY_UP)))
				{
					// Moving up from row 0 wraps to the last row. For example, with six main-menu
					// rows, 0 goes to 5.
					if (((state == STATE_MAIN_MENU) || (state == STATE_OPTIONS) || (state == STATE_LANGUAGE) || (state == STATE_SELECT_STAGE) || (state == STATE_SELECT_LEVEL)))
						selection = (selection - 1 < 0 ? menuItems.length - 1 : selection - 1);
				}
				else if ((wasKeyPressed(KEY_NUM8)) || (wasKeyPressed(KEY_DOWN)))
				{
					if (((state == STATE_MAIN_MENU) || (state == STATE_OPTIONS) || (state == STATE_LANGUAGE) || (state == STATE_SELECT_STAGE) || (state == STATE_SELECT_LEVEL)))
						selection = (++selection % menuItems.length);
				}
				else if ((wasKeyPressed(KEY_NUM4)) || (wasKeyPressed(KEY_LEFT)))
				{
					if ((state == STATE_SELECT_LEVEL) && (selection == 1))
					{
						// Left at 1 wraps to the highest choice and right at the highest wraps to
						// 1. For example, with unlockedLevel 7 the values cycle 1..7, and the cap
						// stops at 30 even if unlockedLevel were larger.
						if (levelChoice == 1)
							levelChoice = Math.min(levelData.length, unlockedLevel);
						else
							levelChoice--;
					}
				}
				else if ((wasKeyPressed(KEY_NUM6)) || (wasKeyPressed(KEY_RIGHT)))
				{
					if ((state == STATE_SELECT_LEVEL) && (selection == 1))
					{
						if (levelChoice == Math.min(levelData.length, unlockedLevel))
							levelChoice = 1;
						else
							levelChoice++;
					}
				}
				else if ((wasKeyPressed(KEY_NUM5)) || (wasKeyPressed(KEY_FIRE)) || (wasKeyPressed(KEY_SOFT_LEFT)))
				{
					if (state == STATE_MAIN_MENU)
					{
						switch (selection)
						{
							// levelChoice starts at the highest unlocked level. On a fresh save
							// (unlockedLevel 0) play starts at once through
							// enterState(STATE_PLAYING), which sets up level 1 with three lives;
							// the inner break only leaves the switch.
							case 0:
								levelChoice = unlockedLevel;
								selection = 0;
								if (unlockedLevel == 0)
								{
									enterState(STATE_PLAYING);
									break;
								}
								// Assigned directly rather than through enterState, because the
								// level list needs no setup and selection is already 0.
								state = STATE_SELECT_LEVEL;
								break;

							case 1:
								selection = 0;
								state = STATE_OPTIONS;
								break;

							case 2:
								chosenIndex = 0;
								state = STATE_HELP;
								break;

							case 3:
								enterState(STATE_HALL_OF_FAME);
								break;

							case 4:
								selection = 0;
								// The credits start 300 pixels down and move up one pixel every
								// second tick.
								creditsScroll = 300;
								scrollTicks = 0;
								state = STATE_CREDITS;
								break;

							case 5:
								state = STATE_EXIT;
								break;
						}
					}
					else if (state == STATE_OPTIONS)
					{
						switch (selection)
						{
							case 0:
								// Toggling restarts the theme or stops all music at once.
								// playMusic only plays when soundOn is already set.
								soundOn = !soundOn;
								if (soundOn)
									playMusic(0, true);
								else
									stopMusic();

								break;

							case 1:
								// The list opens on the row of the language in use.
								selection = (englishLanguage ? 0 : 1);
								state = STATE_LANGUAGE;
								break;

							case 2:
								state = STATE_DELETE;
								break;
						}
					}
					else if (state == STATE_SELECT_STAGE)
					{
						chosenIndex = selection;
						state = STATE_HELP;
					}
					else if (state == STATE_SELECT_LEVEL)
					{
						switch (selection)
						{
							case 0:
								// State 25 resumes unlockedLevel with the saved score and lives.
								// State 22 starts levelChoice with three lives and zero score.
								enterState(25);
								break;

							case 1:
								enterState(22);
								break;

							case 2:
								enterState(STATE_NEW);
								break;
						}
					}
					else if (state == STATE_LANGUAGE)
					{
						switch (selection)
						{
							case 0:
								// The text set is swapped at once and saved, and the options menu
								// reopens with the language row selected.
								texts = loadTexts(0);
								englishLanguage = true;
								break;

							case 1:
								texts = loadTexts(1);
								englishLanguage = false;
								break;

							default:
								break;
						}

						saveProgress();
						selection = 1;
						state = STATE_OPTIONS;
					}
					else if (state == STATE_EXIT)
					{
						// The state is reset first, so the main menu shows if the platform does
						// not close at once.
						state = STATE_MAIN_MENU;
						requestExit();
					}
					else if (state == STATE_DELETE)
					{
						// Restores the same defaults that a first run writes, except the language,
						// which is left as it is.
						unlockedLevel = 0;
						savedLives = 3;
						savedScore = 0;
						for (int i = 0; i < 5; i++)
						{
							highNames[i] = "CPU";
							highScores[i] = 100;
						}
						saveProgress();
						state = STATE_OPTIONS;
					}
				}
				else if (wasKeyPressed(KEY_SOFT_RIGHT))
				{
					if (state == STATE_OPTIONS)
					{
						selection = 1;
						state = STATE_MAIN_MENU;
					}
					else if (state == STATE_SELECT_STAGE)
						state = STATE_MAIN_MENU;
					else if (state == STATE_HELP)
						state = STATE_MAIN_MENU;
					else if (state == STATE_CREDITS)
					{
						// Each back action selects the row that opened the screen: row 4 (credits)
						// here, row 1 (options) and row 0 (play) in the other branches.
						selection = 4;
						state = STATE_MAIN_MENU;
					}
					else if (state == STATE_SELECT_LEVEL)
					{
						selection = 0;
						state = STATE_MAIN_MENU;
					}
					else if (state == STATE_HALL_OF_FAME)
						state = STATE_MAIN_MENU;
					else if (state == STATE_LANGUAGE)
					{
						selection = 1;
						state = STATE_OPTIONS;
					}
					else if (state == STATE_EXIT)
						state = STATE_MAIN_MENU;
					else if (state == STATE_DELETE)
						state = STATE_OPTIONS;
				}

				break;
			}

			case STATE_LOAD_LEVEL:
			case STATE_PLAYING:
			case STATE_RESULT:
			case STATE_NAME_ENTRY:
			case STATE_LEVEL_INFO:
			case STATE_NEW:
			case STATE_GAME_MENU:
			case 22:
			case STATE_FINISHED:
			case STATE_END:
			case 25:
				if (state == STATE_LOAD_LEVEL)
				{
					// Cleared so the result screen of this level treats a death as a death, not a
					// completion.
					levelDone = false;

					lastTickTime = System.currentTimeMillis();

					// load and draw the map
					loadMap(loadResource("/level" + level + ".btilemap"), loadResource("/boogie_tileset.png"));
					// The map is read from "/level<n>.btilemap" and drawn once into levelBuffer.
					// Gameplay draws that buffer, scrolled, instead of drawing tiles again.
					drawMap(levelBuffer.getGraphics(), 0, 0, 240, 336);

					// place the player
					player.setPosition(levelData[(level - 1)][3][1] * 24, (levelData[(level - 1)][3][0]) * 24);
					player.setDirection(DIRECTION_UP);
					player.setPose(POSE_STANDING);

					// remove existing critters
					for (int i = 0; i < tileRows.length; i++)
						tileRows[i] = null;

					// create the critters
					for (int j = 0; j < (levelData[level - 1].length - 4); j++)
					{
						// minGap and maxGap come from header fields 4 and 5. A minGap of 0 is
						// raised to 1 so the division for the array size below cannot be by zero.
						int minGap = levelData[level - 1][0][4];
						int maxGap = levelData[level - 1][0][5];

						if (minGap == 0)
							minGap = 1;

						int rowNum = levelData[level - 1][j + 4][0];
						int critterKind = levelData[level - 1][j + 4][1];
						int critterSpeed = levelData[level - 1][j + 4][2];
						int critterDirection = levelData[level - 1][j + 4][3];

						// Left movers are laid out from x 0 toward the right, and right movers
						// from the screen width toward the left. Each critter is placed some cells
						// beyond the previous one, so the row begins spread across the screen and
						// beyond it.
						int startX = (critterDirection == DIRECTION_LEFT ? 0 : this.getWidth());

						// One critter per possible gap across ten columns, plus one. For example,
						// minGap 4 gives 3 critters, 2 gives 6, and 1 gives 11.
						Critter[] rowCritters = new Critter[((GRID_COLS / minGap) + 1)];
						for (int i = 0; i < rowCritters.length; i++)
						{
							if (critterKind == KIND_ANT)
								rowCritters[i] = Critter.createAnt(critterDirection, critterSpeed);
							else if (critterKind == KIND_BADBUG)
								rowCritters[i] = Critter.createBadBug(critterDirection, critterSpeed);
							else if (critterKind == KIND_LEAF)
								rowCritters[i] = Critter.createLeaf(critterDirection, critterSpeed);
							else if (critterKind == KIND_MIXED)
							{
								if (random.nextInt(2) == 0)
									rowCritters[i] = Critter.createAnt(critterDirection, critterSpeed);
								else
									rowCritters[i] = Critter.createBadBug(critterDirection, critterSpeed);
							}

							// Gives a value from minGap + 1 to maxGap. For example, min 4 and max
							// 6 gives 5 or 6 cells; for a left-moving ant that becomes 7 or 8
							// cells, which is 168 or 192 pixels from the previous one.
							int nextCellCount = random.nextInt(maxGap - minGap) + minGap + 1;
							// Ants and leaves are two cells wide; prevEdge below adds 48 for
							// them, not 24. Left-moving ones get two extra cells of gap, and
							// right-moving ones get at least 2.
							if ((rowCritters[i].kind == KIND_ANT || rowCritters[i].kind == KIND_LEAF) && rowCritters[i].facing == DIRECTION_LEFT)
								nextCellCount += 2;
							else if ((rowCritters[i].kind == KIND_ANT || rowCritters[i].kind == KIND_LEAF) && rowCritters[i].facing == DIRECTION_RIGHT)
							{
								if (nextCellCount <= 1)
									nextCellCount = 2;
							}

							// Critters facing up or down would keep their default position, since
							// only left and right are handled.
							if (rowCritters[i].facing == DIRECTION_LEFT)
								rowCritters[i].setPosition(startX + (nextCellCount * 24), (rowNum * 24));
							else if (rowCritters[i].facing == DIRECTION_RIGHT)
								rowCritters[i].setPosition(startX - (nextCellCount * 24), (rowNum * 24));
							// Each placement chains from the critter just placed, not from the
							// row's starting edge.
							startX = rowCritters[i].x;
						}

						// Stored by map row, so update and drawBoard can walk tileRows directly.
						tileRows[rowNum] = rowCritters;
					}

					// set the time left for the level
					timeLeft = levelData[(level - 1)][0][1];

					// no hint before the user has had time to see the map
					hintShown = false;

					// start the music
					playMusic(0, true);

					// clean up unnecessary objects
					System.gc();

					// unlock the level; replaying a lower level keeps the progress saved before
					if (level >= unlockedLevel)
					{
						unlockedLevel = level;
						savedLives = lives;
						savedScore = score;
					}
					// Saves every level load, so unlockedLevel persists even if the game is closed
					// mid-level.
					saveProgress();

					state = STATE_PLAYING;
				}
				else if (state == STATE_RESULT)
				{
					if (levelDone)
					{
						// The progress bar animates only after a completed level, and is reset
						// every ten seconds so it keeps cycling.
						timerBar.update();

						if (System.currentTimeMillis() - lastTickTime > 10000L)
						{
							timerBar.reset();
							lastTickTime = System.currentTimeMillis();
						}
					}

					if ((wasKeyReleased(KEY_SOFT_LEFT)) || (wasKeyReleased(KEY_FIRE)) || (wasKeyReleased(KEY_NUM5)))
					{
						boolean allLevelsDone = false;
						// Completing the final entry of levelData ends the game instead of opening
						// the next level.
						if ((levelData.length == level) && (levelDone))
							allLevelsDone = true;

						if ((levelDone) && (!allLevelsDone))
						{
							// A completed level goes to the info screen, and confirming there
							// advances to the next level.
							state = STATE_LEVEL_INFO;
							return;
						}
						// A retry keeps exitsReached and reachedExits, so exits already reached
						// stay reached.
						if ((lives > 0) && (!allLevelsDone))
						{
							// A retry keeps the critters where they are and only resets the timer,
							// the hint and the player's start position.
							timeLeft = levelData[(level - 1)][0][1];
							hintShown = false;
							playMusic(0, true);
							player.setPosition(levelData[(level - 1)][3][1] * 24, (levelData[(level - 1)][3][0]) * 24);
							player.setDirection(DIRECTION_UP);
							player.setPose(POSE_STANDING);
							state = STATE_PLAYING;
							return;
						}
						if (allLevelsDone)
						{
							timerBar.reset();
							endSprite.setAnimation(endLayer, 0, false);
							state = STATE_FINISHED;
							return;
						}

						// Inserts the score by bubbling it up. For example, scores
						// {500,400,300,200,100} and score 350 end as {500,400,350,300,200} with
						// highIndex 2. A tie stays below the existing entry, and the name at
						// highIndex is filled in by name entry.
						if (score > highScores[4])
						{
							highIndex = (highScores.length - 1);
							highScores[4] = score;
							for (int i = highScores.length - 2; i >= 0; i--)
							{
								if (score <= highScores[i])
								{
									break;
								}
								highIndex = i;
								highScores[(i + 1)] = highScores[i];
								highScores[i] = score;
								highNames[(i + 1)] = highNames[i];
							}
							nameInput = "";
							blinkTime = System.currentTimeMillis();
							state = STATE_NAME_ENTRY;
							return;
						}
						else
						{
							// A game over without a high score returns straight to the main menu.
							enterState(STATE_MAIN_MENU);
						}
					}
				}
				else if (state == STATE_FINISHED)
				{
					// The ending animation and progress bar run until the left soft key moves to
					// STATE_END, which shows the logo.
					endSprite.update(endLayer);

					timerBar.update();

					if (System.currentTimeMillis() - lastTickTime > 10000L)
					{
						timerBar.reset();
						lastTickTime = System.currentTimeMillis();
					}

					// lastTickTime is restarted so that STATE_END can time out after three
					// seconds.
					if (wasKeyPressed(KEY_SOFT_LEFT))
					{
						state = STATE_END;
						lastTickTime = System.currentTimeMillis();
					}
				}
				else if (state == STATE_END)
				{
					// Leaves on a key or after three seconds, then runs the same high-score
					// insertion as the result screen.
					if ((wasKeyPressed(KEY_SOFT_LEFT)) || (wasKeyPressed(KEY_FIRE)) || (wasKeyPressed(KEY_NUM5)) || (System.currentTimeMillis() - lastTickTime > 3000L))
					{
						if (score > highScores[4])
						{
							highIndex = (highScores.length - 1);
							highScores[4] = score;
							for (int i = highScores.length - 2; i >= 0; i--)
							{
								if (score <= highScores[i])
									break;

								highIndex = i;
								highScores[(i + 1)] = highScores[i];
								highScores[i] = score;
								highNames[(i + 1)] = highNames[i];
							}
							nameInput = "";
							blinkTime = System.currentTimeMillis();
							state = STATE_NAME_ENTRY;
							return;
						}
						else
						{
							enterState(STATE_MAIN_MENU);
						}
					}
				}
				else if (state == STATE_NAME_ENTRY)
				{
					// keyIndex 0..7 stands for keys 2..9 and selects a row of keypadLetters.
					// keypadKeyCodes[keyIndex] is that key's own bit, so it can be compared with
					// lastKey.
					int keyIndex = -1;

					if (wasKeyPressed(KEY_NUM2))
						keyIndex = 0;
					else if (wasKeyPressed(KEY_NUM3))
						keyIndex = 1;
					else if (wasKeyPressed(KEY_NUM4))
						keyIndex = 2;
					else if (wasKeyPressed(KEY_NUM5))
						keyIndex = 3;
					else if (wasKeyPressed(KEY_NUM6))
						keyIndex = 4;
					else if (wasKeyPressed(KEY_NUM7))
						keyIndex = 5;
					else if (wasKeyPressed(KEY_NUM8))
						keyIndex = 6;
					else if (wasKeyPressed(KEY_NUM9))
						keyIndex = 7;

					// The right soft key deletes the last letter and ends this tick; with an empty
					// name it does nothing.
					if ((wasKeyPressed(KEY_SOFT_RIGHT)) && (nameInput.length() > 0))
					{
						nameInput = nameInput.substring(0, nameInput.length() - 1);
						break;
					}
					// A name must be non-empty to be saved. enterState resets the menu and music
					// first; the state is then overridden so the table is shown.
					if ((wasKeyPressed(KEY_SOFT_LEFT)) && (nameInput.length() > 0))
					{
						highNames[highIndex] = nameInput;
						highScores[highIndex] = score;
						saveProgress();
						enterState(STATE_MAIN_MENU);
						state = STATE_HALL_OF_FAME;
						break;
					}
					// New letters are added only while the name is shorter than nine. A letter
					// already there can still be cycled at nine.
					if ((keyIndex > -1) && (nameInput.length() <= 9)) {
						char letter;
						// pressing the same key again within a second cycles the last letter
						if ((System.currentTimeMillis() - lastTickTime < 1000L) && (keypadKeyCodes[keyIndex] == lastKey) && (nameInput.length() > 0))
						{
							// Cycling wraps within the key's letters. Key 2 pressed four times
							// within a second shows A, B, C, then A again; key 7 has four letters,
							// P to S.
							cycleIndex = (++cycleIndex % keypadLetters[keyIndex].length);
							letter = keypadLetters[keyIndex][cycleIndex];
							nameInput = (nameInput.substring(0, nameInput.length() - 1) + letter);
						} else if (nameInput.length() < 9) {
							cycleIndex = 0;
							letter = keypadLetters[keyIndex][cycleIndex];
							nameInput = (nameInput + letter);
						}
						lastKey = keypadKeyCodes[keyIndex];
						// lastTickTime doubles as the letter-cycle timer. drawGame also uses it to
						// keep the cursor under a letter that can still change.
						lastTickTime = System.currentTimeMillis();
					}
					return;
				}
				else if (state == STATE_GAME_MENU)
				{
					// Up and down are ignored while a confirmation box is open.
					if (((wasKeyPressed(KEY_NUM2)) || (wasKeyPressed(KEY_UP))) && (subState == 0))
					{
						selection = (selection - 1 < 0 ? gameMenuItems.length - 1 : selection - 1);
					}
					else if (((wasKeyPressed(KEY_NUM8)) || (wasKeyPressed(KEY_DOWN))) && (subState == 0))
					{
						selection = (++selection % gameMenuItems.length);
					}
					else if ((wasKeyPressed(KEY_NUM5)) || (wasKeyPressed(KEY_FIRE)) || (wasKeyPressed(KEY_SOFT_LEFT)))
					{
						if (subState == 0)
						{
							switch (selection)
							{
							case 0:
								// Sets the state directly, so the level, critters and timer
								// continue from where they stopped.
								state = STATE_PLAYING;
								playMusic(0, true);
								break;
							case 1:
								soundOn = !soundOn;
								// soundOn has just flipped, so this sample plays only when sound
								// was turned on.
								playMusic(2, false);
								break;
							case 2:
								subState = 1;
								break;
							case 3:
								subState = 2;
								break;
							}
							return;
						}
						// In a confirmation only the left soft key confirms; fire or 5 alone do
						// nothing.
						if ((subState == 1) && (wasKeyPressed(KEY_SOFT_LEFT))) {
							enterState(STATE_MAIN_MENU);
							playMusic(0, true);
							return;
						}
						if ((subState == 2) && (wasKeyPressed(KEY_SOFT_LEFT)))
						{
							requestExit();
							return;
						}
					}
					else if (wasKeyPressed(KEY_SOFT_RIGHT))
					{
						// Closes a confirmation box. In the list itself it changes nothing.
						subState = 0;
						return;
					}
				}
				else if (state == STATE_LEVEL_INFO)
				{
					if ((wasKeyPressed(KEY_SOFT_LEFT)) || (wasKeyPressed(KEY_FIRE)) || (wasKeyPressed(KEY_NUM5))) {
						// Advances the level and clears reached exits; the new map is built on the
						// next tick by STATE_LOAD_LEVEL.
						level += 1;
						state = STATE_LOAD_LEVEL;
						resetReachedExits();
						return;
					}
				}
				else if (state == STATE_PLAYING)
				{
					if (wasKeyPressed(KEY_SOFT_RIGHT))
					{
						selection = 0;
						state = STATE_GAME_MENU;
						stopMusic();
					}

					updateItems();

					// motion only records that a direction was pressed in this tick. The direction
					// itself is read from the keys held, checked in the order up, down, left,
					// right.
					int motion = 0;

					if ((wasKeyPressed(KEY_NUM2)) || (wasKeyPressed(KEY_UP))) {
						motion = 1;
					} else if ((wasKeyPressed(KEY_NUM8)) || (wasKeyPressed(KEY_DOWN))) {
						motion = 1;
					} else if ((wasKeyPressed(KEY_NUM4)) || (wasKeyPressed(KEY_LEFT))) {
						motion = 1;
					} else if ((wasKeyPressed(KEY_NUM6)) || (wasKeyPressed(KEY_RIGHT))) {
						motion = 1;
					}

					// A new step starts only when the player is neither hit nor already walking.
					// If the pressed key is no longer held, the pose changes but the direction is
					// kept.
					if (player.pose != POSE_HIT)
					{
						if ((motion != 0) && (player.pose != POSE_WALKING)) {
							if ((!isKeyHeld(KEY_NUM2)) &&
									(!isKeyHeld(KEY_UP))) {
								if ((!isKeyHeld(KEY_NUM8)) &&
										(!isKeyHeld(KEY_DOWN))) {
									if ((!isKeyHeld(KEY_NUM4)) &&
											(!isKeyHeld(KEY_LEFT))) {
										if ((isKeyHeld(KEY_NUM6)) ||
												(isKeyHeld(KEY_RIGHT))) {
											player.setDirection(DIRECTION_RIGHT);
										}
									} else {
										player.setDirection(DIRECTION_LEFT);
									}
								} else {
									player.setDirection(DIRECTION_DOWN);
								}
							} else {
								player.setDirection(DIRECTION_UP);
							}

							player.setPose(POSE_WALKING);
						} else if ((motion == 0) && (player.pose != POSE_STANDING)) {
							player.setPose(POSE_STANDING);
						}
					}

					// The old position is kept so that a blocked cell or an already reached exit
					// can undo the move.
					int oldX = player.x;
					int oldY = player.y;

					player.update();

					int minGap = levelData[(level - 1)][0][4];
					int maxGap = levelData[(level - 1)][0][5];

					// onLeaf is cleared every tick and set again only if the collision pass finds
					// an overlapping leaf. While the player is hit, the pass is skipped.
					onLeaf = false;
					int gap;
					if (player.pose != POSE_HIT)
					{
						for (int i = 0; i < tileRows.length; i++)
						{
							if (tileRows[i] != null)
							{
								int rowKind = 0;

								// The row's kind is found by searching the level entries for this
								// row number, so mixed rows can re-roll kinds.
								for (int j = 0; j < (levelData[(level - 1)].length - 4); j++)
								{
									if (levelData[(level - 1)][(j + 4)][0] != i)
										continue;
									rowKind = levelData[(level - 1)][(j + 4)][1];
									break;
								}
								for (int j = 0; j < tileRows[i].length; j++)
								{
									tileRows[i][j].update();

									int prevEdge = 0;

									// Respawn distance is measured from the previous critter in
									// the array; the first critter uses the last one, so the row
									// forms a ring.
									Critter lastCritter = (j == 0 ? tileRows[i][(tileRows[i].length - 1)] : tileRows[i][(j - 1)]);

									// For left movers prevEdge is the right edge of the previous
									// critter (x + 48 for ants and leaves, x + 24 otherwise). For
									// right movers it is the previous critter's left edge.
									if (lastCritter.facing == DIRECTION_LEFT)
										prevEdge = (((lastCritter.kind == KIND_ANT) || (lastCritter.kind == KIND_LEAF)) ? lastCritter.x + 48 : lastCritter.x + 24);
									else if (lastCritter.facing == DIRECTION_RIGHT)
										prevEdge = lastCritter.x;

									// Unlike the load step, this range includes both ends,
									// minGap..maxGap. Leaves get at least three cells.
									gap = random.nextInt(maxGap - minGap + 1) + minGap;

									if ((gap <= 2) && (tileRows[i][j].kind == KIND_LEAF))
										gap = 3;

									// A left mover fully past x -48 reappears gap*24 + 12 pixels
									// right of prevEdge. For example, a left-moving ant at x 200
									// gives prevEdge 248, and gap 4 puts the critter at 356.
									if ((tileRows[i][j].facing == DIRECTION_LEFT) && (tileRows[i][j].x < -48))
									{
										tileRows[i][j].setPosition(prevEdge + ((gap * 24) + 12), tileRows[i][j].y);

										// A critter re-rolls its kind on each wrap only in mixed
										// rows.
										if (rowKind == KIND_MIXED)
											tileRows[i][j].setKind(random.nextInt(2) == 0 ? KIND_ANT : KIND_BADBUG);
									}
									else if ((tileRows[i][j].facing == DIRECTION_RIGHT) && (tileRows[i][j].x > getWidth()))
									{
										// The critter's own width is also subtracted, so its right
										// edge ends up gap*24 + 12 pixels before prevEdge.
										if ((tileRows[i][j].kind == KIND_ANT) || (tileRows[i][j].kind == KIND_LEAF))
											tileRows[i][j].setPosition(prevEdge - ((gap * 24) + 12 + 48), tileRows[i][j].y);
										else
											tileRows[i][j].setPosition(prevEdge - ((gap * 24) + 12 + 24), tileRows[i][j].y);

										if (rowKind == KIND_MIXED)
											tileRows[i][j].setKind(random.nextInt(2) == 0 ? KIND_ANT : KIND_BADBUG);
									}

									// Hit box size: 44x16 for ants and leaves, 20x16 for bad
									// bugs. Any other kind keeps gap by 0.
									int hitWidth = gap;
									int hitHeight = 0;

									if ((tileRows[i][j].kind == KIND_ANT) || (tileRows[i][j].kind == KIND_LEAF))
									{
										hitWidth = 44;
										hitHeight = 16;
									}
									else if (tileRows[i][j].kind == KIND_BADBUG)
									{
										hitWidth = 20;
										hitHeight = 16;
									}

									// Hit boxes are inset 4 pixels, and the player's box is 20x16.
									// Two boxes overlap when the distance between centres is
									// within the sum of the half sizes on both axes. For example,
									// a bad bug at x 100 and the player at x 120 in the same row
									// give difX 20, which equals proxX 20, so this is a hit.
									// scrollY is subtracted on both sides and cancels out.
									int critterX = tileRows[i][j].x + 4;
									int critterY = tileRows[i][j].y + 4 - scrollY;
									int heroX = player.x + 4;
									int heroY = player.y + 4 - scrollY;

									int heroHalfW = 10;
									int heroHalfH = 8;

									int critterHalfW = hitWidth >> 1;
									int critterHalfH = hitHeight >> 1;

									int difX = Math.abs(critterX + critterHalfW - (heroX + heroHalfW));
									int difY = Math.abs(critterY + critterHalfH - (heroY + heroHalfH));

									int proxX = critterHalfW + heroHalfW;
									int proxY = critterHalfH + heroHalfH;

									if ((difX <= proxX) && (difY <= proxY))
									{
										// Touching a leaf carries the player instead of hurting
										// them. If several leaves overlap, the last one checked
										// wins.
										if (tileRows[i][j].kind == KIND_LEAF)
										{
											this.onLeaf = true;
											this.leaf = tileRows[i][j];
										}
										else if (player.pose != POSE_HIT)
										{
											player.setPose(POSE_HIT);
											lastHitTime = System.currentTimeMillis();
										}
									}
								}
							}
						}
					}
					// Away from a leaf the player snaps to a column: for example, x 130 becomes
					// 120. On a leaf the player moves as far as the leaf moved this tick.
					if (this.onLeaf)
						player.setPosition(player.x + this.leaf.x - this.leaf.savedX, player.y);
					else
						player.setPosition(24 * (player.x / 24), player.y);

					// Keeps the player between row 0 and row 11 (y 264) and between x 0 and 216 on
					// the 240-pixel buffer.
					if (player.y >= 288) player.setPosition(player.x, 264);
					else if (player.y < 0) player.setPosition(player.x, 0);
					if (player.x < 0) player.setPosition(0, player.y);
					else if (player.x >= levelBuffer.getWidth()) player.setPosition(levelBuffer.getWidth() - 24, player.y);

					// Terrain is checked in the cell reached after snapping and clamping.
					int terrainKind = getTileIndex(player.y / 24, player.x / 24);
					int cellFlags = getTileFlags(player.y / 24, player.x / 24);

					// Terrain 1 to 3 with flag 4 blocks the cell: the move is undone.
					// updateItems uses the same test to find a free cell for an item.
					if ((terrainKind >= 1) && (terrainKind <= 3) && (cellFlags == 4))
					{
						player.setPosition(oldX, oldY);
					}
					else
					{
						// These terrain and flag pairs count as a hit unless the player is on a
						// leaf, so a leaf can carry the player safely across them.
						if ((((terrainKind == 0) || (terrainKind == 1)) && ((cellFlags == 1) || (cellFlags == 2))) || ((terrainKind == 4) && ((cellFlags == 3) || (cellFlags == 4))) || ((terrainKind == 0) && (cellFlags == 3)))
						{
							if ((!this.onLeaf) && (player.pose != POSE_HIT))
							{
								player.setPose(POSE_HIT);
								lastHitTime = System.currentTimeMillis();
							}
						}
					}

					// On the top row, an exit already reached (reachedExits holds its pixel x)
					// cannot be entered again, so the player is pushed back.
					if (player.y == 0)
					{
						int posX = player.x;

						for (int i = 0; i < reachedExits.length; i++)
						{
							if (reachedExits[i] == posX)
							{
								player.setPosition(oldX, oldY);
								break;
							}
						}
					}

					// The view eases toward the target by 1 pixel per tick when scrolled past it,
					// and jumps to it otherwise.
					if (scrollY > player.y + 24 - getHeight())
						scrollY -= 1;
					else scrollY = player.y + 24 - getHeight();

					// scrollY is then clamped to 0..(buffer height - screen height), which is
					// 0..16 on a 240x320 screen.
					if (scrollY + getHeight() > levelBuffer.getHeight())
						scrollY = (levelBuffer.getHeight() - getHeight());
					else if (scrollY < 0)
						scrollY = 0;

					// Each bonus life is given once per game, and the else-if gives at most one
					// per tick. Crossing 10000 without the first bonus gives the 5000 bonus first.
					if ((bonusAwarded[0] == 0) && (score >= 5000))
					{
						lives += 1;
						bonusAwarded[0] = 1;
					}
					else if ((bonusAwarded[1] == 0) && (score >= 10000))
					{
						lives += 1;
						bonusAwarded[1] = 1;
					}

					// One second is taken off per elapsed second, timed from the lastTickTime set
					// at level load.
					if (System.currentTimeMillis() - lastTickTime > 1000L)
					{
						timeLeft -= 1;
						lastTickTime = System.currentTimeMillis();
					}

					if ((hintShown) && (System.currentTimeMillis() - hintTime > 1000L))
						hintShown = false;

					if (isAtExit())
					{
						// reachedExits has 3 slots. The exits-to-reach value in a level's header
						// must not exceed 3.
						exitsReached += 1;
						// The exit's pixel x is stored so drawBoard can mark it and the top-row
						// check can block it.
						reachedExits[(exitsReached - 1)] = player.x;
						// With exits still to reach, the player returns to the start with 100
						// points, and the hint shows how many exits remain.
						if (exitsReached < levelData[(level - 1)][0][0])
						{
							player.setPosition(levelData[(level - 1)][3][1] * 24, (levelData[(level - 1)][3][0]) * 24);
							player.setDirection(DIRECTION_UP);
							player.setPose(POSE_STANDING);
							score += 100;
							hintShown = true;
							hintTime = System.currentTimeMillis();
						}
						else
						{
							levelDone = true;
							// The last exit is worth 100 points plus 10 per second left. For
							// example, 25 seconds left gives 350.
							score += 100 + 10 * timeLeft;
							lastTickTime = System.currentTimeMillis();
							timerBar.reset();
							state = STATE_RESULT;
							playMusic(3, false);
						}
					}

					// A life is lost when time runs out, or 1.5 seconds after a hit, so the hit
					// pose shows first. The result screen then decides between retry and game
					// over.
					if ((timeLeft <= 0) || ((player.pose == POSE_HIT) && (System.currentTimeMillis() - lastHitTime >= 1500L)))
					{
						levelDone = false;
						lives -= 1;
						state = STATE_RESULT;
						if (lives <= 0)
							playMusic(1, false);
					}
				}
				break;

			// The start-up language screen reacts to key releases, then goes on to the sound
			// prompt.
			case STATE_SELECT_LANGUAGE:
				if ((wasKeyReleased(KEY_NUM2)) || (wasKeyReleased(KEY_UP)))
				{
					selection = (selection - 1 < 0 ? languageMenuItems.length - 1 : selection - 1);
				}
				else if ((wasKeyReleased(KEY_NUM8)) || (wasKeyReleased(KEY_DOWN)))
				{
					selection = (++selection % languageMenuItems.length);
				}
				else if ((wasKeyReleased(KEY_FIRE)) || (wasKeyReleased(KEY_NUM5)) || (wasKeyReleased(KEY_SOFT_LEFT)))
				{
					switch (selection)
					{
						case 0:
							texts = loadTexts(0);
							englishLanguage = true;
							break;

						case 1:
							texts = loadTexts(1);
							englishLanguage = false;
							break;

						default:
							break;
					}

					// Saving here stores the chosen language before the menus appear.
					saveProgress();
					enterState(STATE_SOUND_PROMPT);
				}

				break;
		}
	}

	/**
	 * Draws the current state. Like update, it does nothing while enterState runs.
	 */
	public final void render(Graphics g) {
		if (transitioning)
			return;

		switch (state) {
			case STATE_START:
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				// Shift binds more loosely than minus, so this is (width - logoWidth) >> 1. For
				// example, 240 and 100 give 70.
				g.drawImage(logoImage, getWidth() - logoImage.getWidth() >> 1, getHeight() - logoImage.getHeight() >> 1, 0);
				return;

			case STATE_LOAD:
				return;

			case STATE_SOUND_PROMPT:
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());

				smallFont.drawText(g, texts[27], getWidth() >> 1, 120, 48);

				drawSoftKeys(g, 2, 3);

				break;

			case STATE_SPLASH:
				g.drawImage(backgroundImage, 0, 0, 0);

				// The prompt is drawn only in the first half of each second set by update's
				// lastTickTime reset, so it blinks.
				if (System.currentTimeMillis() - lastTickTime < 500L)
					smallFont.drawText(g, texts[9], getWidth() >> 1, 220, 48);
				break;

			case STATE_MAIN_MENU:
			case STATE_OPTIONS:
			case STATE_SELECT_STAGE:
			case STATE_HELP:
			case STATE_HALL_OF_FAME:
			case STATE_CREDITS:
			case STATE_SELECT_LEVEL:
			case STATE_LANGUAGE:
			case STATE_EXIT:
			case STATE_DELETE:
			{
				g.drawImage(backgroundImage, 0, 0, 0);

				if ((state == STATE_MAIN_MENU) || (state == STATE_OPTIONS) || (state == STATE_LANGUAGE) || (state == STATE_SELECT_STAGE) || (state == STATE_SELECT_LEVEL) || (state == STATE_EXIT) || (state == STATE_DELETE))
				{
					// The exit and delete confirmations draw their parent menu, and the message
					// box is drawn over it further down.
					int[] subset = null;

					if ((state == STATE_MAIN_MENU) || (state == STATE_EXIT))
						subset = mainMenuItems;
					else if ((state == STATE_OPTIONS) || (state == STATE_DELETE))
						subset = optionMenuItems;
					else if (state == STATE_SELECT_STAGE)
						subset = stageMenuItems;
					else if (state == STATE_SELECT_LEVEL)
						subset = levelMenuItems;
					else if (state == STATE_LANGUAGE)
						subset = languageMenuItems;

					int itemY = 0;

					if ((state == STATE_MAIN_MENU) || (state == STATE_EXIT))
						itemY = 100;
					else if ((state == STATE_OPTIONS) || (state == STATE_DELETE))
						itemY = 130;
					else if (state == STATE_SELECT_STAGE)
						itemY = 130;
					else if (state == STATE_SELECT_LEVEL)
						itemY = 140;
					else if (state == STATE_LANGUAGE)
						itemY = 130;

					int itemWidth = menuFont.frameWidth(0);
					int spacing = menuFont.frameHeight(0);

					for (int i = 0; i < subset.length; i++)
					{
						boolean selected = selection == i;

						if (selected)
						{
							selectorSprite.paintFrameCentered(g, 0, getWidth() >> 1, itemY - (spacing >> 1) + 4, 0, true);

							drawLifeIcon(g, (getWidth() >> 1) - (itemWidth >> 1) + 8, itemY);
						}

						String menuText = texts[subset[i]];

						int offsetX = getWidth() >> 1;

						// Options row 0 adds ON/OFF. Level-select row 1 is shifted 15 pixels left
						// to fit the arrows and the levelChoice number.
						if ((state == STATE_OPTIONS) && (i == 0))
						{
							if (soundOn)
								menuText = menuText + ": ON";
							else
								menuText = menuText + ": OFF";
						}
						else if ((state == STATE_SELECT_LEVEL) && (i == 1))
						{
							offsetX -= 15;

							arrowSprite.paintFrame(g, 0, offsetX + 62, itemY - 4, 1);

							arrowSprite.paintFrame(g, 0, offsetX + 102, itemY - 4, 3);

							mediumFont.drawText(g, String.valueOf(levelChoice), offsetX + 85, itemY - 11, 48);
						}
						mediumFont.drawText(g, menuText, offsetX, itemY - 9, 48);

						itemY += spacing;
					}
				}

				if (state == STATE_HELP)
				{
					int bodyHeight = smallFont.textHeight(texts[textIndexes[chosenIndex][0]]);
					int titleHeight = mediumFont.textHeight(texts[13]);

					// The box is centred vertically: its height is body + title + 30, and the top
					// sits at half the leftover height.
					int boxTop = getHeight() - bodyHeight - titleHeight - 30 >> 1;

					drawFrame(g, 10, boxTop, getWidth() - 20, bodyHeight + 30 + titleHeight);

					mediumFont.drawText(g, texts[13], getWidth() >> 1, boxTop + 10 + 12, 20);

					smallFont.drawText(g, texts[textIndexes[chosenIndex][0]], getWidth() >> 1, boxTop + titleHeight + 20, 20);

					drawSoftKeys(g, -1, 1);
				}
				else if (state == STATE_CREDITS)
				{
					selectorSprite.paintFrame(g, 0, 120, 80, 0);

					mediumFont.drawText(g, texts[15], getWidth() >> 1, 83, 20);

					// The clip keeps the scrolling credits inside a 200x180 window; it is then
					// restored to the full 240x320 screen.
					g.setClip(20, 115, 200, 180);

					smallFont.drawText(g, "ACME GAMES\nWWW.ACMEGAMES.EXAMPLE\nBOGGIE RUN VERSION 1.0.0\nSUPPORT@ACMEGAMES.EXAMPLE\n\nSTUDIO MANAGER\nALEX MORGAN\n\nPROJECT MANAGER\nSAM TAYLOR\n\nTEAM LEADER\nCHRIS LEE\n\nGAME DESIGN\nJORDAN BLAKE\n\nPROGRAMMING\nROBIN GRAY\nCASEY REED\n\nGRAPHICS\nDANA FOX\nJAMIE CROSS\nTERRY HALE\n\nSOUND\nKIM WEST\n\nQA\nLEE PARKER\nDREW STONE\nSAM TAYLOR", getWidth() >> 1, creditsScroll, 16);

					g.setClip(0, 0, 240, 320);

					drawSoftKeys(g, -1, 1);
				}
				else if (state == STATE_HALL_OF_FAME)
				{
					selectorSprite.paintFrame(g, 0, 120, 67, 0);

					mediumFont.drawText(g, texts[14], getWidth() >> 1, 70, 16);

					int scoreY = 110;
					int scoreX = 30;

					// Rows are 30 pixels apart, starting at y 110, with the score 140 pixels right
					// of the name.
					for (int i = 0; i < 5; i++)
					{
						mediumFont.drawText(g, highNames[i], scoreX, scoreY, 0);
						mediumFont.drawText(g, String.valueOf(highScores[i]), scoreX + 140, scoreY, 0);
						scoreY = scoreY + 30;
					}

					drawSoftKeys(g, -1, 1);
				}
				else if (state == STATE_EXIT)
				{
					drawMessage(g, texts[37]);

					drawSoftKeys(g, 2, 3);
				}
				else if (state == STATE_DELETE)
				{
					drawMessage(g, texts[38]);

					drawSoftKeys(g, 2, 3);
				}
				else if (state == STATE_MAIN_MENU)
				{
					drawSoftKeys(g, 0, -1);
				} else
					drawSoftKeys(g, 0, 1);

				break;
			}

			case STATE_LOAD_LEVEL:
			case STATE_PLAYING:
			case STATE_RESULT:
			case STATE_NAME_ENTRY:
			case STATE_LEVEL_INFO:
			case STATE_NEW:
			case STATE_GAME_MENU:
			case 22:
			case STATE_FINISHED:
			case STATE_END:
			case 25:
				drawGame(g);
				break;

			case STATE_SELECT_LANGUAGE:
			{
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());

				mediumFont.drawText(g, "SELECT LANGUAGE", getWidth() >> 1, 40, 48);
				mediumFont.drawText(g, "ELIGE IDIOMA", getWidth() >> 1, 65, 48);

				int offsetY = 150;

				int itemWidth = menuFont.frameWidth(0);
				int spacing = menuFont.frameHeight(0);

				for (int i = 0; i < languageMenuItems.length; i++)
				{
					boolean selected = selection == i;

					if (selected)
					{
						selectorSprite.paintFrameCentered(g, 0, getWidth() >> 1, offsetY - (spacing >> 1) + 4, 0, true);
						selectorSprite.paintFrameCentered(g, 0, getWidth() >> 1, offsetY - (spacing >> 1) + 4, 0, true);

						drawLifeIcon(g, (getWidth() >> 1) - (itemWidth >> 1) + 8, offsetY);
					}

					String menuText = texts[languageMenuItems[i]];

					mediumFont.drawText(g, menuText, getWidth() >> 1, offsetY - 9, 48);

					offsetY += spacing;
				}

				drawSoftKeys(g, 0, -1);
				return;
			}

			case 26:
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				// Checks smallFont for null because the size can change before STATE_LOAD has
				// built the fonts.
				if (smallFont != null)
					smallFont.drawText(g, texts[49], getWidth() >> 1, getHeight() >> 1, 48);
				return;
		}
	}

	/**
	 * Sets the new state and does its one-time setup. transitioning keeps update and render out
	 * until setup ends.
	 */
	private void enterState(int stateCode) {
		transitioning = true;
		// The state is set before setup, because the play cases replace it with STATE_LOAD_LEVEL.
		state = stateCode;

		switch (stateCode) {
			case STATE_START:
				try {
					logoImage = Image.createImage("/inode.png");
					lastTickTime = System.currentTimeMillis();
				} catch (IOException e) {
					e.printStackTrace();
				}

				boolean createRecord = false;

				// Reads must follow saveProgress's order: one boolean, three ints, then five
				// name/score pairs. With no record, defaults are set and written at once.
				SaveData.open(true);
				if (SaveData.recordCount() == 0) {
					englishLanguage = false;
					unlockedLevel = 0;
					savedScore = 0;
					savedLives = 3;

					createRecord = true;
					for (int i = 0; i < 5; i++) {
						highNames[i] = "CPU";
						highScores[i] = 100;
					}
				}
				else {
					englishLanguage = SaveData.readBoolean();

					unlockedLevel = SaveData.readInt();
					savedScore = SaveData.readInt();
					savedLives = SaveData.readInt();

					for (int i = 0; i < 5; i++) {
						highNames[i] = SaveData.readString();
						highScores[i] = SaveData.readInt();
					}
				}

				SaveData.close();

				if (createRecord)
					saveProgress();

				break;

			case STATE_LOAD:
				try {
					byte[] mediumFontData = loadResource("/mediumfont.png");
					byte[] mediumSpriteData = loadResource("/mediumfont.bsprite");
					mediumFont = new SpriteSet(mediumSpriteData, mediumFontData);

					byte[] smallFontData = loadResource("/smallfont.png");
					byte[] smallSpriteData = loadResource("/smallfont.bsprite");
					smallFont = new SpriteSet(smallSpriteData, smallFontData);

					// Maps character codes to font frames, and lowercase reuses the uppercase
					// frames. For example, 'A' (65) maps to frame 0 and '0' (48) to frame 31 in
					// the small font.
					short[] symbolMap = new short[256];

					// map numbers 0 - 9
					for (int i = 48, n = 31; i < 58; i++, n++)
						symbolMap[i] = (short)n;

					// map uppercase
					for (int i = 65, n = 0; i < 91; i++, n++)
						symbolMap[i] = (short)n;

					// map lowercase
					for (int i = 97, n = 0; i < 123; i++, n++)
						symbolMap[(i)] = (short)n;

					symbolMap[33] = 29;
					symbolMap[161] = 48;
					symbolMap[63] = 30;
					symbolMap[191] = 47;
					symbolMap[40] = 87;
					symbolMap[41] = 88;
					symbolMap[45] = 90;
					symbolMap[95] = 92;
					symbolMap[44] = 98;
					symbolMap[46] = 26;
					symbolMap[58] = 27;
					symbolMap[61] = 28;
					symbolMap[64] = 49;

					symbolMap[0] = 46;
					symbolMap[1] = 41;
					symbolMap[2] = 42;
					symbolMap[3] = 43;
					symbolMap[4] = 44;
					symbolMap[5] = 45;

					smallFont.setCharMap(symbolMap);
					smallFont.setSpacing(5, -1, 0);

					// The medium font numbers its digits from frame 27 and maps no lowercase
					// letters.
					symbolMap = new short[256];

					// map numbers 0 - 9
					for (int i = 48, n = 27; i < 58; i++, n++)
						symbolMap[i] = (short)n;

					// map uppercase
					for (int i = 65, n = 0; i < 91; i++, n++)
						symbolMap[i] = (short)n;

					symbolMap[0] = 44;
					symbolMap[1] = 38;
					symbolMap[2] = 39;
					symbolMap[3] = 40;
					symbolMap[4] = 41;
					symbolMap[5] = 42;
					symbolMap[58] = 37;
					symbolMap[33] = 43;
					symbolMap[161] = 45;

					mediumFont.setCharMap(symbolMap);
					mediumFont.setSpacing(5, -1, 0);

					byte[] menuFontData = loadResource("/menus.png");
					byte[] menuSpriteData = loadResource("/menus.bsprite");
					menuFont = new SpriteSet(menuSpriteData, menuFontData);

					byte[] arrowData = loadResource("/flechita.png");
					byte[] arrowSpriteData = loadResource("/flechita.bsprite");
					arrowSprite = new SpriteSet(arrowSpriteData, arrowData);

					byte[] frameWindowData = loadResource("/framewindow.png");
					byte[] frameSpriteData = loadResource("/framewindow.bsprite");
					frameSprite = new SpriteSet(frameSpriteData, frameWindowData);

					byte[] markerData = loadResource("/marquito.png");
					byte[] markerSpriteData = loadResource("/marquito.bsprite");
					selectorSprite = new SpriteSet(markerSpriteData, markerData);

					byte[] itemData = loadResource("/items.png");
					byte[] itemSpriteData = loadResource("/items.bsprite");
					itemSprites = new SpriteSet(itemSpriteData, itemData);

					byte[] caveData = loadResource("/cave.png");
					byte[] caveSpriteData = loadResource("/cave.bsprite");
					caveSprite = new SpriteSet(caveSpriteData, caveData);

					byte[] endData = loadResource("/boogie_end.png");
					byte[] endSpriteData = loadResource("/boogie_end.bsprite");
					endSprite = new SpriteSet(endSpriteData, endData);
					endLayer = endSprite.newSprite();
					endLayer.repeatCount = 4;

					backgroundImage = Image.createImage("/splash.png");

					lifeImage = Image.createImage("/lives.png");

					barImage = Image.createImage("/barrainterfase.png");

					// The progress bar is centred on the screen and reused by the result and
					// ending screens.
					timerBar = ProgressBar.create(getWidth() >> 1, getHeight() >> 1, 50, 10);

					// Text set 0 is the default until a language is chosen.
					texts = loadTexts(0);

					// Seeded from the clock, so critter gaps and items differ from run to run.
					random = new Random(System.currentTimeMillis());

					loadMusic(musicIndexes, musicFiles);

				}
				catch (IOException e) {
					e.printStackTrace();
				}

				break;

			case STATE_SPLASH:
				lastTickTime = System.currentTimeMillis();
				playMusic(0, true);
				break;
			case STATE_MAIN_MENU:
				selection = 0;
				playMusic(0, true);
				break;

			case STATE_PLAYING:
			case STATE_NEW:
			case 22:
			case 25:
				try
				{
					player = Critter.createLadybug();
					player.setPosition(100, 100);

					subState = 0;

					// State 22 starts levelChoice afresh and state 25 resumes saved progress.
					// STATE_PLAYING and STATE_NEW start at level 1 with three lives and zero
					// score.
					if (state == 22)
					{
						lives = 3;
						score = 0;
						bonusAwarded = new int[] {0, 0, 0};
						level = levelChoice;
						// STATE_LOAD_LEVEL builds the level on the next update.
						state = STATE_LOAD_LEVEL;
					}
					else if (state == 25)
					{
						score = savedScore;
						lives = savedLives;
						level = unlockedLevel;
						state = STATE_LOAD_LEVEL;
					}
					else
					{
						score = 0;
						bonusAwarded = new int[] {0, 0, 0};
						lives = 3;
						level = 1;
						state = STATE_LOAD_LEVEL;
					}

					scrollY = 0;

					// The map buffer is created once and redrawn at every level load.
					if (levelBuffer == null)
						levelBuffer = Image.createImage(240, 336);

					// A new row table and cleared exits, so nothing from an earlier game remains.
					tileRows = new Critter[ROW_COUNT][];
					resetReachedExits();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// The list opens on the language stored in the save record.
			case STATE_SELECT_LANGUAGE:
				if (englishLanguage)
					selection = 0;
				else
					selection = 1;
				break;
		}

		transitioning = false;
	}

	/**
	 * Only 240x320 is supported. Any other size parks in state 26 and remembers the state, which
	 * comes back when the size returns. A wrong size while parked keeps the state saved before.
	 */
	protected void sizeChanged(int w, int h) {
		if ((w == 240) && (h == 320)) {
			// Restores the remembered state; showNotify then moves play states into the game menu
			// and restarts music.
			state = savedState;
			showNotify();
		} else if (state != 26) {
			savedState = state;
			hideNotify();
			state = 26;
		}
	}

	/**
	 * Sizes the buffer from available() and fills it with one read. An IOException is printed and
	 * null is returned.
	 */
	public static byte[] loadResource(String path) {
		try {
			InputStream istream = BoggleRunCanvas.class.getResourceAsStream(path);
			byte[] data = new byte[istream.available()];
			istream.read(data);
			istream.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * -1 marks an empty slot; stored exits are pixel x values, which are never negative after
	 * clamping.
	 */
	private static void resetReachedExits() {
		exitsReached = 0;

		for (int i = 0; i < reachedExits.length; i++)
			reachedExits[i] = -1;
	}

	/**
	 * Expires, collects and spawns the two item slots. Spawns happen every 5 seconds up to level
	 * 20 and every 3 seconds after that.
	 */
	private void updateItems() {
		int spawnFrequency = 0;

		if (level <= 20)
			spawnFrequency = 5000;
		else
			spawnFrequency = 3000;

		long currentTime = System.currentTimeMillis();

		int itemRowCount = levelData[(level - 1)][1].length;

		// All slots share lastItemTime, which is set on spawn, so at most one slot spawns per
		// call.
		for (int i = 0; i < items.length; i++)
		{
			if (items[i][3] == 1L)
			{
				// An item disappears after 4 seconds. It can still be collected during the tick in
				// which it expires.
				if (currentTime - items[i][4] > 4000L)
				{
					items[i][3] = 0;
				}

				int column = player.x / 24;
				int row = player.y / 24;

				// Collection happens when the player's cell equals the item's row and column.
				if ((items[i][0] == row) && (items[i][1] == column))
				{
					items[i][3] = 0;

					if (items[i][2] == 0L)
						score += 50;
					else if (items[i][2] == 1L)
						score += 100;
					else if (items[i][2] == 2L)
						score += 200;
					else {
						timeLeft += 15;
					}
				}
			}
			else if (currentTime - lastItemTime > spawnFrequency)
			{
				// Up to level 10, half the spawns roll a new type 0..3. Otherwise the slot keeps
				// its previous type. Rows are chosen from header row 1 and columns across all ten
				// cells.
				if ((level <= 10) && (random.nextInt(2) == 0))
				{
					items[i][0] = levelData[(level - 1)][1][random.nextInt(itemRowCount)];
					items[i][1] = random.nextInt(GRID_COLS);
					items[i][2] = random.nextInt(4);
					items[i][3] = 1L;
					items[i][4] = currentTime;
				}
				else
				{
					items[i][0] = levelData[(level - 1)][1][random.nextInt(itemRowCount)];
					items[i][1] = random.nextInt(GRID_COLS);
					items[i][3] = 1L;
					items[i][4] = currentTime;
				}

				// Every type except 3 is then reset by level: only 0 up to level 5; 0 (60%) or 1
				// (40%) up to level 10; 0 (50%), 1 (30%) or 2 (20%) from level 11.
				if ((level <= 5) && (items[i][2] != 3L))
				{
					items[i][2] = 0L;
				}
				else if ((level <= 10) && (items[i][2] != 3L))
				{
					items[i][2] = (random.nextInt(10) < 6 ? 0 : 1);
				}
				else if ((level >= 11) && (items[i][2] != 3L))
				{
					int roll = random.nextInt(10);
					items[i][2] = (roll < 5 ? 0 : roll < 8 ? 1 : 2);
				}

				// Updated even if the search below drops the item, so the next spawn still waits a
				// full interval.
				lastItemTime = currentTime;

				// Walks right from the chosen column until a cell is not blocked; past the last
				// column it turns left. Reaching column -1 deactivates the item.
				int xDirection = 1;

				// move the item along the row until it lies on a free cell
				while (true)
				{
					int terrainKind = getTileIndex((int)items[i][0], (int)items[i][1]);
					int cellFlags = getTileFlags((int)items[i][0], (int)items[i][1]);

					if ((terrainKind < 1) || (terrainKind > 3) || (cellFlags != 4))
						break;

					items[i][1] += xDirection;

					if ((items[i][1] >= GRID_COLS) && (xDirection == 1))
					{
						xDirection = -1;
						continue;
					}

					if ((items[i][1] < 0L) && (xDirection == -1))
					{
						items[i][3] = 0;
						break;
					}
				}
			}
		}
	}

	/**
	 * -1 hides a label. Otherwise the key number selects a text through FrameTable.FRAMES.
	 */
	private void drawSoftKeys(Graphics g, int leftKey, int rightKey)
	{
		if (leftKey != -1)
		{
			smallFont.drawText(g, texts[FrameTable.FRAMES[leftKey]], 1, getHeight() - 11, 9);
		}

		if (rightKey != -1)
			smallFont.drawText(g, texts[FrameTable.FRAMES[rightKey]], getWidth() - 1, getHeight() - 11, 10);
	}

	/**
	 * Callers can request music freely; nothing plays while sound is off.
	 */
	public final void playMusic(int trackIndex, boolean loop)
	{
		if (soundOn)
			super.playMusic(trackIndex, loop);
	}

	/**
	 * True on the top row when the player's column is listed in header row 2. For example, level
	 * 11 lists columns 2 and 7, which are x 48 and 168.
	 */
	private static boolean isAtExit() {
		if (player.y == 0)
		{
			for (int i = 0; i < levelData[(level - 1)][2].length; i++)
			{
				if (levelData[(level - 1)][2][i] != player.x / 24)
					continue;
				return true;
			}
		}

		return false;
	}

	/**
	 * Drawing order: items, critters unless hidden, the player, cave frame 0, reached-exit
	 * markers, then cave frame 1, which is painted over the player and the markers. Items are
	 * centred in their cell with (24 - w) >> 1.
	 */
	private void drawBoard(Graphics g, boolean hideCritters) {
		for (int i = 0; i < items.length; i++)
		{
			if (items[i][3] == 1L)
			{
				int w = itemSprites.frameWidth((int)items[i][2]);
				int h = itemSprites.frameHeight((int)items[i][2]);
				itemSprites.paintFrame(g, (int)items[i][2], (int)items[i][1] * 24 + (24 - w >> 1), (int)items[i][0] * 24 + (24 - h >> 1) - scrollY, 0);
			}
		}

		if (!hideCritters)
		{
			for (int i = 0; i < tileRows.length; i++)
			{
				if (tileRows[i] != null)
				{
					for (int j = 0; j < tileRows[i].length; j++)
						tileRows[i][j].draw(g, scrollY);
				}
			}
		}
		player.draw(g, scrollY);

		// Each cave is drawn at its exit column on row 0, shifted by scrollY.
		for (int i = 0; i < levelData[(level - 1)][2].length; i++)
			caveSprite.paintFrame(g, 0, levelData[(level - 1)][2][i] * 24, 0 - scrollY, 0);

		for (int i = 0; i < reachedExits.length; i++)
		{
			if (reachedExits[i] != -1)
				Critter.ladybugSprites.paintFrame(g, 0, reachedExits[i], 0 - scrollY, 0);
		}

		// Second cave layer, painted after the markers and the player.
		for (int i = 0; i < levelData[(level - 1)][2].length; i++)
			caveSprite.paintFrame(g, 1, levelData[(level - 1)][2][i] * 24, 0 - scrollY, 0);
	}

	private static void drawLifeIcon(Graphics g, int offsetX, int offsetY) {
		g.drawImage(lifeImage, offsetX, offsetY, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * x2 and y2 are the width and height, not corner points. The frame is tiled from corners
	 * (frame 1), edge pieces (frame 0) and fill (frame 2), and the side pieces advance 6 pixels at
	 * a time.
	 */
	private static void drawFrame(Graphics g, int x1, int y1, int x2, int y2){
		int current = x1 + frameSprite.frameWidth(1);

		frameSprite.paintFrame(g, 1, x1, y1, 0);

		// The number of top-edge pieces is (width - corner width) / 6, and the bottom edge uses
		// the same count.
		for (int j = 0; j < (x2 - frameSprite.frameWidth(1)) / 6; j++)
		{
			frameSprite.paintFrame(g, 0, current, y1, 1);
			current = current + 6;
		}

		frameSprite.paintFrame(g, 1, x1 + (x2 - frameSprite.frameWidth(1)), y1, 4);

		current = y1 + frameSprite.frameHeight(1);
		int current2 = 0;

		// Each middle row is 6 pixels tall, with a 12-pixel side piece and (width - 18) / 6 fill
		// pieces. For example, width 100 gives 13 fill pieces.
		for (int i = 0; i < (y2 - frameSprite.frameHeight(1)) / 6; i++)
		{
			current2 = x1;
			frameSprite.paintFrame(g, 0, current2, current, 0);
			current2 = current2 + 12;

			for (int j = 0; j < (x2 - 18) / 6; j++)
			{
				frameSprite.paintFrame(g, 2, current2, current, 0);
				current2 = current2 + 6;
			}

			frameSprite.paintFrame(g, 0, x1 + x2 - 12, current, 4);

			current = current + 6;
		}

		current = x1 + frameSprite.frameWidth(1);

		frameSprite.paintFrame(g, 1, x1, y1 + y2 - frameSprite.frameHeight(1), 6);

		for (int j = 0; j < (x2 - frameSprite.frameWidth(1)) / 6; j++)
		{
			frameSprite.paintFrame(g, 0, current, y1 + y2 - frameSprite.frameHeight(1), 3);
			current = current + 6;
		}

		frameSprite.paintFrame(g, 1, x1 + (x2 - frameSprite.frameWidth(1)), y1 + y2 - frameSprite.frameHeight(1), 2);
	}

	/**
	 * Draws the states that share the play area. Level info, name entry, the ending animation and
	 * the ending logo are full-screen and return early; the others draw the map buffer, the board,
	 * an overlay and the interface bar.
	 */
	private void drawGame(Graphics g) {
		if (state == STATE_LOAD_LEVEL)
			return;

		// Nothing is drawn while a level loads, since the buffer is being rebuilt.
		if ((state != STATE_LOAD_LEVEL) && (state != STATE_PLAYING) && (state != STATE_RESULT) && (state != STATE_GAME_MENU))
		{
			if (state == STATE_FINISHED)
			{
				endSprite.draw(g, endLayer, 0, 0, 0);

				mediumFont.drawText(g, texts[43], getWidth() >> 1, 30, 48);

				smallFont.drawText(g, texts[48], getWidth() >> 1, 240, 48);

				timerBar.draw(g);

				drawSoftKeys(g, 4, -1);
				return;
			}

			if (state == STATE_END)
			{
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());

				g.drawImage(logoImage, getWidth() - logoImage.getWidth() >> 1, getHeight() - logoImage.getHeight() >> 1, 0);
				return;
			}

			if (state == STATE_LEVEL_INFO)
			{
				g.drawImage(backgroundImage, 0, 0, 0);
				mediumFont.drawText(g, texts[33], 120, 70, 16);
				mediumFont.drawText(g, texts[20] + ": " + level, 120, 120, 16);
				mediumFont.drawText(g, texts[32] + ": " + timeLeft, 120, 150, 16);
				if (englishLanguage)
					mediumFont.drawText(g, texts[34] + ": " + score, 120, 180, 16);
				else
					mediumFont.drawText(g, "PUNTOS: " + score, 120, 180, 16);
				drawSoftKeys(g, 0, -1);
				return;
			}

			if (state == STATE_NAME_ENTRY)
			{
				g.drawImage(backgroundImage, 0, 0, 0);
				mediumFont.drawText(g, texts[14], getWidth() >> 1, 30, 16);
				mediumFont.drawText(g, texts[39], getWidth() >> 1, 60, 16);

				int scoreY = 80;
				// The cursor advances one character width plus 1 per letter. Within a second of
				// the last key it moves back under the last letter, which can still change, unless
				// nine letters are already entered.
				int cursorX = nameInput.length() * (mediumFont.frameWidth(0) + 1);

				if ((System.currentTimeMillis() - lastTickTime < 1000L) && (nameInput.length() < 9))
					cursorX -= mediumFont.frameWidth(0) + 1;

				for (int i = 0; i < 5; i++)
				{
					if (i == highIndex)
					{
						mediumFont.drawText(g, nameInput, 40, scoreY, 0);
						mediumFont.drawText(g, String.valueOf(score), 180, scoreY, 0);

						// Visible for 200 ms; after 400 ms the cycle restarts. The reset happens
						// during drawing, so the blink rate follows the frame rate.
						if (System.currentTimeMillis() - blinkTime < 200L)
						{
							g.setColor(16777215);
							g.fillRect(cursorX + 40, scoreY + 20, 5, 2);
							g.setColor(0);
							g.drawRect(cursorX + 40, scoreY + 20, 5, 2);
						}
						else if (System.currentTimeMillis() - blinkTime > 400L)
						{
							blinkTime = System.currentTimeMillis();
						}
					}
					else
					{
						mediumFont.drawText(g, highNames[i], 40, scoreY, 0);
						mediumFont.drawText(g, String.valueOf(highScores[i]), 180, scoreY, 0);
					}
					scoreY += 30;
				}

				drawSoftKeys(g, 0, 1);
			}
			return;
		}

		int leftKey = -1;
		int rightKey = -1;

		// The buffer is drawn at -scrollY, so the visible part follows the player.
		g.drawImage(levelBuffer, 0, -scrollY, 0);

		if (state == STATE_PLAYING)
		{
			drawBoard(g, false);

			if (hintShown)
			{
				drawFrame(g, 70, (getHeight() >> 1) - 35, 100, 70);

				mediumFont.drawText(g, texts[41], getWidth() >> 1, (getHeight() >> 1) - 15, 48);

				// Shows how many exits remain: the header's exit count minus exitsReached.
				String hintText = "" + (levelData[(level - 1)][0][0] - exitsReached) + " " + texts[42];
				smallFont.drawText(g, hintText, getWidth() >> 1, (getHeight() >> 1) + 7, 48);
			}
		}
		else if (state == STATE_RESULT)
		{
			// Critters are hidden after a completed level and kept after a death.
			drawBoard(g, levelDone);

			boolean allLevelsDone = false;

			int promptHeight = 0;

			if ((levelData.length == level) && (levelDone))
			{
				allLevelsDone = true;
			}

			// Prompt order: game finished, level done, lives left (time-out or hit message), game
			// over. The box height follows the chosen text.
			if (allLevelsDone)
				promptHeight = mediumFont.textHeight(texts[36]);
			else if (levelDone)
				promptHeight = mediumFont.textHeight(texts[29]);
			else if (lives > 0)
				promptHeight = mediumFont.textHeight(texts[30]);
			else {
				promptHeight = mediumFont.textHeight(texts[31]);
			}

			drawFrame(g, 5, (getHeight() >> 1) - (promptHeight >> 1) - 10, getWidth() - 10, promptHeight + 20);

			if (allLevelsDone)
			{
				mediumFont.drawText(g, texts[36], getWidth() >> 1, (getHeight() >> 1) - 7, 48);
			}
			else if (levelDone)
			{
				mediumFont.drawText(g, texts[29], getWidth() >> 1, (getHeight() >> 1) - 7, 48);
			}
			else if (lives > 0)
			{
				// With time left, the life was lost to a hit; otherwise the time-out message
				// shows.
				if (timeLeft > 0)
				{
					mediumFont.drawText(g, texts[30], getWidth() >> 1, (getHeight() >> 1) - 7, 48);
				}
				else
				{
					mediumFont.drawText(g, texts[46], getWidth() >> 1, (getHeight() >> 1) - 7, 48);
				}
			}
			else {
				mediumFont.drawText(g, texts[31], getWidth() >> 1, (getHeight() >> 1) - 7, 48);
			}
			// Soft-key labels follow the same order as the prompt: one for a completed level, one
			// for game over or a hit, another for a time-out.
			if (levelDone)
			{
				leftKey = 4;
				rightKey = -1;
			}
			else if ((!levelDone) && (lives <= 0))
			{
				leftKey = 0;
				rightKey = -1;
			}
			else if (timeLeft > 0)
			{
				leftKey = 0;
				rightKey = -1;
			}
			else
			{
				leftKey = 6;
				rightKey = -1;
			}
			if (levelDone)
			{
				timerBar.draw(g);
			}
		}
		else if (state == STATE_GAME_MENU)
		{
			drawBoard(g, false);

			int offsetY = 60;

			// The menu title frame sits at y 60, and rows start 30 pixels lower and are 35 apart.
			selectorSprite.paintFrameCentered(g, 1, getWidth() >> 1, offsetY, 0, true);

			offsetY += 30;
			for (int i = 0; i < gameMenuItems.length; i++)
			{
				String menuText = texts[gameMenuItems[i]];

				if (i == 1) {
					if (soundOn)
						menuText = menuText + ": ON";
					else {
						menuText = menuText + ": OFF";
					}
				}

				mediumFont.drawText(g, menuText, 120, offsetY - 11, 16);

				// The life icon marks the selected row, placed left of the centred text.
				if (i == selection)
					drawLifeIcon(g, (getWidth() >> 1) - (mediumFont.stringWidth(menuText) >> 1) - 6, offsetY - 3);
				offsetY += 35;
			}
			// A confirmation box replaces the labels with confirm/cancel keys 2 and 3.
			if (subState == 1)
			{
				drawMessage(g, texts[40]);
				leftKey = 2;
				rightKey = 3;
			}
			else if (subState == 2)
			{
				drawMessage(g, texts[37]);
				leftKey = 2;
				rightKey = 3;
			}
			else {
				leftKey = 0;
				rightKey = -1;
			}
		}

		// Anchored at its bottom, so the bar sits along the bottom edge.
		g.drawImage(barImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);

		// The play HUD shows level, score, lives, time and an item icon on the bar; these are
		// drawn only during play.
		if (state == STATE_PLAYING)
		{
			smallFont.drawText(g, texts[20] + ":" + level, 6, getHeight() - 21, 0);

			smallFont.drawText(g, texts[34] + ":" + score, 60, getHeight() - 21, 0);

			smallFont.drawText(g, "X" + lives, 141, getHeight() - 21, 0);
			g.drawImage(lifeImage, 130, getHeight() - 21, 0);

			// The remaining time is drawn next to the type-3 item frame, the time item.
			smallFont.drawText(g, "" + timeLeft, 198, getHeight() - 21, 6);

			itemSprites.paintFrame(g, 3, 163, getHeight() - 30, 0);
			smallFont.drawText(g, texts[5], 209, getHeight() - 21, 0);

			arrowSprite.paintFrame(g, 0, getWidth() - arrowSprite.frameWidth(0) - 11, getHeight() - arrowSprite.frameHeight(0) - 3, 0);
		}

		// soft key labels inside the interface bar
		if (leftKey != -1)
			smallFont.drawText(g, texts[FrameTable.FRAMES[leftKey]], 6, getHeight() - 21, 9);

		if (rightKey != -1)
			smallFont.drawText(g, texts[FrameTable.FRAMES[rightKey]], 236, getHeight() - 21, 10);
	}

	/**
	 * Written in the same order that enterState reads it back.
	 */
	private void saveProgress() {
		// The field order must match the read order in enterState(STATE_START), or later fields
		// would be read from the wrong positions.
		SaveData.open(false);

		SaveData.writeBoolean(englishLanguage);

		SaveData.writeInt(unlockedLevel);
		SaveData.writeInt(savedScore);
		SaveData.writeInt(savedLives);

		for (int i = 0; i < 5; i++) {
			SaveData.writeString(highNames[i]);
			SaveData.writeInt(highScores[i]);
		}

		SaveData.close();
	}

	private void drawMessage(Graphics g, String msg) {
		// The box is text height + 60 tall, centred, and 24 pixels wider than the screen, starting
		// at -12, so its side edges fall off screen.
		int height = smallFont.textHeight(msg) + 20 + 40;
		drawFrame(g, -12, (getHeight() - height >> 1), getWidth() + 24, height);

		smallFont.drawText(g, msg, getWidth() >> 1, (getHeight() - height >> 1) + 30, 16);
	}
}
