/*
 * Runs the start-up screens. Screen 0 shows the logo behind a mask that shrinks as loading goes
 * on, screen 2 lists the titles read from the numbered text resources with a frame around the
 * selected one, and screen 1 is a yes/no prompt. handleKey only records the choice and sets
 * inputPending; update, called each cycle, advances loading, picks the next screen at 100 percent
 * and acts on the pending input. Most state is static and shared through NorlevanPets fields such
 * as selectedFile, busy and confirmed.
 */
package Norlevan;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gère l'écran de chargement initial, le choix du fichier de textes
 * et l'écran de choix oui/non qui suit.
 */
public final class LoadScreen {

    /**
     * Filled in detection order by loadLabels; slots with no detected file keep their initial
     * values.
     */
    public static String fileTitles[] = {"", "", "", "", "", ""};
    public static String messages[] = new String[50];
    public static String menuTitles[];
    public static String menuOptions[];
    public static String menuNotes[];

    public static String textTable[][];

    public static Image loadingImage; // écran par défaut
    public static Image backgroundImage;

    /**
     * The first update call only sets this, so loading progress starts on the second call.
     */
    public static boolean ready = false;
    public static boolean firstRun = true;

    public static int loadTicks = 0; // nombre de cycles de chargement écoulés
    public static int loadPercent = 0; // valeur du chargement

    /**
     * 0 is the loading logo, 1 the yes/no prompt, 2 the file list.
     */
    public static int screen = 0;

    private int labelLength;
    private int labelX, labelY;
    private boolean inputPending = false; // validation en attente de traitement

    /**
     * Holds, at each detection index, the number of the resource file found. For example, if only
     * /1.txt and /3.txt exist, the array starts with 1 then 3.
     */
    public static byte fileNumbers[] = new byte[6];
    public static int itemCount; // le nombre de fichiers /n.txt trouvés

    // position du cadre de sélection, selon le fichier choisi
    {
        // loadLabels must run first, because the frame size reads fileTitles at the selected
        // index.
        itemCount = loadLabels(fileNumbers);

        labelLength = fileTitles[(NorlevanPets.selectedFile)].length();

        labelX = 176 - labelLength * NorlevanPets.charWidth / 2 + NorlevanPets.offsetX - 2;

        // The frame's top is the list's top plus one row step per selectedFile, less 4. For
        // example, lineHeight 10, charWidth 6, 3 items and selection 1 give (352 - 50) >> 1 = 151,
        // then 151 + 16 - 4 = 163.
        labelY = ((352 - ((itemCount * NorlevanPets.lineHeight) + ((itemCount - 1) * NorlevanPets.lineHeight))) >> 1)
                + ((NorlevanPets.lineHeight + NorlevanPets.charWidth) * NorlevanPets.selectedFile) - 4;

        NorlevanPets.instance.loadResources(3);
        if (NorlevanPets.selectionLocked) {
            NorlevanPets.instance.loadResources(0);
        }
    }

    /**
     * Always returns true; a failure while loading image 35 is caught and loadingImage stays as it
     * was.
     */
    public static boolean loadImages() {

        try {
            loadingImage = SpriteLoader.loadImage(35);
        } catch (Exception e) {
        }

        // même si le chargement du logo échoue, le jeu continue
        backgroundImage = PetMenuScreen.createBackground(false);
        return (true);

    }

    public static void unloadImages() {
        loadingImage = null;

        backgroundImage = null;
    }

