/**
 * Una instancia animada de un SpriteSet: que animacion corre, en que frame va y a que ritmo.
 * El SpriteSet que la creo la actualiza y la dibuja.
 */
public class Sprite {
	/** Updates de mas que se muestra cada frame: 0 cambia de frame en cada update */
	public int frameDelay;

	/** Veces que corre una animacion sin loop antes de quedarse en su ultimo frame */
	public int repeatCount = 1;

	int animation;
	int frame;
	int ticks;
	int runs;
	boolean loop;
}
