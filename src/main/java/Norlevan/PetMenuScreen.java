/*
 * Runs a pet game's menus on a 352-pixel square screen: a title card, a scrolling main menu,
 * option and file-choice lists, paged text lists, a name-and-score table with three-letter name
 * entry, and exit and new-game confirmation boxes. A smaller in-game sub menu has its own state.
 * handleKey and handleSubKey mostly change screenState or subState, or raise pending flags. update
 * and updateSub consume those flags on their next call to stop sound, switch files, start levels
 * or quit. All drawing is built from tileSize-square slices of SpriteLoader.frameTiles, so
 * tileSize must hold a positive size before anything is painted.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Most state is static, so the static sub-menu methods share scrolling, option, file-selection and
 * pending flags with the instance-driven main menu.
 */
public final class PetMenuScreen {
	/**
	 * Row of menuItems in use, 0 or 1, chosen by updateMode; row 1 has the extra item 27 at
	 * position 1.
	 */
	public static byte mode = 0;
	/**
	 * Screen to return to after the file-choice screen (state 3); -1 when nothing is stored.
	 */
	public static byte savedState = -1;
    /**
     * Current main-menu screen: 0 title, 1 scrolling menu, 2 options, 3 file choice, 5, 7 and 8
     * paged lists, 6 name and score table, 9 and 10 confirmation boxes; 4 draws nothing.
     */
    public static byte screenState = 0;
    /**
     * Entry of menuItems[mode] drawn on the centre row; update wraps it to stay within 0 to length
     * - 1.
     */
    public static byte cursorIndex = 0;
    /**
     * Each entry is both an index into LoadScreen.messages for its label and the action code
     * handleKey switches on; the constructor replaces these defaults through initTables.
     */
    public static byte[][] menuItems = {
		new byte[] { 12, 11, 31, 13, 15, 10, 25 },
		new byte[] { 12, 27, 11, 31, 13, 15, 10, 25 }
	};
    /**
     * Highlighted entry of the two-item option list, always 0 or 1.
     */
    public static byte optionIndex = 0;
    /**
     * Entry 0 (14) opens file choice; entry 1 shows the sound setting, 23 when soundOn and 24 when
     * off, taken from soundOn at class load and rewritten on each toggle.
     */
    public static byte[] optionItems = {
		14, NorlevanPets.soundOn ? (byte)23 : (byte)24
	};
    /**
     * Current sub-menu screen: 0 scrolling list, 1 paged list, 2 options, 3 and 4 confirmation
     * boxes, 5 file choice.
     */
    public static byte subState = 0;
	/**
	 * Sub screen that file choice returns to on confirm.
	 */
	public static byte savedSubState = -1;
	/**
	 * Entry of subItems on the sub menu's centre row, wrapped the same way as cursorIndex.
	 */
	public static byte subCursorIndex = 0;
    public static byte[] subItems = {
		27, 15, 11, 37, 25
	};
    /**
     * Pixel shift added to every menu row's y during a scroll; reset to 0 once a full row pitch is
     * covered.
     */
    public static int scrollOffset = 0;
    /**
     * Pixels per frame of the running scroll: positive after an up key, negative after a down key,
     * 0 when idle. While it is non-zero, menu keys are ignored and the highlight bar is hidden.
     */
    public static int scrollSpeed = 0;
    public static int scrollStep = 4;
    /**
     * Page number for the four-per-page lists, shared by states 5, 7 and 8 and by sub state 1.
     */
    public static int listOffset = 0;	
    /**
     * Side in pixels of one frameTiles slice. It starts at -1 and is never assigned in this class,
     * so it must be set before painting.
     */
    public static int tileSize = -1;
    /**
     * Counts update calls; frameCounter % 10 < 5 gives the five-on, five-off blink used for
     * prompts, arrows and the name cursor.
     */
    public static int frameCounter = 0;
    /**
     * Pre-tiled background that loadImages builds with createBackground.
     */
    private Image backImage;
    private Image titleImage;
    /**
     * Strip of arrow frames 18 pixels apart; the draw code shows one 18x12 slice of it through a
     * clip.
     */
    private static Image arrowImage;
    /**
     * Highlighted file on the file-choice screens; it is copied to NorlevanPets.selectedFile when the
     * choice is confirmed.
     */
    public static int selectedIndex = 0;
    /**
     * Letter position being edited, 0 to 2; 3 means all three letters are set and the name can be
     * confirmed.
     */
    private static int nameSlot = 0;
    /**
     * Digit key that produced the current letter, or -1 when none has. Repeating the same key
     * cycles the letter; any other digit moves to the next slot.
     */
    private static int lastKey = -1;
    /**
     * The three letters of the name being entered, starting as spaces.
     */
    private char[] nameChars = {
		32, 32, 32
	};
    /**
     * Set by a select key on the title screen; update then moves to the menu and clears it.
     */
    public boolean selectPressed = false;
    /**
     * Raised by the new-game action; update then calls startNewGame and clears it.
     */
    public boolean actionPending = false;
    /**
     * Raised by menu item 27; update then resumes the game and closes the menu.
     */
    public boolean resumePending = false;
    public static boolean optionChanged = false;
    /**
     * Raised by item 31; update then switches to paged list state 5.
     */
    public boolean listPending = false;
    /**
     * Raised by confirming an exit box; update or updateSub then stops sound and clears
     * NorlevanPets.running.
     */
    public static boolean dismissPending = false;
    /**
     * Raised by confirming a file choice; update or updateSub then performs the switch.
     */
    public static boolean confirmPending = false;
    /**
     * Whether this menu has started its sound; stops update from restarting it every frame.
     */
    public boolean soundStarted = false;
    /**
     * Raised by confirming sub state 3; updateSub then leaves the sub menu for the main menu.
     */
    public static boolean reloadPending = false;
    /**
     * Text of the name being typed, rebuilt on every paint of state 6.
     */
    public String enteredName = null;
    // Per key '0'..'9': first character and number of extra characters reached by repeated presses
    private int[][] charRanges = {
		{ 32, 0, 65, 68, 71, 74, 77, 80, 84, 87 },
		{ 0, 0, 2, 2, 2, 2, 2, 3, 2, 3 }
	};

    /**
     * Number of menu rows inside the clip window. It also fixes menuRows at class load, so later
     * changes do not resize the panel.
     */
    public static int visibleRows = 3;
    /**
     * Number of name and score rows drawn in state 6.
     */
    public static int rowCount = 6;
    public static int boxWidth = 15;
    public static int boxHeight = 11;
    public static int listWidth = 16;
    /**
     * Column count of the centred confirmation panels.
     */
    public static int panelWidth = 15;
	/**
	 * Height in tiles of the main-menu panel: 3 * 2 + 3 = 9.
	 */
	public static final int menuRows = visibleRows * 2 + 3;

    /**
     * Builds the menu tables for the current LoadScreen.itemCount; the images come separately from
     * loadImages.
     */
    public PetMenuScreen() {
        initTables();
        // a name entry, when saveScore opens one, starts on its first letter
        nameSlot = 0;
        lastKey = -1;
    }

    /**
     * Picks row 1 only when NorlevanPets.savedLevel is 1 to 41; a value of 0 or 42 picks row 0. In
     * row 0, a stateTimer of exactly 99999999 also sets GameScreen.scrollTicks to -1.
     */
    public static void updateMode() {
        if (NorlevanPets.savedLevel <= 0 || NorlevanPets.savedLevel >= 42) {
            mode = 0;
            if (NorlevanPets.stateTimer == 99999999) {
				GameScreen.scrollTicks = -1;
            }
        } else {
            mode = 1;
        }
    }