    public final void paint(Graphics g) {
        int listTop;    // ordonnée du haut de la liste
        switch (screen) {
            case 0:
                // logo du jeu, pendant le chargement
                g.setColor(0xAB2923);
                g.fillRect(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);

                // The logo is drawn first so that the next fillRect, in the same colour, hides its
                // top part. For example, a 100-pixel-tall logo at 40 percent leaves a 100 - 40 =
                // 60-pixel mask.
                g.drawImage(loadingImage, 176 + NorlevanPets.offsetX - loadingImage.getWidth() / 2,
                        (352 - loadingImage.getHeight()) / 2 + NorlevanPets.offsetY, 0);

                // cache du logo, qui se retire avec la progression
                g.fillRect((352 - loadingImage.getWidth()) / 2 + NorlevanPets.offsetX,
                        (352 - loadingImage.getHeight()) / 2 + NorlevanPets.offsetY, 90,
                        loadingImage.getHeight() - loadPercent * loadingImage.getHeight() / 100);

                // loadTicks rises by one per loading step, so the message shows on every other
                // step.
                if (loadTicks % 2 == 0) {
                    SpriteLoader.drawText(g, false, messages[0],
                            176 + loadingImage.getWidth() / 2 - ("LOADING").length() * NorlevanPets.charWidth,
                            (352 - loadingImage.getHeight()) / 2 + 20,
                            false);
                    return;
                }
                break;
            case 1:
                Flags.enabled = true;

                NorlevanPets.busy = false;

                g.drawImage(backgroundImage, NorlevanPets.offsetX, NorlevanPets.offsetY, 0);

                SpriteLoader.drawText(g, false, messages[1], 176 - messages[1].length() * NorlevanPets.charWidth / 2, 176, false);

                SpriteLoader.drawText(g, false, messages[2], 1, 352 - NorlevanPets.lineHeight - 1 - 4, false);
                SpriteLoader.drawText(g, false, messages[3], 352 - messages[3].length() * SpriteLoader.charWidth() - 1, 352 - NorlevanPets.lineHeight - 4, false);
                break;
            case 2:

                // Items are spaced lineHeight + charWidth apart, and the list is centred on a
                // height of itemCount rows plus itemCount - 1 gaps of lineHeight.
                listTop = (352 - ((itemCount * NorlevanPets.lineHeight) + ((itemCount - 1) * NorlevanPets.lineHeight))) >> 1;

                NorlevanPets.busy = false;

                g.drawImage(backgroundImage, NorlevanPets.offsetX, NorlevanPets.offsetY, 0);

                for (int j = 0; j < itemCount; j++) {

                    SpriteLoader.drawText(g, false, fileTitles[j],
                            176 - ((fileTitles[j].length() * NorlevanPets.charWidth) >> 1), listTop
                                    + ((NorlevanPets.lineHeight + NorlevanPets.charWidth) * j),
                            false);
                }

                g.setColor(0xCF3E27); // sélection de la chaîne

                // cadre
                g.drawRect(labelX,
                        labelY - 4 + NorlevanPets.offsetY, (labelLength * NorlevanPets.charWidth) + 3,
                        NorlevanPets.lineHeight + 11);

                SpriteLoader.drawText(g, false, "Valider", 1, 352 - NorlevanPets.lineHeight - 4, false);
                return;
            default:
                break;
        }

    }

    /**
     * Every key adds "4" to Flags.trace. Keys only record the choice here; update acts on it.
     */
    public final void handleKey(int keyCode) {
        Flags.trace += "4";
        switch (screen) {
            case 1:
                switch (keyCode) {
                    case -7: // touche programmable droite
                        NorlevanPets.confirmed = false;
                        inputPending = true;
                        return;
                    case -6: // touche programmable gauche
                    case -5: // touche de feu
                    case '5': // touche 5
                        NorlevanPets.confirmed = true;
                        inputPending = true;

                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        inputPending = true;
                        break;
                    case -2: // bas
                    case '8': // touche 8
                        // Up and down moves are clamped to the range 0 to itemCount - 1, then the
                        // frame is moved to the new title.
                        if (NorlevanPets.selectedFile + 1 < itemCount) {
                            NorlevanPets.selectedFile++;
                        }
                        break;
                    case -1: // haut
                    case '2': // touche 2
                        if (NorlevanPets.selectedFile - 1 >= 0) {
                            NorlevanPets.selectedFile--;
                        }
                        break;
                    default:
                        break;
                }

                labelLength = fileTitles[(NorlevanPets.selectedFile)].length();

                labelX = 176 - labelLength * NorlevanPets.charWidth / 2 + NorlevanPets.offsetX - 2;

                labelY = ((352 - ((itemCount * NorlevanPets.lineHeight) + ((itemCount - 1) * NorlevanPets.lineHeight))) >> 1)
                        + ((NorlevanPets.lineHeight + NorlevanPets.charWidth) * NorlevanPets.selectedFile) - 4;
                break;
            default:
                break;
        }
    }

