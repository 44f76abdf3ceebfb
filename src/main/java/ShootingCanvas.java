/*
 * Runs a shooting game on one full-screen canvas, with a menu, a playfield where a target appears
 * in one of three scenes, and a result panel. The constructor cuts the sprite sheets into images
 * and starts a thread whose endless loop moves the cursor for the held key and moves or replaces
 * the target. The loop also selects a menu or result button when the cursor rests on it with
 * nothing held, then requests a repaint and sleeps 10 ms. Key and pointer callbacks move the
 * cursor and call fire, which spends a shot, scores hits and opens the result panel when shots run
 * out. The flags menuActive, playing and resultShown choose the screen, and paint checks them in
 * that order.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShootingCanvas extends Canvas implements Runnable {


    private Random random = new Random();


    /**
     * Tile indices for scene 1, cycled while the target slides across.
     */
    private final int[] frameSet1 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Used for scene 3, and frameSet2 for scene 2, as drawTarget shows.
     */
    private final int[] frameSet3 = {10, 11, 12};
    private final int[] frameSet2 = {13, 14, 15};
    /**
     * Sixteen slots filled from a 15-tile strip; slot 15 repeats tile 14 so that frameSet2 can
     * index 15.
     */
    private Image[] tileImages = new Image[16];
    private Image[] gunFrames = new Image[3];
    private Image[] backgroundImages = new Image[3];
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);


    private Image playButton, optionsButton, exitButton, retryButton, menuButton;
    private Image cursorImage;


    private int score = 0;
    private int shotsLeft = 15;
    private int pointerX, pointerY;
    /**
     * 1, 2 or 3, set by respawnTarget; scene 1 moves the target, the others hold it still.
     */
    private int sceneType = 1;
    /**
     * Top-left corner of the 80x80 target, which is also the hit box used by fire.
     */
    private int targetX = -80, targetY = -80;


    private boolean menuActive, playing, resultShown;
    /**
     * While true, the loop ignores menu and result hotspots; presses set it, and a pointer release
     * or the fire key clears it.
     */
    private boolean pointerHeld = false;
    private int gunFrame = 0;
    /**
     * Set by fire; drawPlayfield then shows one gun frame per paint until all three have played.
     */
    private boolean firing = false;


    private MainMIDlet midlet;
    private Thread gameThread;
    private long lastSpawnTime = 0;
    private int tileFrame = 0;
    private long lastAnimTime = 0;
    /**
     * Key currently down, or 0; run moves the cursor 5 pixels on each loop while it is a direction
     * key.
     */
    private int keyCode = 0;

    public ShootingCanvas(MainMIDlet midlet) throws IOException {
        setFullScreenMode(true);
        this.midlet = midlet;


        Image tilesSheet = Image.createImage("/gitler.png");
        // Tiles sit side by side at 80 pixels each, so tile i starts at x = i*80; tile 3, for
        // example, is cut from x 240.
        for (int i = 0; i < 15; i++) {
            tileImages[i] = Image.createImage(tilesSheet, i * 80, 0, 80, 80, 0);
        }
        tileImages[15] = tileImages[14];


        Image gunSheet = Image.createImage("/avtomat.png");
        for (int i = 0; i < gunFrames.length; i++) {
            gunFrames[i] = Image.createImage(gunSheet, i * 50, 0, 50, 50, 0);
        }


        backgroundImages[0] = Image.createImage("/zemlya.png");
        backgroundImages[1] = Image.createImage("/dom.png");
        backgroundImages[2] = Image.createImage("/derevo.png");


        // Buttons are stacked at 30-pixel steps in a 160-wide sheet, from y 0 down to y 120.
        Image buttonsSheet = Image.createImage("/knopki.png");
        playButton = Image.createImage(buttonsSheet, 0, 0, 160, 30, 0);
        optionsButton = Image.createImage(buttonsSheet, 0, 30, 160, 30, 0);
        exitButton = Image.createImage(buttonsSheet, 0, 60, 160, 30, 0);
        retryButton = Image.createImage(buttonsSheet, 0, 90, 160, 30, 0);
        menuButton = Image.createImage(buttonsSheet, 0, 120, 160, 30, 0);

        cursorImage = Image.createImage("/kursor.png");
        pointerX = pointerY = -50; // Начальная позиция курсора за пределами видимости

        resultShown = false;
        playing = false;
        menuActive = true;

        // Places the first target before the thread starts moving it.
        respawnTarget();
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run() {
        while (true) {


            // Digit keys 2, 8, 4 and 6 and the codes -1 to -4 move the cursor up, down, left and
            // right.
            switch (keyCode) {
                case KEY_NUM2:
                case -1:
                    pointerY -= 5;
                    break;
                case KEY_NUM8:
                case -2:
                    pointerY += 5;
                    break;
                case KEY_NUM4:
                case -3:
                    pointerX -= 5;
                    break;
                case KEY_NUM6:
                case -4:
                    pointerX += 5;
                    break;
            }


            // A target starting at x -20 needs 87 steps of 3 pixels to reach x 241 and be
            // replaced.
            if (sceneType == 1) {
                targetX += 3;
                if (targetX >= 240) {
                    respawnTarget();
                }
            } else {

                // The target is replaced when more than 600 ms have passed since the last timed
                // replacement.
                if (System.currentTimeMillis() - lastSpawnTime > 600) {
                    respawnTarget();
                    lastSpawnTime = System.currentTimeMillis();
                }
            }


            if (menuActive) {
                // The x span 30 to 190 matches the 160-wide buttons; y 50 to 90 starts a game and
                // y 130 to 170 exits.
                if (pointerX >= 30 && pointerX <= 190 && !pointerHeld) {
                    if (pointerY >= 50 && pointerY <= 90) {
                        menuActive = false;
                        resultShown = false;
                        playing = true;
                        shotsLeft = 667;
                        score = 0;
                    } else if (pointerY >= 130 && pointerY <= 170) {
                        midlet.destroyApp(true);
                    }
                }
            }


            // Hotspots are y 90 to 120 for retry and y 120 to 150 for the menu button.
            if (resultShown && pointerX >= 30 && pointerX <= 190 && !pointerHeld) {
                if (pointerY >= 90 && pointerY <= 120) {
                    score = 0;
                    shotsLeft = 667;
                    menuActive = false;
                    resultShown = false;
                    playing = true;
                } else if (pointerY >= 120 && pointerY <= 150) {
                    playing = false;
                    resultShown = false;
                    menuActive = true;
                    // On a 320-pixel-high screen this parks the cursor at y 290, below both menu
                    // hotspots.
                    pointerX = 120;
                    pointerY = getHeight() - 30;
                }
            }

            // Repaints only the leftmost 240 columns, the width also used by the header bar and
            // the scene-1 exit edge.
            repaint(0, 0, 240, getHeight());
            try { Thread.sleep(10); } catch (Exception e) {}
        }
    }


    // Returns a random value in [min, max)
    private int randomInt(int min, int max) {
        // The unsigned shift clears the sign bit, so the remainder is never negative; randomInt(1,
        // 4) gives 1, 2 or 3.
        return min + (random.nextInt() >>> 1) % (max - min);
    }


    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // resultShown is checked first, so the result panel is drawn over the last playfield.
        if (resultShown) {
            drawPlayfield(g);
            g.setColor(0x8C8E8C);
            g.fillRect(20, 40, 200, 240);
            g.setColor(0);
            g.drawRect(20, 40, 200, 240);
            g.setColor(255);
            g.drawString("Result: " + score, 30, 50, Graphics.TOP | Graphics.LEFT);
            g.drawImage(retryButton, 30, 90, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuButton, 30, 130, Graphics.TOP | Graphics.LEFT);
        } else if (playing) {
            drawPlayfield(g);
        } else if (menuActive) {
            g.drawImage(playButton, 30, 50, Graphics.TOP | Graphics.LEFT);
            g.drawImage(optionsButton, 30, 90, Graphics.TOP | Graphics.LEFT);
            g.drawImage(exitButton, 30, 130, Graphics.TOP | Graphics.LEFT);
        }


        // Drawn last on every screen, shifted 25 pixels up and left of the pointer.
        g.drawImage(cursorImage, pointerX - 25, pointerY - 25, Graphics.TOP | Graphics.LEFT);
    }


    private void drawPlayfield(Graphics g) {
        g.setFont(font);

        // Фон игрового поля
        g.setColor(0x8C8E8C);
        g.fillRect(0, 0, getWidth(), getHeight());


        g.drawImage(backgroundImages[0], 0, getHeight() - 120, Graphics.TOP | Graphics.LEFT);
        // Scenes 2 and 3 draw the target behind the second and third background images, and scene
        // 1 draws it in front of them.
        if (sceneType != 1) drawTarget(g);
        g.drawImage(backgroundImages[1], 0, getHeight() - 275, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backgroundImages[2], getWidth() - 65, getHeight() - 210, Graphics.TOP | Graphics.LEFT);
        if (sceneType == 1) drawTarget(g);


        g.setColor(0x8C8C8C);
        // The 50x50 gun box is centred at the bottom; on a 240-wide screen it spans x 95 to 145.
        g.fillRect((getWidth() - 50) / 2, getHeight() - 50, 50, 50);
        g.setColor(0);
        g.drawRect((getWidth() - 50) / 2, getHeight() - 50, 50, 50);


        if (firing) {
            // After fire, paints draw frames 0, 1 and 2; the fourth paint wraps gunFrame to 0,
            // clears firing and draws frame 0 before it is incremented.
            if (gunFrame >= gunFrames.length) {
                gunFrame = 0;
                firing = false;
            }
            g.drawImage(gunFrames[gunFrame], (getWidth() - 50) / 2, getHeight() - 50, Graphics.TOP | Graphics.LEFT);
            gunFrame++;
        } else {

            g.drawImage(gunFrames[0], (getWidth() - 50) / 2, getHeight() - 50, Graphics.TOP | Graphics.LEFT);
        }


        g.setColor(0xAA00);
        g.fillRect(0, 0, 240, 30);
        g.setColor(0xFF0000);
        g.drawString(String.valueOf(score), 5, 5, Graphics.TOP | Graphics.LEFT);
        // Centred by halving the screen width minus the text's pixel width.
        g.drawString(String.valueOf(shotsLeft), (getWidth() - font.stringWidth(String.valueOf(shotsLeft))) / 2, 5, Graphics.TOP | Graphics.LEFT);
    }


    private void respawnTarget() {
        // Restarts the animation so the new scene's frame list is read from index 0.
        tileFrame = 0;
        sceneType = randomInt(1, 4);
        switch (sceneType) {
            case 1:

                targetX = -20;
                targetY = getHeight() - 185;
                break;
            case 2:

                targetX = 180;
                targetY = getHeight() - 180;
                break;
            case 3:

                targetX = 0;
                // randomInt(0, 2) is 0 or 1, so the target sits either 240 or 190 pixels above the
                // bottom edge.
                targetY = getHeight() - (randomInt(0, 2) == 1 ? 240 : 190);
                break;
        }
    }


    private void drawTarget(Graphics g) {
        // Every scene value respawnTarget produces replaces this placeholder.
        int[] frames = new int[3];
        switch (sceneType) {
            case 1:
                frames = frameSet1;
                break;
            case 2:
                frames = frameSet2;
                break;
            case 3:
                frames = frameSet3;
                break;
        }
        // tileFrame is advanced after drawing, so here it can equal the list length; in scene 2 an
        // index of 3 wraps back to 0.
        if (tileFrame >= frames.length) tileFrame = 0;
        g.drawImage(tileImages[frames[tileFrame]], targetX, targetY, Graphics.TOP | Graphics.LEFT);
        // Advances at most one frame every 200 ms, however often paint runs.
        if (System.currentTimeMillis() - lastAnimTime > 200) {
            tileFrame++;
            lastAnimTime = System.currentTimeMillis();
        }
    }


    public final void keyPressed(int code) {
        pointerHeld = true;
        keyCode = code;

        // -5 is the soft select / fire key
        if (code == -5 || code == KEY_NUM5) {
            // Clearing the hold lets the loop still select buttons after a fire key press.
            pointerHeld = false;
            fire();
        }
    }


    public final void keyReleased(int code) {
        // Any release stops movement, even if another key is still down.
        keyCode = 0;
    }


    public final void pointerPressed(int x, int y) {
        pointerHeld = true;
        pointerX = x;
        pointerY = y;
        // fire changes nothing outside play, so a tap on the menu only moves the cursor.
        fire();
    }


    private void fire() {
        if (playing) {
            firing = true;
            gunFrame = 0;
            shotsLeft--;
            // Bounds are inclusive; a target at (100, 140) is hit for x 100 to 180 and y 140 to
            // 220.
            if (pointerX >= targetX && pointerX <= targetX + 80 &&
                    pointerY >= targetY && pointerY <= targetY + 80) {
                score++;
                respawnTarget();
            }
            // On a 320-pixel-high screen the cursor lands at y 300, below both result hotspots.
            if (shotsLeft <= 0) {
                resultShown = true;
                pointerX = 120;
                pointerY = getHeight() - 20;
                menuActive = false;
                playing = false;
            }
        }
    }


    public final void pointerDragged(int x, int y) {
        // Dragging moves the cursor without firing.
        pointerX = x;
        pointerY = y;
    }


    public final void pointerReleased(int x, int y) {
        // The result screen keeps the cursor where the last shot parked it, so lifting the finger
        // that fired it selects nothing.
        if (!resultShown) {
            pointerX = x;
            pointerY = y;
        }
        // Re-enables hotspot selection in the loop.
        pointerHeld = false;
    }
}
