/*
 * Builds a sprite sheet in memory from a 9 by 6 white PNG and a table of shorts. It checks frame
 * stepping by drawing the current frame on black and measuring its white width. It checks text
 * width, height and anchor placement by scanning rows of drawn pixels. inkRange finds the white
 * columns in one row, and frameOf turns them into the index of the last white column of the frame
 * now shown.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A sheet of three white frames, 4x6, 2x6 and 3x6, with one animation through all three. */
public class SpriteSetTest {
	private static SpriteSet sheet;

	@BeforeClass
	public static void makeSheet() throws Exception {
		Game.start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		BufferedImage white = new BufferedImage(9, 6, BufferedImage.TYPE_INT_RGB);
		white.getGraphics().fillRect(0, 0, 9, 6);
		ImageIO.write(white, "png", png);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		// The table holds the frame count, then six shorts per frame starting with x, y, width and
		// height, then the animation count, its length and its frame indices.
		int[][] frames = { { 0, 0, 4, 6, 0, 0 }, { 4, 0, 2, 6, 0, 0 }, { 6, 0, 3, 6, 0, 0 } };
		out.writeShort(3);
		for (int[] frame : frames)
			for (int value : frame)
				out.writeShort(value);
		out.writeShort(1);
		out.writeShort(3);
		for (int i = 0; i < 3; i++)
			out.writeShort(i);
		sheet = new SpriteSet(data.toByteArray(), png.toByteArray());

		// B maps to frame 1, which is 2 wide, and C to frame 2, which is 3 wide.
		short[] charMap = new short[256];
		charMap['B'] = 1;
		charMap['C'] = 2;
		sheet.setCharMap(charMap);
		// The text test bears out a space advance of 5, a gap of 1 after each glyph and 2 between
		// lines.
		sheet.setSpacing(5, 1, 2);
	}

	private static int frameOf(Sprite sprite) throws Exception {
		Image image = Image.createImage(10, 10);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 10, 10);
		sheet.draw(g, sprite, 0, 0, 0);
		// The frame is drawn at 0,0, so the end of its white area minus one is the width less one;
		// callers add 1.
		return inkRange(image, 0)[1] - 1;
	}

	/** The first and one past the last column with white in the given row. */
	private static int[] inkRange(Image image, int y) {
		int[] row = new int[image.getWidth()];
		image.getRGB(row, 0, row.length, 0, y, row.length, 1);
		// Both values stay -1 when the row has no white.
		int first = -1, last = -1;
		for (int x = 0; x < row.length; x++)
			if ((row[x] & 0xffffff) == 0xffffff) {
				if (first < 0)
					first = x;
				last = x + 1;
			}
		return new int[] { first, last };
	}

	@Test
	public void animationStepsEveryDelayPlusOneUpdatesAndStopsWhenNotLooping() throws Exception {
		Sprite sprite = sheet.newSprite();
		// A delay of 1 holds each frame for two updates; without looping the sprite then stays on
		// the last frame.
		sprite.frameDelay = 1;
		sheet.setAnimation(sprite, 0, false);
		// frames 0, 1 and 2 are 4, 2 and 3 wide
		int[] widths = new int[7];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = frameOf(sprite) + 1;
			sheet.update(sprite);
		}
		assertArrayEquals(new int[] { 4, 4, 2, 2, 3, 3, 3 }, widths);

		sprite.frameDelay = 0;
		// With delay 0 and two runs, 3 updates restart at the 4-wide frame, and 5 more end on the
		// 3-wide frame and stay there.
		sprite.repeatCount = 2;
		sheet.setAnimation(sprite, 0, false);
		for (int i = 0; i < 3; i++)
			sheet.update(sprite);
		assertEquals("the second run starts over", 4, frameOf(sprite) + 1);
		for (int i = 0; i < 5; i++)
			sheet.update(sprite);
		assertEquals(3, frameOf(sprite) + 1);

		sheet.setAnimation(sprite, 0, true);
		sprite.repeatCount = 1;
		for (int i = 0; i < 3; i++)
			sheet.update(sprite);
		assertEquals("a loop starts over", 4, frameOf(sprite) + 1);
	}

	@Test
	public void textIsMeasuredAndPlacedByItsAnchor() throws Exception {
		// B is 2 wide and C 3, each followed by a 1 pixel gap; a space advances 5
		assertEquals(2 + 1 + 5 + 3 + 1, sheet.stringWidth("B C"));
		assertEquals(3 + 1, sheet.stringWidth("B\nC"));
		assertEquals("the height of two lines", 2 * (6 + 2), sheet.textHeight("B\nC"));

		// "BC" takes 7: left from x, right ending at x with its last gap, centred 3 to the left
		int[][] anchors = { { 0, 20, 26 }, { 9, 20, 26 }, { 6, 13, 19 }, { 10, 13, 19 }, { 16, 17, 23 }, { 20, 17, 23 }, { 48, 17, 23 } };
		for (int[] anchor : anchors) {
			Image image = Image.createImage(40, 20);
			Graphics g = image.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 40, 20);
			sheet.drawText(g, "BC", 20, 4, anchor[0]);
			int[] ink = inkRange(image, 4);
			assertArrayEquals("anchor " + anchor[0], new int[] { anchor[1], anchor[2] }, ink);
			assertEquals(-1, inkRange(image, 3)[0]);
			assertEquals(-1, inkRange(image, 10)[0]);
		}
	}
}