    /**
     * When LoadScreen.itemCount is 1, the sound toggle (23 or 24, from the current soundOn)
     * replaces item 11 in both menu rows and in the sub list; otherwise item 11 stays and opens
     * the option screen.
     */
    private static void initTables() {
        if (LoadScreen.itemCount != 1) {
            menuItems = new byte[][] {
				new byte[] {12, 31, 11, 13, 15, 10, 25},
				new byte[] {12, 27, 31, 11, 13, 15, 10, 25}
            };
            subItems = new byte[] { 27, 15, 11, 37, 25 };
        } else if (LoadScreen.itemCount == 1) {
            menuItems = new byte[][] {
				new byte[] {12, 31, NorlevanPets.soundOn ? (byte)23 : (byte)24, 13, 15, 10, 25},
				new byte[] {12, 27, 31, NorlevanPets.soundOn ? (byte)23 : (byte)24, 13, 15, 10, 25}
            };
            subItems = new byte[] { 27, 15, NorlevanPets.soundOn ? (byte)23 : (byte)24, 37, 25 };
        } else {
            menuItems = new byte[][] {
				new byte[] {12, 31, 13, 15, 10, 25},
				new byte[] {12, 27, 31, 13, 15, 10, 25}
            };
            subItems = new byte[] { 27, 15, 37, 25 };
        }
    }

    /**
     * Advances one frame in three steps. It runs the current screen's animation, consumes the
     * pending flags raised by handleKey in a fixed order, and then keeps the menu sound in step
     * with soundOn. A flag set during a key press therefore acts on the next update, not inside
     * handleKey.
     */
    public final void update() {   
		++frameCounter;
        switch (screenState) {
		case 0:
			// Flags.titleShown is set on every frame the title screen is up.
			Flags.titleShown = true;
			if (selectPressed) {
				screenState = 1;
				selectPressed = false;
			}
			break;
        case 1:
            // scrollOffset grows by scrollSpeed until it covers one row pitch, tileSize * 2 - 7,
            // and then the cursor moves one item. For example, with tileSize 16 and step 4 the
            // pitch is 25, so the move completes on the seventh frame, when the offset reaches 28.
            if (scrollSpeed != 0) {
                scrollOffset += scrollSpeed;
                if (Math.abs(scrollOffset) >= (tileSize * 2 - 7)) {
                    // A positive speed (up key) moves to the previous item; cursor 0 in a 7-item
                    // row becomes -1 and wraps to 6 just below.
                    cursorIndex += scrollSpeed > 0 ? -1 : 1;
                    if (cursorIndex < 0) {
                        cursorIndex = (byte)(menuItems[mode].length - 1);
                    }
                    if (cursorIndex >= menuItems[mode].length) {
                        cursorIndex = 0;
                    }
                    scrollSpeed = 0;
                    scrollOffset = 0;
                }
            }
            break;
        }
        if (optionChanged) {
            optionChanged = false;
        }
        if (listPending) {
            listPending = false;
            screenState = 5;
        }
        if (dismissPending) {
            dismissPending = false;
            NorlevanPets.stopSound();
            NorlevanPets.running = false;
        }
        // Resources are released before selectedFile changes and applyFile runs. Then the screen that
        // opened file choice is restored and the records are saved.
        if (confirmPending) {
			confirmPending = false;
			NorlevanPets.releaseResources();
			NorlevanPets.selectedFile = selectedIndex;
			NorlevanPets.instance.applyFile();
			screenState = savedState;
			savedState = -1;
			NorlevanPets.saveRecords();
		}
		if (actionPending) {
		    startNewGame();
		    actionPending = false;
		}
		// Resumes play, switches the screen manager to state 2 with stateTimer 3000, and marks the
		// menu closed.
		if (resumePending) {
            NorlevanPets.instance.resumeGame();
            NorlevanPets.instance.screenManager.setMode(2);
            NorlevanPets.stateTimer = 3000;
            NorlevanPets.subMenuShown = false;
            resumePending = false;
        }
        // Starts sound 0 once soundOn is on and returns, so the stop check below is skipped this
        // frame; soundStarted prevents a restart on every frame.
        if (NorlevanPets.soundOn && !soundStarted) {
            NorlevanPets.stopSound();
            NorlevanPets.playSound((byte) 0, true);
            soundStarted = true;
            return;
        }
        // When sound has been switched off, stops it and allows a later restart.
        if (!NorlevanPets.soundOn && soundStarted) {
            NorlevanPets.stopSound();
            soundStarted = false;
        }
    }

