/*
 * Pauses a story fight with the left soft key and checks that the round clock stops while the move
 * list pages are browsed and that resuming restarts it. It also checks that hideNotify pauses and
 * that the quit item passes through screen 5 to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 故事或生存对战中暂停：招式表、继续、回标题
 */
public class PauseTest {

    @Test
    public void pauseMenuShowsMoveListResumesAndQuits() throws Exception {
        Phone phone = new Phone();
        GameCanvas c = phone.canvas;
        phone.fight(0, 1);
        phone.tick(Phone.LEFT_SOFT);
        assertTrue(c.paused);
        int ticks = c.roundTicks;
        // A second left soft key opens the move list, starting at columnIndex 1.
        phone.tick(Phone.LEFT_SOFT);
        assertEquals(1, c.columnIndex);
        phone.keys(GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT);
        assertEquals(2, c.rowIndex);
        phone.keys(GameCanvas.KEY_LEFT, Phone.RIGHT_SOFT);
        assertEquals(1, c.rowIndex);
        assertEquals(0, c.columnIndex);
        assertEquals(ticks, c.roundTicks);
        phone.keys(GameCanvas.KEY_DOWN, Phone.LEFT_SOFT);
        assertFalse(c.paused);
        phone.ticks(2);
        assertTrue(c.roundTicks > ticks);
        c.hideNotify();
        assertTrue(c.paused);
        phone.keys(GameCanvas.KEY_UP, Phone.LEFT_SOFT);
        assertFalse(c.paused);
        assertEquals(5, c.screenState);
        phone.tick(0);
        assertEquals(6, c.screenState);
    }
}
