/*
 * Drives single fights tick by tick through Phone and checks fighter movement, normal and special
 * moves, the super, blocking, projectiles and the combo count. Most tests start in practice mode
 * with the enemy placed a set distance to the player's right and its computer control turned off.
 * They then press keys and read the canvas arrays for the player and enemy objects. Tests that
 * need the enemy to act set isAi back to 1 or hold #, which lets key presses steer it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 对战中的动作，对手是站着不动的陪练
 */
public class FightTest {

    /**
     * Mode 2 is the third title choice, practice; standApart then places the enemy 60 pixels to
     * the right with its control off.
     */
    static Phone practice(int hero) throws Exception {
        Phone phone = new Phone();
        phone.fight(2, hero);
        phone.standApart(60);
        return phone;
    }

    /**
     * Presses key for one tick, then idles until the player's feet return to y 178, keeping the
     * smallest y seen, which is the highest point. Up to 30 idle ticks are allowed, and the
     * assertion fails if the player has not landed by then. A move that leaves y at 178 after the
     * first tick returns 178.
     */
    static int lowestY(Phone phone, int key) {
        GameCanvas c = phone.canvas;
        int top = 178;
        phone.tick(key);
        for (int i = 0; i < 30 && c.posY[c.playerObj] != 178; i++) {
            top = Math.min(top, c.posY[c.playerObj]);
            phone.tick(0);
        }
        assertEquals(178, c.posY[c.playerObj]);
        return top;
    }

    @Test
    public void walkStepJumpDashAndBackHopMoveTheFighter() throws Exception {
        Phone phone = practice(0);
        GameCanvas c = phone.canvas;
        int me = c.playerObj;
        int x = c.posX[me];
        phone.hold(GameCanvas.KEY_5, 5);
        assertTrue(c.posX[me] > x);
        x = c.posX[me];
        phone.hold(GameCanvas.KEY_4, 5);
        assertTrue(c.posX[me] < x);
        x = c.posX[me];
        phone.keys(GameCanvas.KEY_8, 0, 0, 0, 0);
        assertTrue(c.posX[me] > x);
        x = c.posX[me];
        phone.keys(GameCanvas.KEY_7, 0, 0, 0, 0);
        assertTrue(c.posX[me] < x);
        x = c.posX[me];
        assertTrue(lowestY(phone, GameCanvas.KEY_2) < 168);
        assertTrue(c.posX[me] > x);
        phone.ticks(3);
        x = c.posX[me];
        assertTrue(lowestY(phone, GameCanvas.KEY_1) < 168);
        assertTrue(c.posX[me] < x);
        phone.ticks(3);
        // Two 5 presses on consecutive ticks start the dash, state 7.
        phone.keys(GameCanvas.KEY_5, GameCanvas.KEY_5);
        assertEquals(7, c.state[me]);
        phone.ticks(3);
        // This 4 and the one lowestY presses next form the double tap for the back hop, which only
        // has to leave the ground.
        phone.keys(GameCanvas.KEY_4);
        x = c.posX[me];
        assertTrue(lowestY(phone, GameCanvas.KEY_4) < 178);
        assertTrue(c.posX[me] < x);
    }

    @Test
    public void punchKickAndThreeSpecialsPerFighter() throws Exception {
        // State per fighter for 9 3, 9 6 and 9 9; fighter 1's 9 6 and fighter 0's 9 3 share state
        // 30.
        int[][] specialStates = {{30, 31, 32}, {40, 30, 41}, {52, 53, 51}};
        int[] secondKeys = {GameCanvas.KEY_3, GameCanvas.KEY_6, GameCanvas.KEY_9};
        for (int hero = 0; hero < 3; hero++) {
            Phone phone = practice(hero);
            GameCanvas c = phone.canvas;
            phone.tick(GameCanvas.KEY_3);
            assertEquals(10, c.animId[c.playerObj]);
            phone.ticks(10);
            phone.tick(GameCanvas.KEY_6);
            assertEquals(11, c.animId[c.playerObj]);
            // Thirty idle ticks let each move finish before the next input.
            phone.ticks(30);
            // 9 和 3 之间隔了三拍，只是普通出拳
            phone.keys(GameCanvas.KEY_9, 0, 0, 0, GameCanvas.KEY_3);
            assertEquals(2, c.state[c.playerObj]);
            for (int special = 0; special < 3; special++) {
                phone.ticks(30);
                phone.keys(GameCanvas.KEY_9, secondKeys[special]);
                assertEquals(specialStates[hero][special], c.state[c.playerObj]);
            }
        }
    }

