package Norlevan;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the game in MicroEmulator's Headless host and presses keys as a player would. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "352", "352", "--appclassloader", "system", "Norlevan.NorlevanPets"});
        until(() -> NorlevanPets.running && GameScreen.currentMode == 0);
    }

    /**
     * Starts a new NorlevanPets on the same host, and so on the same record store, with the
     * screens' statics as a fresh VM has them.
     */
    static void restart() throws Exception {
        Field pending = GameScreen.class.getDeclaredField("pendingMode");
        pending.setAccessible(true);
        pending.setInt(null, 0);
        GameScreen.currentMode = -1;
        GameScreen.subScreen = null;
        PetMenuScreen.screenState = 0;
        LoadScreen.firstRun = true;
        LoadScreen.ready = false;
        LoadScreen.screen = 0;
        LoadScreen.loadTicks = 0;
        LoadScreen.loadPercent = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        until(() -> NorlevanPets.running);
    }

    /** Presses and releases a key, then gives the game loop a few frames to act on it. */
    static void press(int... keys) {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            frames(4);
        }
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(n);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void frames(int n) {
        try {
            Thread.sleep(n * 60L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frames(1);
        }
        fail("timed out");
    }

    /** From the menu's new game to a loaded level 0 after the skipped cutscene. */
    static LevelScreen newGame() {
        toMenuItem(12);
        press(FIRE);
        until(() -> GameScreen.scrollTicks > 1);
        press(FIRE);
        until(() -> GameScreen.currentMode == 2 && NorlevanPets.instance.level != null && NorlevanPets.instance.level.effectActive);
        return NorlevanPets.instance.level;
    }

    /** Walks the pet under the level's first piece until the piece has knocked it off the ground. */
    static void getHit(LevelScreen level) {
        int lives = NorlevanPets.lives;
        Obstacle piece = (Obstacle) level.actors.get(0);
        for (int i = 0; i < 3000 && NorlevanPets.lives == lives; i++) {
            int aim = piece.posX + piece.scaledWidth / 2 - (level.physics.posX + level.physics.hitWidth / 2);
            if (Math.abs(aim) > 4) {
                hold(aim > 0 ? RIGHT : LEFT, 1);
            } else {
                frames(1);
            }
        }
    }

    /** From the start, through the file list (picking the given file) and the sound prompt, to the title. */
    static void toTitle(int file, boolean sound) {
        start();
        until(() -> LoadScreen.screen == 2);
        for (int i = 0; i < file; i++) {
            press(DOWN);
        }
        press(FIRE);
        until(() -> LoadScreen.screen == 1);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        until(() -> GameScreen.currentMode == 1);
    }

    /** Opens the main menu and moves its cursor to the item with the given action code. */
    static void toMenuItem(int code) {
        if (PetMenuScreen.screenState == 0) {
            press(FIRE);
        }
        until(() -> PetMenuScreen.screenState == 1);
        while (PetMenuScreen.menuItems[PetMenuScreen.mode][PetMenuScreen.cursorIndex] != code) {
            press(DOWN);
            until(() -> PetMenuScreen.scrollSpeed == 0);
        }
    }
}
