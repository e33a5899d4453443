import static org.junit.Assert.*;

import org.junit.Test;

/** Exit ends the loop and destroys the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {
	private static boolean loopRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("GameCanvasBase") && frame.getMethodName().equals("run"))
					return true;
		return false;
	}

	@Test
	public void exitAsksForConfirmationThenEndsTheGame() throws Exception {
		Game.start();
		Game.menu(5, 20);
		Game.render();
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(4, 1000);
		assertTrue(loopRunning());

		Game.press(Game.FIRE);
		Game.waitState(20, 1000);
		Game.press(Game.FIRE);
		for (int i = 0; i < 100 && loopRunning(); i++)
			Thread.sleep(20);
		assertFalse(loopRunning());
	}
}
