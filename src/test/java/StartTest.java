/*
 * Runs fury on its own canvas thread and checks that the splash leads to the title menu and that
 * the exit item destroys the MIDlet. Methods run in name order so the exit test comes last.
 */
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

    // 等到标题菜单就绪：进入画面 6 后还要载入图片、播放音乐，最后才把 menuIndex 设为 0
    static GameCanvas waitForTitle() throws Exception {
        GameCanvas canvas = Phone.shown();
        for (int i = 0; i < 600 && (canvas.screenState != 6 || canvas.menuIndex != 0); i++) {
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
        assertEquals(0, canvas.menuIndex);
        // 按键只留一拍，机器忙时绘制可能错过它：菜单没停在退出项就再按
        for (int i = 0; i < 600 && canvas.menuIndex != 5; i++) {
            if (i % 30 == 0) {
                canvas.keyPressed(GameCanvas.KEY_UP);
            }
            Thread.sleep(100);
        }
        assertEquals(5, canvas.menuIndex);
        for (int i = 0; i < 600 && canvas.game != null; i++) {
            if (i % 30 == 0) {
                canvas.keyPressed(GameCanvas.KEY_FIRE);
            }
            Thread.sleep(100);
        }
        assertNull(canvas.game);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
