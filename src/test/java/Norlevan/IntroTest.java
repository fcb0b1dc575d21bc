/*
 * From a fresh start, the loading screen (screen 0) must show a partial percentage, then reach 100
 * when the list of two files (screen 2) opens.
 */
package Norlevan;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IntroTest {

    @Test
    public void logoUnmasksAsLoadingRunsThenTheFileListOpens() {
        Play.start();
        assertEquals(0, LoadScreen.screen);
        assertEquals("Chargement", LoadScreen.messages[0]);
        Play.until(() -> LoadScreen.loadPercent > 0 && LoadScreen.loadPercent < 100);
        Play.until(() -> LoadScreen.screen == 2);
        assertEquals(100, LoadScreen.loadPercent);
        assertEquals(2, LoadScreen.itemCount);
    }
}
