import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hoja de sprites: los frames de una imagen PNG y sus animaciones, leidos de un archivo .bsprite.
 * Tambien sirve de fuente, con un frame por caracter (setCharMap).
 *
 * Formato .bsprite, shorts big endian: cantidad de frames; por frame x, y, ancho y alto dentro de
 * la imagen y el desplazamiento x, y con que se dibuja respecto al punto pedido; cantidad de
 * animaciones; por animacion su largo y los indices de sus frames.
 */
public class SpriteSet {
	/**
	 * Transformaciones de MIDP por transform: los dos bits bajos son cuartos de vuelta en sentido
	 * horario y el 4 espeja.
	 */
	private static final int[] TRANSFORMS = { 0, 5, 3, 6, 2, 7, 1, 4 };

	private Image image;

	/** x, y, ancho, alto, desplazamiento x, desplazamiento y */
	private short[][] frames;

	private short[][] animations;

	// fuente: frame de cada caracter, avance del espacio, separacion entre letras y entre lineas
	private short[] charMap;
	private int spaceWidth;
	private int charGap;
	private int lineGap;

	public SpriteSet(byte[] spriteData, byte[] imageData) {
		image = Image.createImage(imageData, 0, imageData.length);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(spriteData));
			frames = new short[in.readShort()][6];
			for (int i = 0; i < frames.length; i++)
				for (int j = 0; j < 6; j++)
					frames[i][j] = in.readShort();

			animations = new short[in.readShort()][];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = new short[in.readShort()];
				for (int j = 0; j < animations[i].length; j++)
					animations[i][j] = in.readShort();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Sprite newSprite() {
		return new Sprite();
	}

	/** Starts the animation from its first frame; without loop it runs repeatCount times. */
	public void setAnimation(Sprite sprite, int animation, boolean loop) {
		sprite.animation = animation;
		sprite.loop = loop;
		sprite.frame = 0;
		sprite.ticks = 0;
		sprite.runs = 0;
	}

	/** Each frame lasts frameDelay + 1 updates; a finished animation stays on its last frame. */
	public void update(Sprite sprite) {
		if (++sprite.ticks <= sprite.frameDelay)
			return;
		sprite.ticks = 0;

		if (sprite.frame + 1 < animations[sprite.animation].length)
			sprite.frame++;
		else if (sprite.loop || ++sprite.runs < sprite.repeatCount)
			sprite.frame = 0;
	}

	public void draw(Graphics g, Sprite sprite, int x, int y, int transform) {
		paintFrame(g, animations[sprite.animation][sprite.frame], x, y, transform);
	}

	public void paintFrame(Graphics g, int frame, int x, int y, int transform) {
		short[] f = frames[frame];
		g.drawRegion(image, f[0], f[1], f[2], f[3], TRANSFORMS[transform & 7], x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	/** Centred on x, and on y unless fromTop makes y the frame's top; the offset is not used. */
	public void paintFrameCentered(Graphics g, int frame, int x, int y, int transform, boolean fromTop) {
		short[] f = frames[frame];
		g.drawRegion(image, f[0], f[1], f[2], f[3], TRANSFORMS[transform & 7], x - (f[2] >> 1), fromTop ? y : y - (f[3] >> 1), Graphics.TOP | Graphics.LEFT);
	}

	public int frameWidth(int frame) {
		return frames[frame][2];
	}

	public int frameHeight(int frame) {
		return frames[frame][3];
	}

	public void setCharMap(short[] charMap) {
		this.charMap = charMap;
	}

	public void setSpacing(int spaceWidth, int charGap, int lineGap) {
		this.spaceWidth = spaceWidth;
		this.charGap = charGap;
		this.lineGap = lineGap;
	}

	/**
	 * Draws each line of the text ('\n' breaks it) from y down: anchors with bit 16 centre the
	 * lines on x, anchors with bit 2 end them at x, the others start them at x.
	 */
	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		int start = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			String line = text.substring(start, end < 0 ? text.length() : end);

			int lineX = x;
			if ((anchor & 16) != 0)
				lineX -= stringWidth(line) >> 1;
			else if ((anchor & 2) != 0)
				lineX -= stringWidth(line);

			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c != ' ')
					paintFrame(g, charMap[c & 0xff], lineX, y, 0);
				lineX += advance(c);
			}

			if (end < 0)
				return;
			y += frames[0][3] + lineGap;
			start = end + 1;
		}
	}

	/** The height of the text block: its lines times the line height. */
	public int textHeight(String text) {
		int lines = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
			lines++;
		return lines * (frames[0][3] + lineGap);
	}

	/** The width of the widest line. */
	public int stringWidth(String text) {
		int widest = 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				width = 0;
				continue;
			}
			width += advance(c);
			widest = Math.max(widest, width);
		}
		return widest;
	}

	/** How far a character moves the pen: the space's width, or its glyph's and the gap. */
	private int advance(char c) {
		return (c == ' ') ? spaceWidth : frames[charMap[c & 0xff]][2] + charGap;
	}
}
