import javax.microedition.lcdui.Graphics;

/**
 * Barra centrada en un punto que se llena en 10 s desde el ultimo reset; el canvas la reinicia
 * cada 10 s en las pantallas de nivel completo y final.
 */
public class ProgressBar {
	private static final long FILL_TIME = 10000L;

	private int x;
	private int y;
	private int width;
	private int height;

	private long startTime;
	private int filled;

	public static ProgressBar create(int x, int y, int width, int height) {
		ProgressBar bar = new ProgressBar();
		bar.x = x - (width >> 1);
		bar.y = y - (height >> 1);
		bar.width = width;
		bar.height = height;
		bar.reset();
		return bar;
	}

	public void update() {
		filled = (int) Math.min(width, (System.currentTimeMillis() - startTime) * width / FILL_TIME);
	}

	public void reset() {
		startTime = System.currentTimeMillis();
		filled = 0;
	}

	public void draw(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, filled, height);
		g.setColor(0);
		g.drawRect(x, y, width, height);
	}
}
