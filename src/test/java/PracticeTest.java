/*
 * Checks practice mode: a fight that never ends on knockout, health that refills, and the dummy
 * menu opened by the left soft key. The menu's first row sets what the dummy does and its second
 * row sets the power mode. Each behaviour is tried on its own fresh canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 练习模式：没有击倒，体力回满，左软键打开陪练菜单
 */
public class PracticeTest {

    @Test
    public void noKnockOutAndHealthRefills() throws Exception {
        Phone phone = new Phone();
        GameCanvas c = phone.canvas;
        phone.fight(2, 0);
        assertEquals(3, c.gameMode);
        phone.knockOut(true);
        assertEquals(15, c.screenState);
        // Health may fall below zero while the fight screen stays up.
        assertTrue(c.hp[c.enemyObj] < 0);
        phone.ticks(100);
        assertEquals(15, c.screenState);
        assertEquals(75, c.hp[c.enemyObj]);
    }

    // 陪练菜单第一项从“站立”往右数 steps 次
    static void chooseBehaviour(Phone phone, int steps) {
        phone.tick(Phone.LEFT_SOFT);
        assertTrue(phone.canvas.paused);
        for (int i = 0; i < steps; i++) {
            phone.tick(GameCanvas.KEY_RIGHT);
        }
        phone.keys(GameCanvas.KEY_UP, GameCanvas.KEY_UP, Phone.FIRE);
        assertFalse(phone.canvas.paused);
    }

    @Test
    public void dummyMenuChangesWhatTheDummyDoes() throws Exception {
        Phone phone = null;
        GameCanvas c = null;
        // 站立之后依次是：跳跃、出拳、跳击、防御、电脑
        int[] expectedState = {5, 2, 9, 21, -1};
        for (int behaviour = 0; behaviour < 5; behaviour++) {
            phone = new Phone();
            c = phone.canvas;
            phone.fight(2, 0);
            int dummy = c.enemyObj;
            phone.ticks(5);
            assertEquals(0, c.state[dummy]);
            chooseBehaviour(phone, behaviour + 1);
            assertEquals((behaviour + 2) % 6, c.dummyBehaviour);
            phone.standApart(30);
            c.isAi[dummy] = 1;
            boolean seen = false;
            for (int i = 0; i < 30 && !seen; i++) {
                // For the blocking dummy, the player punches each tick so it has something to
                // block.
                phone.tick(behaviour == 3 ? GameCanvas.KEY_3 : 0);
                seen = expectedState[behaviour] < 0 ? c.state[dummy] != 0 : c.state[dummy] == expectedState[behaviour];
            }
            assertTrue("behaviour " + c.dummyBehaviour, seen);
        }
        phone.tick(Phone.LEFT_SOFT);
        phone.keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_RIGHT, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN);
        // powerMode 1 leaves the player's meter at 42 once the menu closes.
        assertEquals(1, c.powerMode);
        phone.keys(Phone.FIRE, 0);
        assertEquals(42, c.chargeMeter[c.playerObj]);
        assertEquals(6, c.screenState);
    }
}
