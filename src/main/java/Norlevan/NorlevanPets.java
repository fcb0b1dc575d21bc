/*
 * The MIDlet that the host starts. It holds the state that every screen shares as public statics,
 * reads the records back at start, creates the full-screen canvas and the GameScreen, and runs the
 * loop: each frame GameScreen.tick (or the in-game menu's updateSub while it is up), then a repaint
 * that draws GameScreen.paint. Keys go to GameScreen.handleKey, to the pet during play and to the
 * in-game menu while it is shown. running = false ends the loop and the MIDlet.
 */
package Norlevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Le jeu en cours : état partagé, boucle principale, sons et enregistrements.
 */
public final class NorlevanPets extends MIDlet implements Runnable {

    /** The one running game object. */
    public static NorlevanPets instance;
    public static Canvas canvas;

    /** Where the 352x352 area sits on the display. */
    public static int offsetX, offsetY;
    public static final int scale = 1;
    public static int lineHeight, charWidth;

    public static boolean running, busy, confirmed, paused, soundOn = true;
    public static boolean jumping, frozen, levelVisible, forceRepaint, introRunning, footerPrefixed;
    public static boolean actionPending, inputLocked, retryLevel, resumeRequested, subMenuShown;
    public static int keyState, keyTimer, stateTimer, delay = 5000, minDelay = 1000;

    public static int lives = 2, displayedLives = 2, bounceCount = 2;
    public static long nextLifeScore = 10000;
    /** 2 while a game is played, -1 once it is over (the loop then shows the last tally). */
    public static int gameState;
    public static int currentLevel, selectedLevel = -1;

    /** Index of the chosen text file, in LoadScreen's detection order. */
    public static int selectedFile;
    public static boolean selectionLocked;

    /** The saved game that "continue" resumes. */
    public static int savedLevel, savedLives = 2;
    public static long pendingScore;

    /** The six-row high-score table and the row whose name is being typed. */
    public static String[] playerNames = {"PET", "PET", "PET", "PET", "PET", "PET"};
    public static String[] playerScores = {"6000", "5000", "4000", "3000", "2000", "1000"};
    public static int nameRow;
    public static boolean nameEntry;

    /** The level-select code: '#', 3, 1, two digits, '#'. */
    public static boolean codeEntry;
    public static int[] codeDigits = {-1, -1, -1, -1};
    public static int chosenLevel;

    private static final Random rand = new Random();
    static Player player;

    public GameScreen screenManager;
    public LevelScreen level;
    public Controls controls = new Controls();
    public Image background;
    public int nextLevel = -1, levelScore, timeBonus, totalScore, score, scrollX, scrollY, scrollVelocity;

    public NorlevanPets() {
        instance = this;
    }

    protected void startApp() {
        if (running) {
            return;
        }
        loadRecords();
        // the line pitch: the font and 2 pixels, at least 19 so that the tally's rows clear its title
        lineHeight = Math.max(19, SpriteLoader.fontHeight + 2);
        charWidth = SpriteLoader.charWidth();
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                screenManager.paint(g);
            }

            protected void keyPressed(int key) {
                NorlevanPets.this.keyPressed(key);
            }

