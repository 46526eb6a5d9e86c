/*
 * Walks the title menu with Phone and checks each screen it opens: wrap-around in the menu, the
 * settings toggles and their saved copy, the ranking screen drawn from a stored entry, the about
 * screen and the move help pages. Each test opens a fresh canvas and reads its fields after the
 * ticks it needs. The settings test puts the old values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * 标题菜单和它打开的各个画面
 */
public class MenuTest {

    @Test
    public void titleMenuWrapsAroundAndPlaysTitleMusic() throws Exception {
        Phone phone = new Phone();
        phone.title();
        assertEquals(6, phone.canvas.screenState);
        assertEquals(1, phone.canvas.currentTrack);
        // Up from item 0 wraps to the last item, 5, and down from 5 wraps back to 0.
        phone.tick(GameCanvas.KEY_UP);
        assertEquals(5, phone.canvas.menuIndex);
        phone.tick(GameCanvas.KEY_DOWN);
        assertEquals(0, phone.canvas.menuIndex);
        phone.keys(Phone.FIRE);
        assertEquals(7, phone.canvas.screenState);
        phone.keys(Phone.RIGHT_SOFT);
        assertEquals(6, phone.canvas.screenState);
    }

    @Test
    public void settingsToggleMusicAndDifficultyAndSaveThem() throws Exception {
        Phone phone = new Phone();
        int music = phone.canvas.savedData[10];
        int difficulty = phone.canvas.savedData[12];
        phone.title();
        phone.keys(GameCanvas.KEY_DOWN, Phone.FIRE);
        assertEquals(9, phone.canvas.screenState);
        // Each 1 flips music with XOR 1, so two presses restore it; with music on (0), the title
        // track stays at 1.
        phone.tick(GameCanvas.KEY_1);
        assertEquals(music ^ 1, phone.canvas.savedData[10]);
        phone.tick(GameCanvas.KEY_1);
        assertEquals(music, phone.canvas.savedData[10]);
        if (music == 0) {
            assertEquals(1, phone.canvas.currentTrack);
        }
        // Leaves both settings flipped from their starting values, which a fresh canvas must load
        // back.
        phone.keys(GameCanvas.KEY_1, GameCanvas.KEY_2);
        assertNull(phone.canvas.player);
        phone.tick(Phone.RIGHT_SOFT);
        assertEquals(6, phone.canvas.screenState);
        GameCanvas restarted = new Phone().canvas;
        assertEquals(music ^ 1, restarted.savedData[10]);
        assertEquals(difficulty ^ 1, restarted.savedData[12]);
        // Restores the original settings so later tests start from them.
        restarted.savedData[10] = music;
        restarted.savedData[12] = difficulty;
        restarted.saveProgress();
    }

    @Test
    public void rankingsShowFaceDifficultyAndRoundsFromTheStore() throws Exception {
        Phone phone = new Phone();
        // Packs fighter 2, hard and 12 rounds in the layout defaultRecord's comment gives, then
        // reloads it through a new canvas.
        phone.canvas.savedData[0] = 2 << 24 | 1 << 16 | 12;
        phone.canvas.saveProgress();
        phone = new Phone();
        phone.title();
        phone.keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, Phone.FIRE, 0);
        assertEquals(10, phone.canvas.screenState);
        assertEquals(0x30c040, phone.rgb(18 + 38, 40 + 20));
        phone.tick(Phone.RIGHT_SOFT);
        assertEquals(6, phone.canvas.screenState);
    }

    @Test
    public void aboutShowsItsLinesAndReturns() throws Exception {
        Phone phone = new Phone();
        phone.title();
        phone.keys(GameCanvas.KEY_UP, GameCanvas.KEY_UP, Phone.FIRE, 0);
        assertEquals(12, phone.canvas.screenState);
        phone.tick(Phone.FIRE);
        assertEquals(6, phone.canvas.screenState);
        assertEquals(4, phone.canvas.menuIndex);
    }

    @Test
    public void moveHelpHasThreePagesAMovableFighterAndSwitchesFighter() throws Exception {
        Phone phone = new Phone();
        GameCanvas c = phone.canvas;
        phone.title();
        // Two downs reach item 2, the move help. Two rights go to the third page, where the shown
        // fighter can be walked, and FIRE switches it to fighter 1.
        phone.keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, Phone.FIRE, 0, 0);
        assertEquals(8, c.screenState);
        phone.keys(GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT);
        assertEquals(2, c.rowIndex);
        assertEquals(0, c.columnIndex);
        int x = c.posX[c.playerObj];
        phone.hold(GameCanvas.KEY_5, 4);
        assertTrue(c.posX[c.playerObj] > x);
        phone.keys(Phone.FIRE, 0);
        assertEquals(8, c.screenState);
        assertEquals(1, c.heroType[c.playerObj]);
        phone.tick(Phone.RIGHT_SOFT);
        phone.ticks(1);
        assertEquals(6, c.screenState);
    }
}
