/*
 * Checks survival mode: a win carries health into the next round, progress is written to the
 * record at 14 to 16 (fighter, round, health), a loss is ranked, and a saved run can be continued
 * after a restart. The ranking test calls recordScore directly to check how the best five are
 * ordered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 生存模式：一次击倒一关，体力带到下一关，进度和排行榜存进记录
 */
public class SurvivalTest {

    @Test
    public void healthCarriesOverProgressIsSavedAndTheLossIsRanked() throws Exception {
        Phone phone = new Phone();
        GameCanvas c = phone.canvas;
        for (int i = 0; i < 10; i++) {
            // Clears ranks 0 to 9 so the loss below lands in slot 0.
            c.savedData[i] = 0;
        }
        c.saveProgress();
        phone.fight(1, 1);
        assertEquals(75, c.hp[c.playerObj]);
        c.hp[c.playerObj] = 30;
        phone.knockOut(true);
        assertTrue(phone.until(27, 100));
        assertEquals(1, c.roundCount);
        // Health after the win is partly refilled, to between 50 and 74, while the record keeps
        // 30.
        assertTrue(c.heroHealth[0] >= 50 && c.heroHealth[0] < 75);
        int[] saved = new Phone().canvas.savedData;
        assertEquals(1, saved[14]);
        assertEquals(1, saved[15]);
        assertEquals(30, saved[16]);
        phone.tick(Phone.FIRE);
        phone.until(15, 40);
        assertEquals(c.heroHealth[0], c.hp[c.playerObj]);
        phone.knockOut(false);
        assertTrue(phone.until(25, 100));
        phone.keys(Phone.FIRE, Phone.FIRE, 0);
        assertEquals(6, c.screenState);
        // Fighter 1 at easy with 1 round gives 1 << 24 | 1.
        assertEquals(1 << 24 | 1, new Phone().canvas.savedData[0]);
    }

    @Test
    public void continueResumesTheSavedRunAfterARestart() throws Exception {
        Phone phone = new Phone();
        phone.canvas.savedData[14] = 2;
        phone.canvas.savedData[15] = 4;
        phone.canvas.savedData[16] = 40;
        phone.canvas.saveProgress();
        phone = new Phone();
        GameCanvas c = phone.canvas;
        phone.title();
        // FIRE, down, FIRE picks survival; screen 29 offers new or continue because a run is
        // saved.
        phone.keys(Phone.FIRE, GameCanvas.KEY_DOWN, Phone.FIRE);
        assertEquals(29, c.screenState);
        phone.keys(GameCanvas.KEY_DOWN, Phone.FIRE, 0);
        assertEquals(30, c.screenState);
        assertEquals(0x30c040, phone.rgb(30, 60));
        assertEquals(0xffff00, phone.rgb(21 + 39, 82));
        phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(7, c.screenState);
        // Survival again, then continue, so fighter 2 resumes at round 4 with 40 health.
        phone.keys(GameCanvas.KEY_DOWN, Phone.FIRE, GameCanvas.KEY_DOWN, Phone.FIRE, Phone.FIRE, 0);
        assertEquals(27, c.screenState);
        assertEquals(2, c.heroId);
        assertEquals(4, c.roundCount);
        phone.tick(Phone.FIRE);
        phone.until(15, 40);
        assertEquals(40, c.hp[c.playerObj]);
    }

    @Test
    public void rankingKeepsTheFiveBestAndHardBreaksTies() throws Exception {
        Phone phone = new Phone();
        GameCanvas c = phone.canvas;
        int hard = 1 << 16;
        // Ranks are sorted best first; the second 5 is hard.
        int[] ranks = {9, 5 | hard, 5, 3, 1};
        c.gameMode = 1;
        c.heroId = 2;
        c.roundCount = 5;
        c.savedData[12] = 1;
        System.arraycopy(ranks, 0, c.savedData, 0, 5);
        c.recordScore(phone.screen.getGraphics());
        // The new hard 5 ties the hard 5 at row 1 and goes below it, to row 2, pushing the rest
        // down and dropping the 1.
        assertEquals(2, c.highlightRow);
        assertEquals(2 << 24 | hard | 5, c.savedData[2]);
        assertEquals(5, c.savedData[3]);
        assertEquals(3, c.savedData[4]);
        System.arraycopy(ranks, 0, c.savedData, 0, 5);
        c.savedData[12] = 0;
        c.recordScore(phone.screen.getGraphics());
        // At easy, the 5 lands below both existing 5s, at row 3.
        assertEquals(3, c.highlightRow);
        System.arraycopy(ranks, 0, c.savedData, 0, 5);
        c.roundCount = 1;
        c.recordScore(phone.screen.getGraphics());
        // One round doesn't beat the last 1, so nothing changes and the row is -1.
        assertEquals(-1, c.highlightRow);
        assertEquals(1, c.savedData[4]);
    }
}
