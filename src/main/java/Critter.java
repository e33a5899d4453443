/*
 * Models the game's critters (a ladybug player, ants, bad bugs and leaves), each an instance
 * tagged by kind that shares static sprite sets loaded on the first construction while
 * ladybugSprites is null. Callers build one through a factory, place it with setPosition, then
 * call update once per tick and draw with a vertical scroll offset. The ladybug jumps 24 pixels
 * per update while its pose is moving. The other kinds move speed pixels horizontally on every
 * second update. setDirection and setPose pick animation indices from the facing and pose.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Crito extiende el uso de Sprite proveyento mas animaciones y animaciones basicas.
 */
public final class Critter {
	//Clase Sprite que define al sprite segun el caracter
    private Sprite animation;
	
	//Constantes estáticas que definen el tipo de critter
    private static final int CRITT_LADYBUG = 0;
    /**
     * Kind codes stored in kind; setKind accepts only the ant and bad bug codes as targets.
     */
    private static final int CRITT_ANT = 1;
    private static final int CRITT_BADBUG = 2;
    private static final int CRITT_LEAF = 3;
	
	//Direcciones de movimiento
    private static final int K_UP = 0;
    /**
     * Direction codes held in facing; ants, bad bugs and leaves only move for left and right.
     */
    private static final int K_DOWN = 1;
    private static final int K_LEFT = 2;
    private static final int K_RIGHT = 3;
	