    /**
     * Handles one key code. Cheat-digit capture and name-letter entry run first on every key, on
     * any screen. Menu navigation is then skipped entirely while a scroll runs; otherwise the key
     * is dispatched on screenState. Digit keys arrive as their character codes '0' to '9'; the
     * other cases compare against '#' and the negative codes tested below.
     */
    public final void handleKey(int key) {
		// Cheat code entry: '3', '1' and two digits for the level, confirmed with '#'
		if (NorlevanPets.codeEntry && key != '#') {
		    // codeDigits fills left to right, with -1 marking an empty slot. A wrong first or
		    // second digit clears the sequence, and so does a fifth key after all four slots are
		    // filled.
		    if (NorlevanPets.codeDigits[0] == -1) {
		        if (key == '3') {
		            NorlevanPets.codeDigits[0] = 3;
		        } else {
		            NorlevanPets.resetCode();
		        }
		    } else if (NorlevanPets.codeDigits[1] == -1) {
		        if (key == '1') {
		            NorlevanPets.codeDigits[1] = 1;
		        } else {
		            NorlevanPets.resetCode();
		        }
		    } else if (NorlevanPets.codeDigits[2] == -1) {
		        // key - 48 turns '0' to '9' into 0 to 9.
		        NorlevanPets.codeDigits[2] = key - 48;
		    } else {
		        if (NorlevanPets.codeDigits[3] != -1) {
		            NorlevanPets.resetCode();
		        } else {
		            NorlevanPets.codeDigits[3] = key - 48;
		        }
		    }
		}

		// Multi-tap entry while nameSlot is 0 to 2. Example: pressing '2' stores 65; pressing it
		// again gives 66, then 67, and one more press passes 65 + 2 and wraps back to 65. Pressing
		// a different digit first moves to the next slot, capped at 2, and starts that slot.
		if (NorlevanPets.nameEntry && nameSlot <= 2) {
		    switch (key) {
		    case '0':
		    case '2':
		    case '3':
		    case '4':
		    case '5':
		    case '6':
		    case '7':
		    case '8':
		    case '9':
		        if (key == lastKey) {
		            ++nameChars[nameSlot];
		            if (nameChars[nameSlot] > (charRanges[0][key - 48] + charRanges[1][key - 48])) {
		                nameChars[nameSlot] = (char) charRanges[0][key - 48];
		            }
		            NorlevanPets.keyTimer = 0;
		            break;
		        }
		        // lastKey is -1 only before the first letter and after advanceNameSlot, so in
		        // those cases the press fills the current slot instead of moving on.
		        if (lastKey > -1) {
		            nameSlot = Math.min(nameSlot + 1, 2);
		        }
		        NorlevanPets.keyTimer = 0;
		        nameChars[nameSlot] = (char) charRanges[0][key - 48];
		        lastKey = key;
		        break;
		    }

		    // Keeps the slot to a space or 'A' to 'Z': a value below 65 that is not a space
		    // becomes 'Z', and one above 'Z' becomes 'A'.
		    if (nameChars[nameSlot] < 65 && nameChars[nameSlot] != ' ') {
		        nameChars[nameSlot] = 'Z';
		    }
		    if (nameChars[nameSlot] > 'Z') {
		        nameChars[nameSlot] = 'A';
		    }
		}

		// A key pressed while the menu is still scrolling is dropped, so each scroll moves
		// cursorIndex by exactly one.
		if (scrollSpeed != 0) {
		    return;
		}
		// A digit that the level-select code took is no menu key, so 3 1 0 5 does not also select.
		if (screenState == 1 && NorlevanPets.codeDigits[0] != -1 && key >= '0' && key <= '9') {
		    return;
		}

		switch (screenState) {
		case 0:
		    switch (key) {
		    case -5:
		    case -6:
		    case '5':
		    	selectPressed = true;
		        break;
		    }
		    return;
		case 1:
		    switch (key) {
		    // Only starts the scroll; the cursor itself changes in update when the animation
		    // finishes.
		    case -1:
		    case '2':
		        scrollSpeed = scrollStep;
		        return;
		    case -2:
		    case '8':
		        scrollSpeed = -scrollStep;
		        return;
		    case -5:
		    case -6:
		    case '5':
		        // The item under the cursor is its own action code; each case switches screen,
		        // raises a flag for update, or toggles sound.
		        switch (menuItems[mode][cursorIndex]) {
		        case 10:
		            screenState = 8;
		            listOffset = 0;
		            return;
		        case 11:
		            optionIndex = 0;
		            screenState = 2;
		            return;
		        // In row 1, a new game first asks for confirmation in state 10; in row 0 it starts
		        // at once.
		        case 12:
		            if (mode == 1) {
		                screenState = 10;
		                return;
		            }
		            actionPending = true;
		            return;
		        case 13:
		            screenState = 6;
		            return;
		        case 15:
		            screenState = 7;
		            listOffset = 0;
		            return;
		        case 14:
		            // Stores the current screen so file choice can return to it on cancel or
		            // confirm.
		            selectedIndex = NorlevanPets.selectedFile;
		            savedState = screenState;
		            screenState = 3;
		            return;
		        case 23:
		        case 24:
		            NorlevanPets.soundOn = !NorlevanPets.soundOn;
		            // Writes the new label into the current row so the centre row redraws with it.
		            menuItems[mode][cursorIndex] = NorlevanPets.soundOn ? (byte)23 : (byte)24;
		            optionChanged = true;
		            return;
		        case 31:
		            listPending = true;
		            listOffset = 0;
		            return;
		        case 25:
		            screenState = 9;
		            return;
		        case 27:
		            resumePending = true;
		            return;
		        }
		        return;
		    // A first '#' arms cheat capture and a second checks the digits. The sequence 3, 1, a,
		    // b gives level a * 10 + b - 1, so 3 1 0 5 starts level 4. A result outside 0 to 42,
		    // such as from 0 0, is rejected. The capture is reset in every case.
		    case '#':
		        if (!NorlevanPets.codeEntry) {
		            NorlevanPets.codeEntry = true;
		            return;
		        }
		        if (NorlevanPets.codeDigits[0] == 3 && NorlevanPets.codeDigits[1] == 1
		                && NorlevanPets.codeDigits[2] != -1
		                && NorlevanPets.codeDigits[3] != -1) {
		            NorlevanPets.chosenLevel = NorlevanPets.codeDigits[2] * 10 + NorlevanPets.codeDigits[3] - 1;
		            if (NorlevanPets.chosenLevel < 0 || NorlevanPets.chosenLevel >= 43) {
		                NorlevanPets.resetCode();
		                return;
		            }
		            // Switches the game mode, silences the menu and jumps straight to the chosen
		            // level.
		            NorlevanPets.changeState(2);
		            NorlevanPets.stopSound();
		            GameScreen.scrollTicks = -1;
		            NorlevanPets.instance.startLevel(NorlevanPets.chosenLevel);
		            NorlevanPets.instance.screenManager.setMode(2);
		            NorlevanPets.stateTimer = 3000;
		        }
		        NorlevanPets.resetCode();
		        return;
		    }
		    return;
		case 2:
		    switch (key) {
		    case -1:
		    case '2':
		        System.out.println("OPTION_MENU_SCREEN");
		        // With only two options, up and down both just flip between 0 and 1.
		        optionIndex = (byte)((optionIndex + 1) % 2);
		        return;
		    case -2:
		    case '8':
		        System.out.println("OPTION_MENU_SCREEN");
		        optionIndex = (byte)((optionIndex + 1) % 2);
		        return;
		    case -5:
		    case -6:
		    case '5':
		        switch (optionItems[optionIndex]) {
		        case 14:
		            selectedIndex = NorlevanPets.selectedFile;
		            savedState = screenState;
		            screenState = 3;
		            return;
		        case 23:
		        case 24:
		            NorlevanPets.soundOn = !NorlevanPets.soundOn;
		            optionItems[optionIndex] = NorlevanPets.soundOn ? (byte)23 : (byte)24;
		            optionChanged = true;
		            return;
		        }
		        return;
		    case -7:
		        screenState = 1;
		        return;
		    }
		    return;
		case 3:
		    switch (key) {
		    case -1:
		    case '2':
		        // Adding itemCount before subtracting keeps the dividend non-negative: with 3
		        // items, 0 steps back to (0 + 3 - 1) % 3 = 2. itemCount must be non-zero, or the
		        // modulo throws.
		        selectedIndex = (byte)(((selectedIndex + LoadScreen.itemCount) - 1) % LoadScreen.itemCount);
		        return;
		    case -2:
		    case '8':
		        selectedIndex = (byte)(((selectedIndex + LoadScreen.itemCount) + 1) % LoadScreen.itemCount);
		        return;
		    case -5:
		    case -6:
		    case '5':
		        // The switch itself is deferred to update.
		        confirmPending = true;
		        return;
		    case -7:
		        // Cancel returns to the stored screen; savedState keeps its value.
		        screenState = savedState;
		        return;
		    }
		    return;
		case 5:
		    switch (key) {
		    case -1:
		    case '2':
		        if (listOffset > 0) {
		            --listOffset;
		        }
		        return;
		    case -2:
		    case '8':
		        // The page limit (length - 1) / 4 matches drawList's down-arrow test, so 9 entries
		        // allow pages 0 to 2.
		        if ((LoadScreen.menuOptions.length - 1) / 4 > listOffset) {
		            ++listOffset;
		        }
		        return;
		    case -7:
		        screenState = 1;
		        return;
		    }
		    return;
		case 6:
		    switch (key) {
		    case -5:
		    case -6:
		    case '5':
		        // Saving is only accepted once all three slots are set (nameSlot 3). The letters
		        // are joined into the row given by NorlevanPets.nameRow, and the records are
		        // written.
		        if (NorlevanPets.nameEntry && nameSlot == 3) {
		            NorlevanPets.playerNames[NorlevanPets.nameRow] = new String(nameChars);
		            NorlevanPets.saveRecords();
		            NorlevanPets.nameEntry = false;
		        }
		        return;
		    case -7:
		        // Back during entry: from the first slot it gives up and stores "PET" for the row;
		        // from a later slot it steps back one slot and blanks it.
		        if (NorlevanPets.nameEntry) {
		            if (nameSlot == 0) {
		                NorlevanPets.playerNames[NorlevanPets.nameRow] = "PET";
		                NorlevanPets.saveRecords();
		                NorlevanPets.nameEntry = false;
		                return;
		            }
		            if (nameSlot <= 0) return;
		            --nameSlot;
		            nameChars[nameSlot] = ' ';
		            return;
		        } else {
		            screenState = 1;
		            return;
		        }
		    }
		    return;
		case 7:
		    switch (key) {
		    case -1:
		    case '2':
		        if (listOffset > 0) {
		            --listOffset;
		        }
		        return;
		    case -2:
		    case '8':
		        if ((LoadScreen.menuTitles.length - 1) / 4 > listOffset) {
		            ++listOffset;
		        }
		        return;
		    case -7:
		        screenState = 1;
		        return;
		    }
		    return;
		case 8:
		    switch (key) {
		    case -1:
		    case '2':
		        if (listOffset > 0) {
		            --listOffset;
		        }
		        return;
		    case -2:
		    case '8':
		        if ((LoadScreen.menuNotes.length - 1) / 4 > listOffset) {
		            ++listOffset;
		        }
		        return;
		    case -7:
		        screenState = 1;
		        return;
		    }
		    return;
		// Exit box: select raises dismissPending, back returns to the menu.
		case 9:
		    switch (key) {
		    case -5:
		    case -6:
		    case '5':
		        dismissPending = true;
		        return;
		    case -7:
		        screenState = 1;
		        return;
		    }
		    return;
		// New-game box: select raises actionPending, back returns to the menu.
		case 10:
		    switch (key) {
		    case -5:
		    case -6:
		    case '5':
		    	actionPending = true;
		        return;
		    case -7:
		        screenState = 1;
		        return;
		    }
		}
	}