    @Test
    public void superNeedsAFullPowerBarAndFlashes() throws Exception {
        Phone phone = practice(1);
        GameCanvas c = phone.canvas;
        // A meter of 30 is not enough; 42 is the value PracticeTest sees in the always-full power
        // mode.
        c.chargeMeter[c.playerObj] = 30;
        phone.keys(GameCanvas.KEY_9, GameCanvas.KEY_0, GameCanvas.KEY_9);
        assertEquals(0, c.state[c.playerObj]);
        phone.ticks(5);
        c.chargeMeter[c.playerObj] = 42;
        phone.keys(GameCanvas.KEY_9, GameCanvas.KEY_0, GameCanvas.KEY_9);
        assertEquals(36, c.state[c.playerObj]);
        assertEquals(0, c.chargeMeter[c.playerObj]);
        assertTrue(c.flashActive);
        assertEquals(1, c.flashType);
        // Stops at the first change of enemy health; damageTable[10] is {20, 5}, so 75 becomes 55.
        for (int i = 0; i < 20 && c.hp[c.enemyObj] == 75; i++) {
            phone.tick(0);
        }
        assertEquals(75 - fury.damageTable[10][0], c.hp[c.enemyObj]);
    }

    @Test
    public void walkingAwayFromAnAttackBlocksForBlockDamageOnly() throws Exception {
        Phone phone = practice(0);
        GameCanvas c = phone.canvas;
        // Behaviour 3 makes the dummy punch; isAi is set after standApart because standApart
        // clears it. Holding 4 walks away from the enemy on the right, so each loss must match the
        // blocked column; for example, a {6, 1} move costs 1.
        c.dummyBehaviour = 3;
        phone.standApart(24);
        c.isAi[c.enemyObj] = 1;
        c.keyPressed(GameCanvas.KEY_4);
        int blocked = 0;
        for (int i = 0; i < 20; i++) {
            int before = c.hp[c.playerObj];
            phone.tick(0);
            if (c.hp[c.playerObj] != before) {
                assertEquals(fury.damageTable[c.moveIndex[c.enemyObj]][1], before - c.hp[c.playerObj]);
                blocked++;
            }
        }
        c.keyReleased(GameCanvas.KEY_4);
        assertTrue(blocked > 0);
        // Walking away moved the player, so the gap is reset before checking that an unblocked hit
        // costs the full column-0 damage.
        phone.standApart(24);
        c.isAi[c.enemyObj] = 1;
        for (int i = 0; i < 10 && c.hp[c.playerObj] == 75 - blocked; i++) {
            phone.tick(0);
        }
        assertEquals(fury.damageTable[c.moveIndex[c.enemyObj]][0], 75 - blocked - c.hp[c.playerObj]);
    }

    /**
     * Walks side 1's object list through nextLink until -1 and returns the first object with flag
     * 0x20, or -1 when there is none.
     */
    static int projectile(GameCanvas c) {
        for (int obj = c.sideFirst[1]; obj != -1; obj = c.nextLink[obj]) {
            if ((c.stateFlags[obj] & 0x20) != 0) {
                return obj;
            }
        }
        return -1;
    }

    @Test
    public void projectilesFlyAndHitAndFighterZeroBreaksThem() throws Exception {
        for (int hero = 1; hero < 3; hero++) {
            Phone phone = practice(hero);
            GameCanvas c = phone.canvas;
            phone.keys(GameCanvas.KEY_9, GameCanvas.KEY_3);
            for (int i = 0; i < 5 && projectile(c) < 0; i++) {
                phone.tick(0);
            }
            int missile = projectile(c);
            int x = c.posX[missile];
            phone.tick(0);
            assertTrue(c.posX[missile] > x);
            for (int i = 0; i < 10 && c.hp[c.enemyObj] == 75; i++) {
                phone.tick(0);
            }
            // Both fighters' 9 3 projectiles are checked against entry 16, {8, 2}, so 75 becomes
            // 67.
            assertEquals(75 - fury.damageTable[16][0], c.hp[c.enemyObj]);
        }
        Phone phone = new Phone();
        GameCanvas c = phone.canvas;
        phone.fight(0, 2);
        assertEquals(0, c.opponentId);
        phone.standApart(90);
        phone.keys(GameCanvas.KEY_9, GameCanvas.KEY_3);
        // Holding # makes key presses drive the enemy, as the 9 9 below shows by putting it in
        // state 32.
        c.keyPressed(GameCanvas.KEY_POUND);
        // 掌击第二帧正好碰到飞来的飞镖
        for (int i = 0; i < 20 && (projectile(c) < 0 || c.posX[c.enemyObj] - c.posX[projectile(c)] > 70); i++) {
            phone.tick(0);
        }
        phone.keys(GameCanvas.KEY_9, GameCanvas.KEY_9);
        assertEquals(32, c.state[c.enemyObj]);
        phone.ticks(5);
        c.keyReleased(GameCanvas.KEY_POUND);
        assertEquals(-1, projectile(c));
        assertEquals(75, c.hp[c.enemyObj]);
    }

    @Test
    public void comboCounterCountsHitsInARow() throws Exception {
        Phone phone = practice(1);
        GameCanvas c = phone.canvas;
        phone.standApart(24);
        // A punch, an idle tick, then 9 3 for fighter 1; the two hits in a row must both be
        // counted.
        phone.keys(GameCanvas.KEY_3, 0, GameCanvas.KEY_9, GameCanvas.KEY_3);
        for (int i = 0; i < 10 && c.comboHits[0] < 2; i++) {
            phone.tick(0);
        }
        assertEquals(2, c.comboHits[0]);
    }
}