    /**
     * Pose codes for the ladybug; setPose maps each pose and facing pair to an animation index.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_FALLING = 2;
	//SpriteSet contiene todos los sprites para cada critter
    public static SpriteSet ladybugSprites;
    private static SpriteSet antSprites;
    private static SpriteSet badBugSprites;
	//Imagenes para las hojas
    private static Image leafImage;

    public int kind;
    public int pose;
    public int facing; //Para saber hacia donde se mueve
    public int x;
    public int y;
    /**
     * Holds the leaf's x from before the current update's move, and is set on every leaf update,
     * including ticks with no movement.
     */
    public int savedX;
    /**
     * Pixels moved per movement step for ants, bad bugs and leaves, and also an input to their
     * frameDelay.
     */
    private int speed; //Para aumentar la velocidad de movimiento
    /**
     * Counts updates up to 2 and then resets, so horizontal movement happens on every second
     * update.
     */
    private int stepCounter;
    //Constructor
    private Critter() {
        // One null check gates all four resource loads, so only the first construction pays the
        // loading cost. A failed leaf image load is printed and not rethrown, so construction
        // still completes.
        if (ladybugSprites == null) {
			//Se crean todos los SpriteSet para cada caracter
            byte[] imgData = BoggleRunCanvas.loadResource("/catarina.png");
            byte[] spriteData = BoggleRunCanvas.loadResource("/catarina.bsprite");
            ladybugSprites = new SpriteSet(spriteData, imgData);

            spriteData = BoggleRunCanvas.loadResource("/badbug.bsprite");
            imgData = BoggleRunCanvas.loadResource("/badbug.png");
            badBugSprites = new SpriteSet(spriteData, imgData);

            imgData = BoggleRunCanvas.loadResource("/hormiga.png");
            spriteData = BoggleRunCanvas.loadResource("/hormiga.bsprite");
            antSprites = new SpriteSet(spriteData, imgData);

            try {
                leafImage = Image.createImage("/hoja.png");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

	//Se crean los critter con todo es sus datos segun corresponda.
    public static Critter createLadybug() {
        // The constructor is private, so these factories are the only way to obtain a Critter.
        Critter c = new Critter();
        c.kind = CRITT_LADYBUG;
        c.y = 0;
        c.x = 0;
        c.animation = ladybugSprites.newSprite();
        c.animation.frameDelay = 3;
        // facing is still 0 (up) here, so this selects normal-pose animation 4.
        c.setPose(STATE_NORMAL);
        return c;
    }

    public static Critter createAnt(int direction, int speed) {
        Critter c = new Critter();
        c.kind = CRITT_ANT;
        c.y = 0;
        c.x = 0;
        c.speed = speed;
        c.animation = antSprites.newSprite();
        // Faster ants get a shorter frame delay, for example speed 2 gives 10 - 4 = 6.
        c.animation.frameDelay = 10 - (2 * speed);
        c.setDirection(direction);
        return c;
    }

    public static Critter createBadBug(int direction, int speed) {
        Critter c = new Critter();
        c.kind = CRITT_BADBUG;
        c.y = 0;
        c.x = 0;
        c.speed = speed;
        c.animation = badBugSprites.newSprite();
        // Same idea with a base of 6, for example speed 1 gives a delay of 4.
        c.animation.frameDelay = 6 - (2 * speed);
        c.setDirection(direction);
        return c;
    }

    /**
     * Leaves get no Sprite; draw renders leafImage directly.
     */
    public static Critter createLeaf(int direction, int speed) {
        Critter c = new Critter();
        c.kind = CRITT_LEAF;
        c.y = 0;
        c.x = 0;
        c.savedX = 0;
        c.speed = speed;
        // For a leaf this only stores facing, because setDirection changes animations just for
        // ants and bad bugs.
        c.setDirection(direction);
        return c;
    }

	
	//Se va cambiando el tipo de critter mediante el cambio de sprites y aumento de velocidad segun corresponda
    public final void setKind(int kind) {
        // Returning early for the same kind keeps the current sprite and its frame position.
        if (this.kind == kind) {
            return;
        }

        // A new sprite is built from the target kind's set, and the delay uses the critter's
        // existing speed; any other target returns and leaves kind unchanged.
        if (kind == CRITT_ANT) {
            animation = antSprites.newSprite();
            animation.frameDelay = 10 - (2 * speed);
        } else if (kind == CRITT_BADBUG) {
            animation = badBugSprites.newSprite();
            animation.frameDelay = 6 - (2 * speed);
        } else {
            return;
        }

        this.kind = kind;
        // Reapplying facing gives the fresh sprite the left or right animation.
        setDirection(facing);
    }
	
	//Se actualiza la posicion y la animacion del critter
    public final void update() {
        // While moving, the ladybug steps a full 24 pixels per update; for example, facing right
        // from x = 0, three updates reach x = 72. Other poses only advance the animation.
        if (kind == CRITT_LADYBUG) {
            if (pose == STATE_MOVING) {
                if (facing == K_UP) {
                    y -= 24;
                } else if (facing == K_DOWN) {
                    y += 24;
                } else if (facing == K_LEFT) {
                    x -= 24;
                } else if (facing == K_RIGHT) {
                    x += 24;
                }
            }
            ladybugSprites.update(animation);
        } else if (kind == CRITT_ANT) {
            // With speed 3, four updates produce two steps and shift x by 6.
            stepCounter++;
			
            if (stepCounter == 2) {
                stepCounter = 0;

                // Up or down facing leaves x unchanged.
                switch (facing) {
                case K_LEFT:
                    x -= speed;
                    break;

                case K_RIGHT:
                    x += speed;
                    break;
                }
            } antSprites.update(animation);
        } else if (kind == CRITT_BADBUG) {
            stepCounter++;

            if (stepCounter == 2) {
                stepCounter = 0;

                switch (facing) {
                case K_LEFT:
                    x -= speed;
                    break;

                case K_RIGHT:
                    x += speed;
                    break;
                }
            } badBugSprites.update(animation);
        } else if (kind == CRITT_LEAF) {
            // Leaves have no sprite, so no animation update follows their movement.
            stepCounter++;
            savedX = x;
			
			// las hojas responden a la velocidad el la variable speed
            if (stepCounter == 2) {
                stepCounter = 0;

                switch (facing) {
                case K_LEFT:
                    x -= speed;
                    break;

                case K_RIGHT:
                    x += speed;
                    break;
                }
            }
        }
    }

	//Se dibuja en pantalla segun que frame esta ejecutando cada critter
    public final void draw(Graphics g, int y_displacement) {

        // y_displacement turns world y into screen y; for example, y = 120 with displacement 48
        // draws at 72.
        if (kind == CRITT_LADYBUG) {
            ladybugSprites.draw(g, animation, x, y - y_displacement, 0);
        } else if (kind == CRITT_ANT) {
            antSprites.draw(g, animation, x, y - y_displacement, 0);
        } else if (kind == CRITT_BADBUG) {
            badBugSprites.draw(g, animation, x, y - y_displacement, 0);
        } else if (kind == CRITT_LEAF) {
            // Transform 2 is the MIDP mirror transform, so the leaf image is flipped for any
            // facing other than left; anchor 0 is treated as top left.
            int transf = (facing == K_LEFT) ? 0 : 2;
            g.drawRegion(leafImage, 0, 0, leafImage.getWidth(), leafImage.getHeight(), transf, x, y - y_displacement, 0);
        }
    }

    /**
     * Leaves savedX untouched.
     */
    public final void setPosition(int x_position, int y_position) {
        x = x_position;
        y = y_position;
    }

	//Se cambia la direccion y la animacion del sprite segun corresponda
    public final void setDirection(int direction) {
        // facing is stored for every kind; a ladybug's animation only changes on a later setPose
        // call.
        facing = direction;

        if (kind == CRITT_ANT) {
            // Animation 0 is used for left and 1 for right; up or down keeps the current
            // animation.
            switch (facing) {
            case K_LEFT:
                antSprites.setAnimation(animation, 0, true);
                break;

            case K_RIGHT:
                antSprites.setAnimation(animation, 1, true);
                break;
            }
        } else if (kind == CRITT_BADBUG) {
            switch (facing) {
            case K_LEFT:
                badBugSprites.setAnimation(animation, 0, true);
                break;

            case K_RIGHT:
                badBugSprites.setAnimation(animation, 1, true);
                break;
            }
        }
    }
	
	//Se asigna la animacion de la catarina segun la pose y la direccion
    public final void setPose(int newPose) {
        // Moving uses 0 to 3 in up, down, left, right order, while normal and falling put right
        // before left (6/7, 10/11). An unrecognised pose stores the value but leaves the animation
        // unchanged.
        pose = newPose;

        if (pose == STATE_MOVING) {
            if (facing == K_UP) {
                ladybugSprites.setAnimation(animation, 0, true);
            } else if (facing == K_DOWN) {
                ladybugSprites.setAnimation(animation, 1, true);
            } else if (facing == K_LEFT) {
                ladybugSprites.setAnimation(animation, 2, true);
            } else if (facing == K_RIGHT) {
                ladybugSprites.setAnimation(animation, 3, true);
            }
        } else if (pose == STATE_NORMAL) {
            if (facing == K_UP) {
                ladybugSprites.setAnimation(animation, 4, true);
            } else if (facing == K_DOWN) {
                ladybugSprites.setAnimation(animation, 5, true);
            } else if (facing == K_LEFT) {
                ladybugSprites.setAnimation(animation, 7, true);
            } else if (facing == K_RIGHT) {
                ladybugSprites.setAnimation(animation, 6, true);
            }
        } else if (pose == STATE_FALLING) {
            if (facing == K_UP) {
                ladybugSprites.setAnimation(animation, 8, true);
            } else if (facing == K_DOWN) {
                ladybugSprites.setAnimation(animation, 9, true);
            } else if (facing == K_LEFT) {
                ladybugSprites.setAnimation(animation, 11, true);
            } else if (facing == K_RIGHT) {
                ladybugSprites.setAnimation(animation, 10, true);
            }
        }
    }
}