    /**
     * Draws the current screenState. Row y values come from (row * 352 / Layout.rowDivisor) minus
     * 7 pixels per row. States 1 and 6 set rowDivisor to 23 and 24 while drawing and put it back
     * to 22 at the end.
     */
    public final void paint(Graphics graphics) {
        switch (screenState) {
        case 0:
        	graphics.drawImage(titleImage, NorlevanPets.offsetX, NorlevanPets.offsetY, 0);      	
        	// Blinking prompt, centred horizontally and two font heights above the bottom.
        	if (frameCounter % 10 < 5) {
        		SpriteLoader.drawText(graphics, false, LoadScreen.messages[17], 352 / 2, 352 - SpriteLoader.fontHeight * 2, true);
        	}
        	break;
        case 1:
        Layout.rowDivisor = 23;
            drawBackdrop(graphics);
            // Panel top is row 13 - 9 / 2 = 9; with rowDivisor 23 that is 9 * 352 / 23 = 137
            // pixels below offsetY.
            drawPanel(graphics, NorlevanPets.offsetX, (13 - menuRows / 2) * 352 / Layout.rowDivisor + NorlevanPets.offsetY, null, 14, menuRows, true);
            
            // Highlight bar behind the centre row, made of a left cap (tile 12), middle tiles (10)
            // and a right cap (11); it is hidden while scrolling.
            for (int i = 0; i < 14 && scrollSpeed == 0; ++i) {
                graphics.drawRegion(SpriteLoader.frameTiles, (i == 0 ? 12 : (i < 13 ? 10 : 11)) * tileSize, 0, tileSize, tileSize, 0, NorlevanPets.offsetX + i * tileSize, 13 * 352 / Layout.rowDivisor + NorlevanPets.offsetY + 5, 0);
            }
            // Clips to the band of visible rows, so the extra rows drawn above and below only show
            // as they slide in.
            graphics.setClip(NorlevanPets.offsetX, (13 + -visibleRows / 2 * 2) * 352 / Layout.rowDivisor + NorlevanPets.offsetY + (visibleRows / 2) * 7, 250, 352 * (visibleRows * 2) / Layout.rowDivisor - 7 * visibleRows);

            // For visibleRows 3, i runs from -2 to 2, one more row than visible on each side. The
            // item index wraps with + length, so at cursor 0 of 7 items, i = -2 shows item 5. Rows
            // sit at (13 + 2i) * 352 / 23 - 7i + scrollOffset: 198 for i = 0, and 229 - 7 = 222
            // for i = 1.
            for (int i = -(visibleRows + 2) / 2; i <= (visibleRows + 2) / 2; ++i) {
                // The centre row is drawn highlighted and 6 pixels lower, but only while nothing
                // is scrolling.
                if (i == 0 && scrollSpeed == 0) {
                    SpriteLoader.drawText(graphics, true, LoadScreen.messages[menuItems[mode][(cursorIndex + i + menuItems[mode].length) % menuItems[mode].length]], 14 * SpriteLoader.frameTiles.getHeight() / 2, (13 + i * 2) * 352 / Layout.rowDivisor + -i * 7 + scrollOffset + 6, true);
                } else {
                    SpriteLoader.drawText(graphics, false, LoadScreen.messages[menuItems[mode][(cursorIndex + i + menuItems[mode].length) % menuItems[mode].length]], 14 * SpriteLoader.frameTiles.getHeight() / 2 + 2, (13 + i * 2) * 352 / Layout.rowDivisor + -i * 7 + scrollOffset, true);
                }
            }
            graphics.setClip(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);
            drawBars(LoadScreen.messages[26], null, graphics);
            
            Layout.rowDivisor = 22;
            break;
        case 2:
            drawBackdrop(graphics);
            // The option rows are fixed: with rowDivisor 22, 4224 / 22 = 192 for the file entry
            // and 4928 / 22 = 224 for the sound entry; the bar is drawn under the selected one.
            drawPanel(graphics, NorlevanPets.offsetX, 5 + (13 - menuRows / 2) * 352 / Layout.rowDivisor + NorlevanPets.offsetY, null, 14, menuRows, false);
            
            for (int i = 0; i < 14 && scrollSpeed == 0; ++i) {
                if (optionIndex == 0) {
                    graphics.drawRegion(SpriteLoader.frameTiles, (i == 0 ? 12 : (i < 13 ? 10 : 11)) * tileSize, 0, tileSize, tileSize, 0, NorlevanPets.offsetX + i * tileSize, 4224/ Layout.rowDivisor + NorlevanPets.offsetY  + 5, 0);
                }
                else {
                    graphics.drawRegion(SpriteLoader.frameTiles, (i == 0 ? 12 : (i < 13 ? 10 : 11)) * tileSize, 0, tileSize, tileSize, 0, NorlevanPets.offsetX + i * tileSize, 4928/ Layout.rowDivisor + NorlevanPets.offsetY  + 5 + 3, 0); 
                }
            }
            if (optionIndex == 0) {
            	SpriteLoader.drawText(graphics, true, LoadScreen.messages[14], 14 * SpriteLoader.frameTiles.getHeight() / 2, 5 + 4224/ Layout.rowDivisor, true);
            }
            else {
                SpriteLoader.drawText(graphics, false, LoadScreen.messages[14], 14 * SpriteLoader.frameTiles.getHeight() / 2, 5 + 4224/ Layout.rowDivisor - 3, true);
            }
             if (optionIndex == 1) {
                SpriteLoader.drawText(graphics, true, LoadScreen.messages[optionItems[1]], 14 * SpriteLoader.frameTiles.getHeight() / 2, 5 + 4928/ Layout.rowDivisor + 3, true);
            }
            else {
                SpriteLoader.drawText(graphics, false, LoadScreen.messages[optionItems[1]], 14 * SpriteLoader.frameTiles.getHeight() / 2, 5 + 4928/ Layout.rowDivisor, true);
            }

            drawBars(LoadScreen.messages[26], LoadScreen.messages[22], graphics);
            break;
        case 3:
            drawBackdrop(graphics);
            // The panel grows with LoadScreen.itemCount, two rows per file plus two. The bar uses
            // the same row formula as the titles, so it follows selectedIndex.
            drawPanel(graphics, NorlevanPets.offsetX, (13 - (LoadScreen.itemCount * 2) / 2) * 352 / Layout.rowDivisor + NorlevanPets.offsetY + 3, null, 14, LoadScreen.itemCount * 2 + 2, false);

            for (int i = 0; i < 14 && scrollSpeed == 0; ++i) {
                graphics.drawRegion(SpriteLoader.frameTiles, (i == 0 ? 12 : (i < 13 ? 10 : 11)) * tileSize, 0, tileSize, tileSize, 0, NorlevanPets.offsetX + i * tileSize, (13 - (LoadScreen.itemCount * 2) / 2 + (selectedIndex + 1) * 2) * 352 / Layout.rowDivisor + -selectedIndex * 7  + NorlevanPets.offsetY, 0);
            }
            
            // Reads fileTitles[0] to fileTitles[itemCount], so that array needs itemCount + 1
            // entries.
            for (int i = 0; i <= LoadScreen.itemCount; ++i) {
             	if (i == selectedIndex) {
            		SpriteLoader.drawText(graphics, true, LoadScreen.fileTitles[i], 14 * SpriteLoader.frameTiles.getHeight() / 2, (13 - (LoadScreen.itemCount * 2) / 2 + (i + 1) * 2) * 352 / Layout.rowDivisor + -i * 7, true);
            	}
            	else {
            		SpriteLoader.drawText(graphics, false, LoadScreen.fileTitles[i], 14 * SpriteLoader.frameTiles.getHeight() / 2, (13 - (LoadScreen.itemCount * 2) / 2 + (i + 1) * 2) * 352 / Layout.rowDivisor + -i * 7 - 4, true);
            	}
            }
            drawBars(LoadScreen.messages[21], LoadScreen.messages[22], graphics);
            break;
        case 4:
			break;

        case 5:
            drawBackdrop(graphics);
            // With rowDivisor 22 the panel top is 3168 / 22 = 144; the list starts at 11 * 352 /
            // 22 = 176 and is centred at listWidth * tileSize / 2.
            drawPanel(graphics, NorlevanPets.offsetX, 3168 / Layout.rowDivisor + NorlevanPets.offsetY, null, listWidth, 9, false);
            drawList(LoadScreen.menuOptions, listOffset, listWidth * tileSize / 2, 11 * 352 / Layout.rowDivisor, true, graphics);
            drawBars(null, LoadScreen.messages[22], graphics);
            break;
        case 6:
        Layout.rowDivisor = 24;
	        drawBackdrop(graphics);
	        drawPanel(graphics, NorlevanPets.offsetX, (14 - boxHeight / 2) * 352 / Layout.rowDivisor + NorlevanPets.offsetY, LoadScreen.messages[6], boxWidth, boxHeight, false);
	
	        // Blinking cursor box, 14 pixels wide over the current letter and moving 14 pixels per
	        // slot; once nameSlot reaches 3 it is 42 wide and covers all three letters.
	        if (NorlevanPets.nameEntry && nameSlot < 3 && frameCounter % 10 < 5) {
	            graphics.setColor(16762880);
	            graphics.fillRect(tileSize * 3 - 21 + NorlevanPets.offsetX + 14 * nameSlot, (14 - boxHeight / 2 + 2 + NorlevanPets.nameRow * 2) * 352 / Layout.rowDivisor - NorlevanPets.nameRow * 7 + NorlevanPets.offsetY + 4, 14, 20);
	        } else if (NorlevanPets.nameEntry && nameSlot == 3 && frameCounter % 10 < 5) {
	            graphics.setColor(16762880);
	            graphics.fillRect(tileSize * 3 - 21 + NorlevanPets.offsetX, (14 - boxHeight / 2 + 2 + NorlevanPets.nameRow * 2) * 352 / Layout.rowDivisor - NorlevanPets.nameRow * 7 + NorlevanPets.offsetY + 4, 42, 20);
	        }
	
	        // Scores are right-aligned to x = tileSize * 13 by subtracting their text width.
	        for (int i = 0; i < rowCount; ++i) {
	            SpriteLoader.drawText(graphics, false, NorlevanPets.playerNames[i], tileSize * 3, (14 - boxHeight / 2 + 2 + i * 2) * 352 / Layout.rowDivisor - i * 7, true);
	            SpriteLoader.drawText(graphics, false, NorlevanPets.playerScores[i], tileSize * 13 - SpriteLoader.textWidth(NorlevanPets.playerScores[i]), (14 - boxHeight / 2 + 2 + i * 2) * 352 / Layout.rowDivisor - i * 7, false);	            
	        }
	
	        if (NorlevanPets.nameEntry) {
	            enteredName = new String(nameChars);
	            SpriteLoader.drawText(graphics, true, enteredName, tileSize * 3, (14 - boxHeight / 2 + 2 + NorlevanPets.nameRow * 2) * 352 / Layout.rowDivisor - NorlevanPets.nameRow * 7 + 4, true);
	        }
	        // Soft keys follow the entry step: one right label at slot 0, another after that, and
	        // the left confirm label only once all three letters are set.
	        if (NorlevanPets.nameEntry) {
	            if (nameSlot == 0) {
	                drawBars(null, LoadScreen.messages[29], graphics);
	            }
	            else {
	                drawBars(null, LoadScreen.messages[20], graphics);
	            }
	            if (nameSlot == 3) {
	                drawBars(LoadScreen.messages[21], null, graphics);
	            }
	        } else {
	            drawBars(null, LoadScreen.messages[22], graphics);
	        }
	        Layout.rowDivisor = 22;
            break;
        case 7:
            drawBackdrop(graphics);
            drawPanel(graphics, NorlevanPets.offsetX, 3168 / Layout.rowDivisor + NorlevanPets.offsetY, null, listWidth, 9, false);
            drawList(LoadScreen.menuTitles, listOffset, listWidth * tileSize / 2, 11 * 352 / Layout.rowDivisor, true, graphics);
            drawBars(null, LoadScreen.messages[22], graphics);
            break;
        case 8:
            drawBackdrop(graphics);
            drawPanel(graphics, NorlevanPets.offsetX, 3168 / Layout.rowDivisor + NorlevanPets.offsetY, null, listWidth, 9, false);
            drawList(LoadScreen.menuNotes, listOffset, listWidth * tileSize / 2, 11 * 352 / Layout.rowDivisor, true, graphics);
            drawBars(null, LoadScreen.messages[22], graphics);
            break;
        case 9:
            drawBackdrop(graphics);
            // Centred panel: with rowDivisor 22, x = 176 - 15 * 352 / 22 / 2 = 56 and y = 176 - 16
            // * 5 / 2 = 136.
            drawPanel(graphics, NorlevanPets.offsetX + (176 - panelWidth * 352 / Layout.rowDivisor / 2), (176 - 352 / Layout.rowDivisor * 5 / 2) + NorlevanPets.offsetY, null, panelWidth, 5, false);
            SpriteLoader.drawText(graphics, false, LoadScreen.messages[28], 176, 167, true);
            drawBars(LoadScreen.messages[2], LoadScreen.messages[3], graphics);
            break;
            
        case 10:
        {
		    drawBackdrop(graphics);
		    // Same centring with 9 rows: y = 176 - 16 * 9 / 2 = 104.
		    drawPanel(graphics, NorlevanPets.offsetX + (176 - panelWidth * 352 / Layout.rowDivisor / 2), (176 - 352 / Layout.rowDivisor * 9 / 2)
		        + NorlevanPets.offsetY, null, panelWidth, 9, false);
		
		    System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		    SpriteLoader.drawText(graphics, false, LoadScreen.messages[32], 176, 126, true);
		    SpriteLoader.drawText(graphics, false, LoadScreen.messages[33], 176, 146, true);      
		    SpriteLoader.drawText(graphics, false, LoadScreen.messages[34], 176, 170, true);
		    SpriteLoader.drawText(graphics, false, LoadScreen.messages[35], 176, 182, true);
		    SpriteLoader.drawText(graphics, false, LoadScreen.messages[36], 176, 200, true);
		    drawBars(LoadScreen.messages[2], LoadScreen.messages[3], graphics);
		    break;
        }
        }
    }

