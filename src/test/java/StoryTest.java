/*
 * Plays story matches through Phone: three knockouts win a match, two won matches lead to the
 * ending, and one lost match leads to game over. The tests read screenState, roundsWon,
 * roundCount, columnIndex and opponentId between matches and follow storyOpponents for each
 * opponent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 故事模式：三局两胜改为先击倒三次，两关后结局
 */
public class StoryTest {

    /**
     * Each knockout moves to screen 17 and adds one to the winner's roundsWon. After the third,
     * the match leaves for 25; before it, play returns to 15.
     */
    static void winBouts(Phone phone, boolean playerWins) {
        for (int bout = 1; bout <= 3; bout++) {
            assertEquals(15, phone.canvas.screenState);
            phone.knockOut(playerWins);
            assertEquals(17, phone.canvas.screenState);
            assertEquals(bout, phone.canvas.roundsWon[playerWins ? 0 : 1]);
            assertTrue(phone.until(bout < 3 ? 15 : 25, 300));
        }
    }

    @Test
    public void twoWonMatchesEndTheStory() throws Exception {
        Phone phone = new Phone();
        GameCanvas c = phone.canvas;
        phone.title();
        // Left then two rights end on fighter 1 whether left wraps or stops at 0; fighter 1's
        // first opponent is storyOpponents[1][0], which is 2.
        phone.keys(Phone.FIRE, Phone.FIRE, GameCanvas.KEY_LEFT, GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT);
        assertEquals(19, c.screenState);
        phone.keys(Phone.FIRE, 0);
        assertEquals(27, c.screenState);
        assertEquals(fury.storyOpponents[1][0], c.opponentId);
        phone.tick(Phone.FIRE);
        phone.until(16, 5);
        boolean ready = false;
        while (c.screenState == 16) {
            // At some tick on screen 16, the ready image (6) must be loaded while menuIndex is
            // between 2 and 6.
            ready |= c.images[6] != null && c.menuIndex > 1 && c.menuIndex < 7;
            phone.tick(0);
        }
        assertTrue(ready);
        winBouts(phone, true);
        assertEquals(1, c.roundCount);
        assertEquals(1, c.columnIndex);
        phone.tick(Phone.FIRE);
        phone.ticks(2);
        assertEquals(27, c.screenState);
        assertEquals(fury.storyOpponents[1][1], c.opponentId);
        phone.keys(Phone.FIRE);
        phone.until(15, 40);
        winBouts(phone, true);
        assertEquals(2, c.roundCount);
        phone.tick(Phone.FIRE);
        assertEquals(28, c.screenState);
        phone.tick(Phone.FIRE);
        phone.ticks(1);
        assertEquals(6, c.screenState);
    }

    @Test
    public void lostMatchEndsInGameOver() throws Exception {
        Phone phone = new Phone();
        GameCanvas c = phone.canvas;
        phone.fight(0, 0);
        winBouts(phone, false);
        assertEquals(0, c.roundCount);
        assertEquals(c.opponentId, c.columnIndex);
        phone.tick(Phone.FIRE);
        assertEquals(28, c.screenState);
        phone.tick(Phone.FIRE);
        phone.ticks(1);
        assertEquals(6, c.screenState);
    }
}