            protected void keyReleased(int key) {
                keyState = 0;
                if (GameScreen.currentMode == 2 && level != null && level.isLoaded()) {
                    level.physics.speedX = 0;
                }
            }
        };
        canvas.setFullScreenMode(true);
        offsetX = (canvas.getWidth() - 352) / 2;
        offsetY = (canvas.getHeight() - 352) / 2;
        screenManager = new GameScreen();
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        stopSound();
    }

    public void run() {
        while (running) {
            if (subMenuShown) {
                PetMenuScreen.updateSub();
            } else {
                screenManager.tick(keyState);
            }
            if (!soundOn) {
                stopSound();
            }
            // a multi-tap letter of a high-score name is kept once its key has rested a while
            if (nameEntry && ++keyTimer > 40) {
                PetMenuScreen.advanceNameSlot();
            }
            // the last level's cutscene ends the game: its tally closes it through saveScore
            if (gameState < 0 && GameScreen.currentMode == 2) {
                gameState = 0;
                screenManager.setMode(3);
            }
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        stopSound();
        notifyDestroyed();
    }

    /**
     * During play the right soft key opens the in-game menu, left/right walk the pet and fire or 5
     * shoots; while the menu is up it takes every key.
     */
    void keyPressed(int key) {
        keyState = key;
        if (subMenuShown) {
            PetMenuScreen.handleSubKey(key);
            return;
        }
        if (GameScreen.currentMode == 2 && level != null && level.isLoaded()) {
            switch (key) {
                case -7:
                    PetMenuScreen.resetCursor();
                    subMenuShown = true;
                    return;
                case -3:
                case '4':
                    level.physics.speedX = -3;
                    break;
                case -4:
                case '6':
                    level.physics.speedX = 3;
                    break;
                case -5:
                case '5':
                    level.physics.tryStart();
                    break;
                default:
                    break;
            }
        }
        screenManager.handleKey(key);
    }

    /** 2 starts a new game (two lives, no score), -1 ends it. */
    public static void changeState(int state) {
        gameState = state;
        if (state < 0) {
            lives = -1;
        } else {
            setLives(2);
            displayedLives = 2;
            livesChanged();
            nextLifeScore = 10000;
            instance.totalScore = 0;
            instance.updateTotals();
        }
    }

    /** Sets up the shared state for level n; startLevel then builds it. */
    public void prepareLevel(int n) {
        nextLevel = n;
        currentLevel = n;
    }

    /** Builds level n and starts loading it; level 0 begins a new game. */
    public void startLevel(int n) {
        if (n == 0) {
            changeState(2);
        }
        prepareLevel(n);
        displayedLives = lives;
        livesChanged();
        level = new LevelScreen();
        level.loadLevel(n);
    }

    /** Takes up the saved game: its level, lives and score. */
    public void resumeGame() {
        setLives(savedLives);
        totalScore = (int) pendingScore;
        updateTotals();
        startLevel(savedLevel);
    }

    /** Keeps the score that the Hud shows in step with the level's points. */
    public void refreshScore() {
        score = totalScore + levelScore;
    }

    public void updateTotals() {
        score = totalScore;
    }

    public static void setLives(int n) {
        lives = n;
    }

    /** The hold overlay shows the good image while a life is left to retry with. */
    public static void livesChanged() {
        bounceCount = displayedLives;
    }

    /** Group 3 is the chosen file's texts with the frame and font tiles, 0 the menu images. */
    public void loadResources(int group) {
        if (group == 3) {
            SpriteLoader.loadTexts(LoadScreen.fileNumbers[selectedFile]);
        } else {
            SpriteLoader.loadMenuImages();
        }
    }

    /** Switches every text of the running game to the file at selectedFile. */
    public void applyFile() {
        loadResources(3);
        loadResources(0);
    }

    public static void releaseResources() {
        SpriteLoader.headerImage = null;
        SpriteLoader.petImage = null;
        SpriteLoader.cornerImage = null;
    }

    /** The yes/no prompt's answer, stored in option slot 1, turns the sound on or off. */
    public static void applySettings() {
        soundOn = PetMenuScreen.optionItems[1] == 23;
    }

    /** Clears the typed digits; entry stays on until a '#' on the tally ends it. */
    public static void resetCode() {
        for (int i = 0; i < 4; i++) {
            codeDigits[i] = -1;
        }
    }

    /** Sound n is /n.wav; a machine with no sound device plays nothing and the game goes on. */
    public static void playSound(byte id, boolean loop) {
        if (!soundOn) {
            return;
        }
        try {
            player = Manager.createPlayer(NorlevanPets.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    public static void flipBuffer() {
        canvas.repaint();
    }

    public static int random(int n) {
        return (rand.nextInt() & 0x7FFFFFFF) % n;
    }

    /** Integer square root, rounded down. */
    public static int isqrt(int n) {
        int root = 0;
        while ((root + 1) * (root + 1) <= n) {
            root++;
        }
        return root;
    }

    public static void saveGame() {
        saveRecords();
        PetMenuScreen.updateMode();
    }

    /** Writes the sound setting, the text file, the saved game and the high scores. */
    public static void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeInt(selectedFile);
            out.writeInt(savedLevel);
            out.writeInt(savedLives);
            out.writeLong(pendingScore);
            for (int i = 0; i < 6; i++) {
                out.writeUTF(playerNames[i]);
                out.writeUTF(playerScores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Norlevan", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** A stored record locks the text file, so the next start skips the file list. */
    private static void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("Norlevan", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundOn = in.readBoolean();
                selectedFile = in.readInt();
                savedLevel = in.readInt();
                savedLives = in.readInt();
                pendingScore = in.readLong();
                for (int i = 0; i < 6; i++) {
                    playerNames[i] = in.readUTF();
                    playerScores[i] = in.readUTF();
                }
                selectionLocked = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        PetMenuScreen.updateMode();
    }
}