    /**
     * Draws the background, then the header centred at the top (HCENTER | TOP),
     * then the corner and pet overlay.
     */
    private void drawBackdrop(Graphics graphics) {
        graphics.drawImage(backImage, NorlevanPets.offsetX , NorlevanPets.offsetY, 0);
        graphics.drawImage(SpriteLoader.headerImage, backImage.getWidth() / 2, 4 + NorlevanPets.offsetY, Graphics.HCENTER | Graphics.TOP);
        drawOverlay(graphics);
    }

    /**
     * paint draws these images directly, so this has to run first; the background also needs
     * SpriteLoader.backgroundTile to be loaded.
     */
    public final void loadImages() {
    	titleImage = SpriteLoader.loadImage(68);
        arrowImage = SpriteLoader.loadImage(69);
        backImage = createBackground(false);
    }

    /**
     * Returns a new 352x352 image with copies of SpriteLoader.backgroundTile laid side by side
     * across its top. One extra copy covers a partial tile at the right edge, so a 40-pixel tile
     * gives 352 / 40 + 1 = 9 copies. Even and odd copies use different transforms: TRANS_MIRROR
     * and TRANS_NONE, or TRANS_MIRROR_ROT180 and TRANS_ROT180 with useAltTiles. Any exception
     * stops the tiling, and the partly drawn image is still returned.
     */
    public static Image createBackground(boolean useAltTiles) {
        Image bg = Image.createImage(352, 352);
        int i = 0;

        try {
            int tiles = bg.getWidth() / SpriteLoader.backgroundTile.getWidth() + 1;
            for (i = 0; i < tiles; ++i) {
                if (i % 2 == 0) {
                    if (useAltTiles) {
                        bg.getGraphics().drawRegion(SpriteLoader.backgroundTile, 0, 0, SpriteLoader.backgroundTile.getWidth(), SpriteLoader.backgroundTile.getHeight(), Sprite.TRANS_MIRROR_ROT180, i * SpriteLoader.backgroundTile.getWidth(), 0, 0);
                    } else {
                        bg.getGraphics().drawRegion(SpriteLoader.backgroundTile, 0, 0, SpriteLoader.backgroundTile.getWidth(), SpriteLoader.backgroundTile.getHeight(), Sprite.TRANS_MIRROR, i * SpriteLoader.backgroundTile.getWidth(), 0, 0);
                    }
                } else if (useAltTiles) {
                    bg.getGraphics().drawRegion(SpriteLoader.backgroundTile, 0, 0, SpriteLoader.backgroundTile.getWidth(), SpriteLoader.backgroundTile.getHeight(), Sprite.TRANS_ROT180, i * SpriteLoader.backgroundTile.getWidth(), 0, 0);
                } else {
                    bg.getGraphics().drawRegion(SpriteLoader.backgroundTile, 0, 0, SpriteLoader.backgroundTile.getWidth(), SpriteLoader.backgroundTile.getHeight(), Sprite.TRANS_NONE, i * SpriteLoader.backgroundTile.getWidth(), 0, 0);
                }
            }
        } catch (Exception e) {
        }
        return bg;
    }
    
