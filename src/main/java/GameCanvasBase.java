import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class GameCanvasBase extends Canvas implements Runnable, PlayerListener {


	
	private static volatile boolean exitRequested;
	private static volatile boolean paused;
	
	/** Momento en que se reinicio el control de tiempo del bucle */
	private static long lastFrameTime;
	
	GameCanvasBase() {
		exitRequested = false;
	}
	
	
	//------------------------------------------------------------
	// Muestra en pantalla el Display.
	
	protected void paint(Graphics g) {
		render(g);
	}
	
	
	
	//------------------------------------------------------------
	// Bucle principal del motor del juego
	// Es ejecutado desde MIDlet.startApp()
	// Actualiza el estado del juego, muestra los gráficos y contiene la lectura del teclado
	
	public void run() {
		lastFrameTime = System.currentTimeMillis();
		
		while (!exitRequested) {
			if (!paused) {
				// Take this frame's presses and releases before clearing them, so wasKeyPressed
				// and wasKeyReleased report the events gathered during the previous frame.
				synchronized (this) {
					lastPressedKeys = keysPressed;
					lastReleasedKeys = keysReleased;
					keysPressed = 0;
					keysReleased = 0;
				}
				
				update();
				repaint();
				serviceRepaints();
				
				// Sleeps 15 ms after each frame, unless the frame ran longer than 100 ms, then
				// restarts the timer for the next frame.
				if (System.currentTimeMillis() - lastFrameTime <= 100L) {
					try {
						Thread.sleep(15L);
					} catch (Exception ex) {}
				}
				lastFrameTime = System.currentTimeMillis();
			} else {
				try {
					// While paused nothing is updated or drawn, and key events keep accumulating
					// until the loop resumes.
					Thread.sleep(50L);
				} catch (Exception ex) {}
			}
		}
		
		// Reached only after requestExit; the MIDlet is destroyed from this loop thread.
		BoogieRun.mMidlet.destroyApp(true);
		BoogieRun.mMidlet.notifyDestroyed();
	}
	
	
	public static void requestExit() {
		exitRequested = true;
	}
	
	protected static void setPaused(boolean paused) {
		// Read by the loop thread on its next pass.
		GameCanvasBase.paused = paused;
	}
	
	public abstract void update();
	
	public abstract void render(Graphics g);
	
	
	
	//---------------------------------------------
	// Interfaz de apoyo con el Midlet (lo usa para el teclado)
	
	// teclas pulsadas y soltadas durante el ultimo frame procesado
	private static int lastPressedKeys = 0;
	private static int lastReleasedKeys = 0;
	
	// teclas mantenidas actualmente
	private static int keysDown = 0;

	// valores captados a lo largo del frame
	private static int keysPressed = 0;
	
	private static int keysReleased = 0;
	
	private static StringBuffer textBuffer;
	
	
	protected synchronized void keyPressed(int keyCode) {
		int keyMask;
		// Codes that mapKeyCode does not know are ignored; 9999 is its marker for them.
		if ((keyMask = mapKeyCode(keyCode)) == 9999)
			return;
		
		keysDown |= keyMask;
		// keysDown clears on release, while keysPressed keeps the bit until the frame ends, so a
		// press and release within one frame is still seen.
		keysPressed |= keyMask;
	}
	
	
	protected synchronized void keyReleased(int keyCode) {
		int keyMask;
		if ((keyMask = mapKeyCode(keyCode)) == 9999)
			return;
		
		keysDown &= ~ keyMask;
		keysReleased |= keyMask;
	}
	
	public static boolean isAnyKeyHeld() {
		if (keysDown != 0)
			return true;
		return false;
	}
	
	public static boolean isKeyHeld(int key) {
		if ((keysDown & key) != 0)
			return true;
		return false;
	}
	
	public static boolean wasKeyPressed(int key) {
		if ((lastPressedKeys & key) != 0)
			return true;
		return false;
	}
	
	public static boolean wasKeyReleased(int key) {
		if ((lastReleasedKeys & key) != 0)
			return true;
		return false;
	}
	
	// Convierte un codigo de tecla en su mascara de bits; 9999 si no se usa
	private static int mapKeyCode(int keyCode) {
		
		// teclas numericas
		if (keyCode == KEY_NUM0) {
			// Each key gets its own bit so masks can be combined; the digits are the codes of '0'
			// to '9', so key 5 (53) gives 1 << 5 = 32.
			return 1;
		}
		if (keyCode == KEY_NUM1) {
			return 2;
		}
		if (keyCode == KEY_NUM2) {
			return 4;
		}
		if (keyCode == KEY_NUM3) {
			return 8;
		}
		if (keyCode == KEY_NUM4) {
			return 16;
		}
		if (keyCode == KEY_NUM5) {
			return 32;
		}
		if (keyCode == KEY_NUM6) {
			return 64;
		}
		if (keyCode == KEY_NUM7) {
			return 128;
		}
		if (keyCode == KEY_NUM8) {
			return 256;
		}
		if (keyCode == KEY_NUM9) {
			return 512;
		}
		
		// '*' y '#'
		if (keyCode == KEY_STAR) {
			return 1024;
		}
		if (keyCode == KEY_POUND) {
			return 2048;
		}
		
		// codigos negativos del dispositivo (direcciones, disparo y teclas soft)
		if (keyCode == -1) {
			return 16384;
		}
		if (keyCode == -2) {
			return 32768;
		}
		if (keyCode == -3) {
			return 65536;
		}
		if (keyCode == -4) {
			return 131072;
		}
		if (keyCode == -7) {
			return 8192;
		}
		if (keyCode == -6) {
			return 4096;
		}
		if (keyCode == -5) {
			return 262144;
		}
		
		return 9999;
	}
	
	
	
	//---------------------------------------------
	// Interfaz para Mapas de tiles
	
	private static short tileWidth;
	
	private static short tileHeight;
	
	/** Imagen con todas los tiles del mapa */
	private static Image tileSheet;
	
	/**
	 * Matriz con los indices a los tiles guardados en tileSheet. El nible bajo
	 * corresponde a la columna del tile dentro de tileSheet y el nible alto a
	 * su fila.
	 * 
	 * tile = tileMap[column][row];
	 * 
	 * El primer indice es vertical y el segundo horizontal:
	 * 
	 * columna = y / tileHeight; fila = x / tileWidth;
	 */
	private static byte[][] tileMap;
	
	/** Atributos de cada tile, leidos a continuacion de tileMap. */
	private static byte[][] tileAttributes;
	
	
	/** Carga el mapa de tiles, sus atributos y la imagen de los tiles */
	public static void loadMap(byte mapData[], byte spritesData[])
    {
        try
        {
            ByteArrayInputStream mapStream = new ByteArrayInputStream(mapData);
            DataInputStream map = new DataInputStream(mapStream);
            tileSheet = Image.createImage(spritesData, 0, spritesData.length);
            // Layout: two shorts for the array sizes, one byte each for tile width and height,
            // then maxX*maxY tile bytes and the same count of attribute bytes, first index
            // outermost.
            short maxX = map.readShort();
            short maxY = map.readShort();
            tileWidth = map.readByte();
            tileHeight = map.readByte();
            
            tileMap = new byte[maxX][maxY];
            tileAttributes = new byte[maxX][maxY];
            for(int j = 0; j < maxX; j++)
            {
                for(int w = 0; w < maxY; w++)
                    tileMap[j][w] = map.readByte();
                

            }
            for(int k = 0; k < maxX; k++)
            {
                for(int x = 0; x < maxY; x++)
                    tileAttributes[k][x] = map.readByte();
                

            }
        }
        catch(IOException e)
        {
            // On short data the fields read so far are already replaced and the remaining cells
            // stay 0.
            e.printStackTrace();
        }
    }
	
    // draws the tiles covering a fixed 240x336 screen area; the parameters are not used
    public static void drawMap(Graphics g, int x, int y, int width, int height)
    {
        // With 16x16 tiles this covers 21 by 15 cells, so tileMap must be at least that large.
        int x_start = 0 / tileHeight;
        int x_end = 336 / tileHeight;
        int y_start = 0 / tileWidth;
        int y_end = 240 / tileWidth;
        int tx = 0;
        int ty = 0;
        for(int columns = x_start; columns < x_end; columns++)
        {
            for(int row = y_start; row < y_end; row++)
            {
                int tileIndex = tileMap[columns][row] & 0xf;
                int flipFlags = (tileMap[columns][row] & 0xf0) >> 4;
                // Low nibble picks the source column, high nibble the source row; byte 0x23 draws
                // from (3*tileWidth, 2*tileHeight).
                g.drawRegion(tileSheet, tileIndex * tileWidth, flipFlags *
                	 tileHeight, tileWidth, tileHeight, 0,
                	 row*tileWidth, columns*tileHeight, 0);
            }

        }
    }
    
    public static int getTileIndex(int col, int row)    {
    	return tileMap[col][row] & 0xf;
    }
    
    public static int getTileFlags(int col, int row)    {
    	// Masking before the shift drops the sign extension of the byte: 0xA3 (-93) gives 10, not
    	// -6.
    	return (tileMap[col][row] & 0xf0) >> 4;
    }

	
	
	//---------------------------------------------
	// Interfaz para cargar Textos multilenguaje
	
	/**
	 * Load the first 50 lines of text of the given language.
	 * @param language
	 * @return The String array with the text loaded from the file
	 */
	protected final String[] loadTexts(int language)	{
		String fileName = null;
		
		// Languages other than 0 and 1 leave fileName null.
		switch(language)	{
			case 0:	// EN
				fileName = "/text_en.txt";
				break;
			case 1:	// ES
				fileName = "/text_es.txt";
				break;
			default: break;
		}
		
		InputStream is = GameCanvasBase.class.getResourceAsStream(fileName);
		
		// textBuffer is shared with readLine and dropped after the loop, so readLine works only
		// within loadTexts.
		if (textBuffer == null)	{
			// Create new buffer for the strings
			textBuffer = new StringBuffer(100);
		}
		
		// make an array to store text strings
		String[] textArray = new String[50];
		// read line by line
		for (int i = 0; i < 50; ++i)	{
			// read string from buffer and then into array
			textBuffer.setLength(0);
			// Always 50 entries; lines past the end of the file come back as empty strings.
			textArray[i] = readLine(is);
		}
		try	{
			is.close();
		} catch (IOException ioException)	{
			ioException.printStackTrace();
		}
		
		// Deallocate string buffer from memory
		textBuffer = null;

		return textArray;
	}
	
	private static String readLine (InputStream inputStream)	{
		int readValue;
		char newReadChar;
		char nextReadChar;
		
		// Each byte read becomes one char, with no charset decoding. The line's '\n' ends the read
		// and is not stored; '\r' is dropped so CRLF files give the same text.
		try	{
			// stop at the end of the line or of the stream
			while ((readValue = inputStream.read()) != -1
					&& (newReadChar = (char)readValue) != '\n')	{
				if (newReadChar == '\\')	{
					if ((nextReadChar = (char)inputStream.read()) == 'n')	{
						// the "\n" escape becomes a real new line
						textBuffer.append('\n');
					}
					else	{
						// keep '\' and the following char as they are
						textBuffer.append('\\');
						textBuffer.append(nextReadChar);
					}
				}
				// ignore '\n' and '\r'
				else if ((newReadChar != '\n') && (newReadChar != '\r'))
					textBuffer.append(newReadChar);
			}
		}
		catch (IOException ioException)	{
			ioException.printStackTrace();
		}
		return textBuffer.toString();
	}
	


	//------------------------------------------------------------
	// Carga los MIDI

	/** Vector de reproductores de sonido */
	private static Player[] players;

	/** Vector de identificadores de sonido */
	private static int[] trackIds;

	/** Identificador del sonido que se esta reproduciendo, -1 si no hay musica */
	private static int currentTrack = -1;

	/** Indica si se repite el sonido o no (true hace loop) */
	private static boolean musicLoop;

	/** 
	 * Carga los MIDI especificados en el arreglo de identificadores de sonidos
	 * con los cuales se cargaran.
	 */
	protected static void loadMusic(int trackIds[], String filePaths[])	{
		// creamos los vectores necesarios
		GameCanvasBase.trackIds = new int[trackIds.length];
		// players runs parallel to trackIds; a null path or a failed createPlayer leaves that slot
		// null.
		GameCanvasBase.players = new Player[trackIds.length];
		
		for (int i = 0; i < trackIds.length; i++)	{
			try	{
				GameCanvasBase.trackIds[i] = trackIds[i];

				if (filePaths[i] != null)	{
					players[i] = Manager.createPlayer(GameCanvasBase.class.getResourceAsStream(filePaths[i]), "audio/midi");
				}
			} catch (IOException ioException) {
			} catch (MediaException mediaException) {
			}
		}
		
		// indicamos que no hay musica reproduciendose
		GameCanvasBase.currentTrack = -1;
	}

	/**
	 * Inicia la reproduccion de un sonido, deteniendo el anterior, si lo hubiese.
	 */
	public void playMusic(int trackId, boolean loop) {
		try	{
			// Requesting the track already playing does nothing, so its loop flag stays as it was;
			// negative ids are ignored.
			if ((currentTrack == trackId) || (trackId < 0))
				return;
			
			// currentTrack holds an id but indexes players directly, so ids are expected to equal
			// their positions in trackIds.
			if (currentTrack >= 0)	{
				try	{
					// Stop the previous track
					players[currentTrack].stop();
					players[currentTrack].removePlayerListener(this);
					
				} catch (MediaException mediaException)	{
					mediaException.printStackTrace();
				}
				
			}
			// modificamos el valor de la variable MUSICLOOP
			GameCanvasBase.musicLoop = loop;
			// modificamos el valor de la musicActual con el nuevo sonido
			currentTrack = trackId;

			// asociamos el sonido que sera escuchado
			for (int i = 0; i < trackIds.length; i++)	{
				if (trackIds[i] == trackId)	{
					try	{
						// A listener left by stopMusic is removed first, so the player holds one.
						players[i].removePlayerListener(this);
						players[i].addPlayerListener(this);
						// Play the music
						players[i].start();
					} catch (MediaException mediaException)	{
						mediaException.printStackTrace();
					}
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)	{
			// Ids beyond the players array land here and leave no track marked as playing.
			currentTrack = -1;
		}
	}
	
	/**
	 * Para la musica actualmente en reproduccion, en caso de haberla.
	 */
	public static void stopMusic() {
		try	{
			if (currentTrack < 0)
				return;
	
			try {
				players[currentTrack].stop();
				// currentTrack is cleared only when stop succeeds.
				currentTrack = -1;
			} catch (MediaException mediaException) {
				mediaException.printStackTrace();
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)	{
			currentTrack = -1;
		}
	}
	
	
	public static int getCurrentTrack(){
		return currentTrack;
	}
	

	/**
	 * Detecta el evento de status de un objeto Player.<br>
	 * Ejecuta este evento para decidir si se repite el sonido.
	 */
	public void playerUpdate(Player player, String event, Object eventData)	{
		try	{
			if (!event.equals("endOfMedia"))
				return;
			
			if (!musicLoop)	{
				// Clearing the track lets playMusic start the same id again.
				currentTrack = -1;
				return;
			}

			try	{
				// Restarts the player of currentTrack, not necessarily the one that sent the
				// event.
				players[currentTrack].start();
			} catch (MediaException mediaException)	{
				mediaException.printStackTrace();
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)	{
			currentTrack = -1;
		}
	}
	
}
