import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * MicroEmulator 启动 fury，画布自己的线程在跑
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static GameCanvas waitForTitle() throws Exception {
        GameCanvas canvas = Phone.shown();
        for (int i = 0; i < 100 && canvas.screenState != 6; i++) {
            Thread.sleep(100);
        }
        return canvas;
    }

    @Test
    public void a_midletShowsSplashThenTitleMenu() throws Exception {
        assertEquals(6, waitForTitle().screenState);
    }

    @Test
    public void b_exitItemDestroysMidlet() throws Exception {
        GameCanvas canvas = waitForTitle();
        canvas.keyPressed(GameCanvas.KEY_UP);
        Thread.sleep(400);
        assertEquals(5, canvas.menuIndex);
        canvas.keyPressed(GameCanvas.KEY_FIRE);
        for (int i = 0; i < 20 && canvas.game != null; i++) {
            Thread.sleep(100);
        }
        assertNull(canvas.game);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