    /**
     * Draws a cols x rows tile frame at (x, y): a top edge, middle rows of side and fill tiles 4,
     * 5 and 6, and a bottom edge of tiles 7, 8 and 9. A title adds row -1 over the first 11
     * columns, makes row 0 join it to the body, and is centred over those columns. showArrows adds
     * blinking up and down arrows.
     */
    public static void drawPanel(Graphics graphics, int x, int y, String title, int cols, int rows, boolean showArrows) {
        for (int row = title != null ? -1 : 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                if (row == -1) {
                    if (col < 11) {
                        graphics.drawRegion(SpriteLoader.frameTiles, col == 0 ? 0 : (col != 10 ? tileSize : tileSize * 2), 0, tileSize, tileSize, 0, x + tileSize * col, y + tileSize * row, 0);
                    }
                } else if (row == 0) {
                    if (title != null) {
                        if (col == 0) {
                            graphics.drawRegion(SpriteLoader.frameTiles, tileSize * 4, 0, tileSize, tileSize, 0, x, y, 0);
                        } else if (col == 10) {
                            graphics.drawRegion(SpriteLoader.frameTiles, tileSize * 3, 0, tileSize, tileSize, 0, x + tileSize * col, y, 0);
                        } else if (col < 10) {
                            graphics.drawRegion(SpriteLoader.frameTiles, tileSize * 5, 0, tileSize, tileSize, 0, x + tileSize * col, y, 0);
                        } else if (col < cols - 1) {
                            graphics.drawRegion(SpriteLoader.frameTiles, tileSize, 0, tileSize, tileSize, 0, x + tileSize * col, y, 0);
                        } else {
                            graphics.drawRegion(SpriteLoader.frameTiles, tileSize * 2, 0, tileSize, tileSize, 0, x + tileSize * col, y, 0);
                        }
                    } else {
                        graphics.drawRegion(SpriteLoader.frameTiles, col == 0 ? 0 : (col != cols - 1 ? tileSize : tileSize * 2), 0, tileSize, tileSize, 0, x + tileSize * col, y, 0);
                    }
                } else if (row < rows - 1) {
                    graphics.drawRegion(SpriteLoader.frameTiles, tileSize * (col == 0 ? 4 : (col != cols - 1 ? 5 : 6)), 0, tileSize, tileSize, 0, x + tileSize * col, y + row * tileSize, 0);
                } else {
                    graphics.drawRegion(SpriteLoader.frameTiles, tileSize * (col == 0 ? 7 : (col != cols - 1 ? 8 : 9)), 0, tileSize, tileSize, 0, x + tileSize * col, y + row * tileSize, 0);
                }
            }
        }
        if (title != null) {
            SpriteLoader.drawText(graphics, true, title, x + (tileSize * 11) / 2, y - NorlevanPets.offsetY, true);
        }