    /**
     * Each loading step also sleeps 500 ms on the calling thread. When loading ends, a locked
     * selection or fewer than two files skips the list and goes straight to the prompt.
     */
    public final void update() {
        if (ready) {
            NorlevanPets.busy = true;

            // gestion de la progression du chargement
            if (loadPercent < 100) {
                loadPercent = SpriteLoader.step(loadTicks);
                loadTicks++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

            } else if (firstRun) {
                // dès que le chargement initial est achevé
                if (NorlevanPets.selectionLocked || itemCount < 2) {
                    screen = 1; // s'il n'y a qu'un seul choix, pas besoin de saisie.
                } else {
                    screen = 2;
                }

                NorlevanPets.busy = false;
                firstRun = false;
            }
        }
        ready = true;

        switch (screen) {
            case 1:
                if (inputPending) {
                    NorlevanPets.instance.screenManager.setMode(1);

                    // A yes answer stores 23 and a no answer stores 24 in option slot 1, before
                    // applySettings reads it.
                    PetMenuScreen.optionItems[1] = NorlevanPets.confirmed ? (byte) 23 : (byte) 24;
                    NorlevanPets.applySettings();

                    inputPending = false;
                    NorlevanPets.busy = false;
                }
                break;
            case 2:
                if (inputPending) {
                    // Confirming the list loads the resources for the selected file, then shows
                    // the prompt.
                    NorlevanPets.instance.loadResources(3);
                    NorlevanPets.instance.loadResources(0);

                    screen = 1;
                    inputPending = false;
                }
                break;
            default:
                break;
        }
        // busy is cleared at the end of every call, whatever branch ran.
        NorlevanPets.busy = false;
    }

    /**
     * Fills the whole box with internal, outlines it with external, then draws a bar of bgColor.
     * For example, width 100 at 50 percent gives a 49-pixel bar starting at x + 1; values over 100
     * percent are capped at the full width.
     */
    public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int percent, int external, int internal, int bgColor) {
        int value = (percent * width) / 100;

        g.setColor(internal);
        g.fillRect(x, y, width, height);
        g.setColor(external);
        g.drawRect(x, y, width, height - 1);

        if (value >= width) value = width;

        g.setColor(bgColor);
        g.fillRect(x + 1, y + 1, value - 1, height - 2);
    }

    // lit le titre (jusqu'au ';') de chaque fichier /n.txt présent et retourne leur nombre
    private int loadLabels(byte[] fileNumbers) {
        int detected = 0;
        InputStream inputStream = null;

        for (int n = 0; n < 6; n++) {
            try {
                // Tries /0.txt to /5.txt; a missing resource gives a null stream, the read then
                // throws, and that number is skipped.
                String name = "/" + n + ".txt";

                inputStream = getClass().getResourceAsStream(name);

                byte[] headBytes = new byte[25];

                // Only the first 25 bytes are read, so the title and its ';' must fit in them;
                // otherwise the file is still counted but its title slot is left unchanged.
                inputStream.read(headBytes, 0, 25);
                String head = new String(headBytes);

                for (int j = 0; j < head.length(); j++) {
                    if (head.charAt(j) == ';') {
                        LoadScreen.fileTitles[detected] = head.substring(0, j);
                        break;
                    }
                }

                inputStream.close();

                // Stores the file number at the detection index, so index and file number can
                // differ.
                fileNumbers[detected] = (byte) n;
                detected++;

            } catch (Exception e) {
                // fichier absent ou illisible : ignoré
            }
        }
        return (detected);
    }

}