        if (showArrows) {
            // Each arrow is an 18x12 clip, and the image shifts 18 pixels every five frames so
            // alternate slices show; the lower arrow uses the slices 36 and 54 pixels in. The clip
            // is reset to the full 352 square at the end.
            graphics.setClip(x - 9 + cols * tileSize / 2, y + tileSize - 3, 18, 12);
            if (frameCounter % 10 < 5) {
                graphics.drawImage(arrowImage, x - 9 + cols * tileSize / 2, y + tileSize - 3, 0);
            }
            else {
                graphics.drawImage(arrowImage, (x - 18 - 9) + cols * tileSize / 2, y + tileSize - 3, 0);
            }

            graphics.setClip(x - 9 + cols * tileSize / 2, y + rows * tileSize - 12 - tileSize + 3, 18, 12);
            if (frameCounter % 10 < 5) {
                graphics.drawImage(arrowImage, x - 9  - 36 + cols * tileSize / 2, y + rows * tileSize - 12 - tileSize + 3, 0);
            }
            else {
                graphics.drawImage(arrowImage, (x - 18 - 9 - 36) + cols * tileSize / 2, y + rows * tileSize - 12 - tileSize + 3, 0);
            }

            graphics.setClip(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);
        }
    }

    /**
     * Draws up to two soft-key bars of 8x2 tiles along the bottom, starting two tiles above it.
     * The left bar starts at x 0 with its cap in column 7; the right bar starts at 352 - 8 tiles
     * with its cap in column 0. A null label skips that bar and its text.
     */
    public static void drawBars(String leftLabel, String rightLabel, Graphics graphics) {
        int barY = 352 + NorlevanPets.offsetY - tileSize * 2;
		
        if (leftLabel != null) {
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 8; ++col) {
                    if (row == 0) {
                        if (col != 7) {
                            graphics.drawRegion(SpriteLoader.frameTiles, tileSize, 0, tileSize, tileSize, 0, tileSize * col, barY, 0);
                        } else {
                            graphics.drawRegion(SpriteLoader.frameTiles, tileSize * 2, 0, tileSize, tileSize, 0, tileSize * col, barY, 0);
                        }
                    } else if (col != 7) {
                        graphics.drawRegion(SpriteLoader.frameTiles, tileSize * 5, 0, tileSize, tileSize, 0, tileSize * col, barY + row * tileSize, 0);
                    } else {
                        graphics.drawRegion(SpriteLoader.frameTiles, tileSize * 6, 0, tileSize, tileSize, 0, tileSize * col, barY + row * tileSize, 0);
                    }
                }
            }
            SpriteLoader.drawSoftKey(graphics, false, leftLabel);
        }

        if (rightLabel != null) {
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 8; ++col) {
                    if (row == 0) {
                        if (col == 0) {
                            graphics.drawRegion(SpriteLoader.frameTiles, 0, 0, tileSize, tileSize, 0, 352 - tileSize * 8 + tileSize * col, barY, 0);
                        } else {
                            graphics.drawRegion(SpriteLoader.frameTiles, tileSize, 0, tileSize, tileSize, 0, 352 - tileSize * 8 + tileSize * col, barY, 0);
                        }
                    } else if (col == 0) {
                        graphics.drawRegion(SpriteLoader.frameTiles, tileSize * 4, 0, tileSize, tileSize, 0, 352 - tileSize * 8 + tileSize * col, barY + row * tileSize, 0);
                    } else {
                        graphics.drawRegion(SpriteLoader.frameTiles, tileSize * 5, 0, tileSize, tileSize, 0, 352 - tileSize * 8 + tileSize * col, barY + row * tileSize, 0);
                    }
                }
            }
            SpriteLoader.drawSoftKey(graphics, true, rightLabel);
        }
    }

    /**
     * Starts a fresh game at level 0, switches the screen manager to state 2 with stateTimer 3000,
     * closes the menu, and recomputes mode from savedLevel.
     */
    private static void startNewGame() {
        NorlevanPets.instance.startLevel(0);
        NorlevanPets.instance.screenManager.setMode(2);
        NorlevanPets.stateTimer = 3000;
        NorlevanPets.subMenuShown = false;
        updateMode();
    }

    private static void drawOverlay(Graphics graphics) {
		// BOTTOM | RIGHT pins the corner image to the bottom-right of the 352 square.
		graphics.drawImage(SpriteLoader.cornerImage, 352 + NorlevanPets.offsetX, 352 + NorlevanPets.offsetY, Graphics.BOTTOM | Graphics.RIGHT);
		// The pet image is placed at a fixed 254, 245 from the offsets.
		graphics.drawImage(SpriteLoader.petImage, 254 + NorlevanPets.offsetX, 245 + NorlevanPets.offsetY, 0);				
    }

    /**
     * Shows one page of items: four entries from items[page * 4], spaced tileSize * 2 - 7 apart.
     * The up arrow shows on any page after the first when there are more than four items. The down
     * arrow shows while (length - 1) / 4 > page; for 9 items on page 1, 8 / 4 = 2 > 1.
     */
    private static void drawList(String[] items, int page, int centerX, int startY, boolean showArrows, Graphics graphics) {
        for (int i = 0; (i < 4) && (i + page * 4 < items.length); ++i) {
            SpriteLoader.drawText(graphics, false, items[i + page * 4], centerX, startY + i * (tileSize * 2 - 7), showArrows);
        }
        if (page != 0 && items.length > 4) {
            graphics.setClip(NorlevanPets.offsetX + centerX - 9, NorlevanPets.offsetY + startY - 12 - 3, 18, 12);
            if (frameCounter % 10 < 5) {
                graphics.drawImage(arrowImage, NorlevanPets.offsetX + centerX - 9, NorlevanPets.offsetY + startY - 12 - 3, 0);
            } else {
                graphics.drawImage(arrowImage, (NorlevanPets.offsetX + centerX - 18 - 9), NorlevanPets.offsetY + startY - 12 - 3, 0);
            }
        }
        if ((items.length - 1) / 4 > page) {
            graphics.setClip(NorlevanPets.offsetX + centerX - 9, NorlevanPets.offsetY + startY + 5 * tileSize + 3, 18, 12);
            if (frameCounter % 10 < 5) {
                graphics.drawImage(arrowImage, NorlevanPets.offsetX + centerX - 9 - 36, NorlevanPets.offsetY + startY + 5 * tileSize + 3, 0);
            } else {
                graphics.drawImage(arrowImage, (NorlevanPets.offsetX + centerX - 18 - 9 - 36), NorlevanPets.offsetY + startY + 5 * tileSize + 3, 0);
            }
        }
        graphics.setClip(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);
    }

    /**
     * Commits the current letter and moves on; it does nothing before the first key or once
     * nameSlot is 3. Reaching slot 3 enables confirmation. Resetting lastKey lets the next press
     * fill the new slot without skipping another.
     */
    public static void advanceNameSlot() {
        NorlevanPets.keyTimer = 0;
        if (nameSlot < 3 && lastKey > 0) {
            ++nameSlot;
            lastKey = -1;
        }
    }

    /**
     * Puts the sub menu back on its scrolling list with the first item centred.
     */
    public static void resetCursor() {
        subState = 0;
        subCursorIndex = 0;
    }

	/**
	 * Frame step for the sub menu: the same scroll animation as update but over subItems, then
	 * the pending flags. A file switch here reloads resources 3 and 0 instead of calling
	 * applyFile, and returns to savedSubState.
	 */
	public static void updateSub() {
        ++frameCounter;
        switch (subState) {
        case 0:
            if (scrollSpeed != 0) {
                scrollOffset += scrollSpeed;
                if (Math.abs(scrollOffset) >= tileSize * 2 - 7) {
                    subCursorIndex += scrollSpeed > 0 ? -1 : 1;
                    if (subCursorIndex < 0) {
                        subCursorIndex = (byte) (subItems.length - 1);
                    }
                    if (subCursorIndex >= subItems.length) {
                        subCursorIndex = 0;
                    }
                    scrollSpeed = 0;
                    scrollOffset = 0;
                }
            }
            break;
        case 2:
            System.out.println("gggggggggggggggggGGGGGGGGGGGGGGGg");
            break;
        }
        
        if (confirmPending) {
            confirmPending = false;
            NorlevanPets.releaseResources();
            NorlevanPets.selectedFile = selectedIndex;
            NorlevanPets.instance.loadResources(3);
            NorlevanPets.instance.loadResources(0);
            subState = savedSubState;
            savedState = -1;
            NorlevanPets.saveRecords();
        }
        if (dismissPending) {
            dismissPending = false;
            NorlevanPets.stopSound();
            NorlevanPets.running = false;
        }
        
        // Leaves for the main menu. It drops the game background, sets the screen manager and
        // screenState to 1, and reloads the header, pet and corner images; a load that throws
        // keeps the previous image. It then clears selectedLevel and the game's scrolling and
        // toggles subMenuShown.
        if (reloadPending) {
            NorlevanPets.instance.background = null;
            
            NorlevanPets.instance.screenManager.setMode(1);
            screenState = 1;
            try {
            	SpriteLoader.headerImage = SpriteLoader.loadImage(56);
            	SpriteLoader.petImage = SpriteLoader.loadImage(39);
            	SpriteLoader.cornerImage = SpriteLoader.loadImage(37);
            } catch (Exception e) {
            }
            
            NorlevanPets.selectedLevel = -1;
            
            NorlevanPets.instance.scrollX=0;
            NorlevanPets.instance.scrollY=0;
            NorlevanPets.instance.scrollVelocity=0;
            NorlevanPets.subMenuShown = !NorlevanPets.subMenuShown;
			
			reloadPending=false;
        }
        
	}

	/**
	 * Key handling for the sub menu; like handleKey, it ignores keys during a scroll. Any
	 * exception is swallowed, so the state stays as it was at the point of failure.
	 */
	public static void handleSubKey(int key) {
        try {
            if (scrollSpeed != 0) {
                return;
            }
            switch (subState) {
            case 0:
	            switch (key) {
	            case -1:
	            case '2':
	                scrollSpeed = scrollStep;
	                return;
	            case -2:
	            case '8':
	                scrollSpeed = -scrollStep;
	                return;
	            case -5:
	            case -6:
	            case '5':
	                // subItems entries are action codes too: 11 opens options, 15 the paged
	                // list, 37 and 25 the confirmation boxes, 23 and 24 (a single text file) toggle
	                // the sound, and 27 resumes, toggles subMenuShown and saves.
	                switch (subItems[subCursorIndex]) {
	                case 11:
	                    optionIndex = 0;
	                    subState = 2;
	                    return;
	                case 15:
	                    subState = 1;
	                    return;
	                case 37:
	                    subState = 3;
	                    break;
	                case 27:
	                    NorlevanPets.resumeRequested = true;
	                    NorlevanPets.subMenuShown = !NorlevanPets.subMenuShown;
	                    NorlevanPets.saveRecords();
	                    return;
	                case 25:
	                    subState = 4;
	                    break;
	                case 23:
	                case 24:
	                    NorlevanPets.soundOn = !NorlevanPets.soundOn;
	                    subItems[subCursorIndex] = NorlevanPets.soundOn ? (byte)23 : (byte)24;
	                    optionChanged = true;
	                    return;
	                }
	            }
	            return;
            case 1:
                switch (key) {
                case -1:
                case '2':
                    if (listOffset > 0) {
                        --listOffset;
                    }
                    return;
                case -2:
                case '8':
                    if ((LoadScreen.menuTitles.length - 1) / 4 > listOffset) {
                        ++listOffset;
                    }
                    return;
                case -7:
                    subState = 0;
                    return;
                }
                return;
            case 2:
            	System.out.println(new StringBuffer().append("iOptionMenuIndex").append(optionIndex).toString());
                switch (key) {
                case -1:
                case '2':
                	
                	try {
                        optionIndex = (byte)((optionIndex + 1) % 2);
					} catch (Exception e) {
					}
                    return;
                case -2:
                case '8':
                	try {
                        optionIndex = (byte)((optionIndex + 1) % 2);
					} catch (Exception e) {
					}
                    return;
                case -5:
                case -6:
                case '5':
                    switch (optionItems[optionIndex]) {
                    case 14:
                        selectedIndex = NorlevanPets.selectedFile;
                        // Stores sub state 2 so confirming a file returns to the options.
                        savedSubState = subState;
                        subState = 5;
                        return;
                    case 23:
                    case 24:
                        NorlevanPets.soundOn = !NorlevanPets.soundOn;
                        optionItems[optionIndex] = NorlevanPets.soundOn ? (byte)23 : (byte)24;
                        optionChanged = true;
                        return;
                    }
                    break;
                case -7:
                    subState = 0;
                    return;
                }
                return;
            case 3:
                switch (key) {
                case -5:
                case -6:
                case '5':
                	// Confirming here raises reloadPending for updateSub.
                	reloadPending = true;
                    return;
                case -7:
                    subState = 0;
                    return;
                }
                return;
            case 4:
                switch (key) {
                case -5:
                case -6:
                case '5':
                    dismissPending = true;
                    return;
                case -7:
                    subState = 0;
                    return;
                }
                return;
            case 5:
                switch (key) {
                case -1:
                case '2':
                    selectedIndex = (byte)(((selectedIndex + LoadScreen.itemCount) - 1) % LoadScreen.itemCount);
                    return;
                case -2:
                case '8':
                    selectedIndex = (byte)(((selectedIndex + LoadScreen.itemCount) + 1) % LoadScreen.itemCount);
                    return;
                case -5:
                case -6:
                case '5':
                    confirmPending = true;
                    return;
                case -7:
                    subState = 2;
                    return;
                }
                return;
            }
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the sub menu centred horizontally: (352 - 15 * tileSize) / 2 places a 15-column panel,
	 * and labels are centred at x 176. Rows use the same formula as paint but around row 11.
	 * Exceptions are swallowed, which can leave the frame partly drawn.
	 */
	public static void paintSub(Graphics graphics) {
		try {
		switch (subState) {
		case 0:
		    // visibleRows is set to 3 both before and after drawing, so the clip band and row
		    // range always use 3 here.
		    visibleRows = 3;
		    // With rowDivisor 22, the panel top is 2464 / 22 = 112 and the bar sits at 3872 / 22 =
		    // 176, matching row 11.
		    drawPanel(graphics, (352 - 15 * tileSize) / 2 + NorlevanPets.offsetX, 2464 / Layout.rowDivisor + NorlevanPets.offsetY, null, 15, 9, true);
		
		    for (int i = 0; i < 15 && scrollSpeed == 0; ++i) {
		        graphics.drawRegion(SpriteLoader.frameTiles, (i == 0 ? 12 : (i < 14 ? 10 : 11)) * tileSize, 0, tileSize, tileSize, 0,
		            (352 - 15 * tileSize) / 2 + NorlevanPets.offsetX + i * tileSize, 3872 / Layout.rowDivisor + NorlevanPets.offsetY + 3, 0);
		    }
		
		    graphics.setClip(NorlevanPets.offsetX, (11 + -visibleRows / 2 * 2) * 352 / Layout.rowDivisor + NorlevanPets.offsetY + (visibleRows / 2) * 7,
		        352, 352 * (visibleRows * 2) / Layout.rowDivisor - 7 * visibleRows);
		
		    for (int i = -(visibleRows + 2) / 2; i <= (visibleRows + 2) / 2; ++i) {
		        if (i == 0 && scrollSpeed == 0) {
		            SpriteLoader.drawText(graphics, true, LoadScreen.messages[subItems[(subCursorIndex + i + subItems.length) % subItems.length]],
		                176, (11 + i * 2) * 352 / Layout.rowDivisor + -i * 7 + scrollOffset + 4, true);
		        } else {
		            SpriteLoader.drawText(graphics, false, LoadScreen.messages[subItems[(subCursorIndex + i + subItems.length) % subItems.length]],
		                176, (11 + i * 2) * 352 / Layout.rowDivisor + -i * 7 + scrollOffset, true);
		        }
		    }
		
		    graphics.setClip(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);
		    drawBars(LoadScreen.messages[26], null, graphics);
		
		    visibleRows = 3;
		    break;
		
		case 1:
		    drawPanel(graphics, (352 - 15 * tileSize) / 2 + NorlevanPets.offsetX, 2464 / Layout.rowDivisor + NorlevanPets.offsetY, null, listWidth, 9, false);
		    drawList(LoadScreen.menuTitles, listOffset, 176, 3168 / Layout.rowDivisor, true, graphics);
		    drawBars(null, LoadScreen.messages[22], graphics);
		    break;
		
		case 2:
		try {
			
		    drawPanel(graphics, (352 - 15 * tileSize) / 2 + NorlevanPets.offsetX, 2464 / Layout.rowDivisor + NorlevanPets.offsetY, null, 15, 9, false);

		    for (int i = 0; i < 15 && scrollSpeed == 0; ++i) {
		        graphics.drawRegion(SpriteLoader.frameTiles, (i == 0 ? 12 : (i < 14 ? 10 : 11)) * tileSize, 0, tileSize, tileSize, 0,
		            (352 - 15 * tileSize) / 2 + NorlevanPets.offsetX + i * tileSize,
		            (11 + (optionIndex == 0 ? -1 : 1)) * 352 / Layout.rowDivisor + NorlevanPets.offsetY, 0);
		    }
		
		    // Each label's highlight flag is optionIndex == n, so only one is bright; the labels
		    // sit at 3520 / 22 = 160 and 4224 / 22 = 192.
		    SpriteLoader.drawText(graphics, optionIndex == 0, LoadScreen.messages[14], 176, 3520 / Layout.rowDivisor, true);
		    SpriteLoader.drawText(graphics, optionIndex == 1, LoadScreen.messages[optionItems[1]], 176, 4224 / Layout.rowDivisor, true);
		
		    drawBars(LoadScreen.messages[26], LoadScreen.messages[22], graphics);
		} catch (Exception e) {
		}
	    break;

		case 3:
		    // Boxes 3 and 4 draw the same panel and text; only handleSubKey tells them apart, with
		    // reload for 3 and exit for 4.
		    drawPanel(graphics, NorlevanPets.offsetX + (176 - panelWidth * (352 / Layout.rowDivisor) / 2), (176 - 352 / Layout.rowDivisor * 5 / 2) + NorlevanPets.offsetY, null, panelWidth, 5, false);
		    SpriteLoader.drawText(graphics, false, LoadScreen.messages[28], 176, 167, true);
		    drawBars(LoadScreen.messages[2], LoadScreen.messages[3], graphics);
		    break;
		case 4:
		    drawPanel(graphics, NorlevanPets.offsetX + (176 - panelWidth * 352 / Layout.rowDivisor / 2), (176 - 352 / Layout.rowDivisor * 5 / 2) + NorlevanPets.offsetY, null, panelWidth, 5, false);
		    SpriteLoader.drawText(graphics, false, LoadScreen.messages[28], 176, 167, true);
		    drawBars(LoadScreen.messages[2], LoadScreen.messages[3], graphics);
		    break;
		case 5:
		    // Same as main state 3, but centred on the screen and around row 11.
		    drawPanel(graphics, (352 - tileSize * 14) / 2 + NorlevanPets.offsetX, (11 - (LoadScreen.itemCount * 2) / 2) * 352 / Layout.rowDivisor + NorlevanPets.offsetY, null, 14, LoadScreen.itemCount * 2 + 2, false);
		
		    for (int i = 0; i < 14 && scrollSpeed == 0; ++i) {
		        graphics.drawRegion(SpriteLoader.frameTiles, (i == 0 ? 12 : (i < 13 ? 10 : 11)) * tileSize, 0, tileSize, tileSize, 0,
		            (352 - tileSize * 14) / 2 + NorlevanPets.offsetX + i * tileSize,
		            (11 - (LoadScreen.itemCount * 2) / 2 + (selectedIndex + 1) * 2) * 352 / Layout.rowDivisor + -selectedIndex * 7 + NorlevanPets.offsetY, 0);
		    }
		
		    for (int i = 0; i <= LoadScreen.itemCount; ++i) {
		        if (i == selectedIndex) {
		            SpriteLoader.drawText(graphics, true, LoadScreen.fileTitles[i],
		                (352 - tileSize * 14) / 2 + 14 * SpriteLoader.frameTiles.getHeight() / 2,
		                (11 - (LoadScreen.itemCount * 2) / 2 + (i + 1) * 2) * 352 / Layout.rowDivisor + -i * 7, true);
		        } else {
		            SpriteLoader.drawText(graphics, false, LoadScreen.fileTitles[i],
		                (352 - tileSize * 14) / 2 + 14 * SpriteLoader.frameTiles.getHeight() / 2,
		                (11 - (LoadScreen.itemCount * 2) / 2 + (i + 1) * 2) * 352 / Layout.rowDivisor + -i * 7 - 4, true);
		        }
		    }
		    drawBars(LoadScreen.messages[21], LoadScreen.messages[22], graphics);
		    break;
			}
		} catch (Exception e) {
		}
	}

}
