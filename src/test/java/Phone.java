/*
 * Starts fury once in a headless MicroEmulator sized 176x208 and gives each test a fresh
 * GameCanvas on that MIDlet, which it steps by hand instead of running the canvas thread. Each
 * tick presses an optional key, hands the pending key to the canvas, updates, paints into an
 * off-screen image and releases the key, so a press lasts one tick. The other helpers build on
 * tick to reach the title, enter a fight, place the fighters and force a knockout.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * 测试用手机 - 在 MicroEmulator 中启动 fury，再用新画布逐拍推进（不启动画布线程）
 */
class Phone {
    static final int FIRE = GameCanvas.KEY_FIRE;
    static final int LEFT_SOFT = GameCanvas.KEY_FIRE_ALT;
    static final int RIGHT_SOFT = GameCanvas.KEY_BACK;
    static fury midlet;
    GameCanvas canvas;
    Image screen;

    /**
     * Synchronized so tests share one boot; it polls up to 600 times at 50 ms, about 30 seconds,
     * for the MIDlet to appear.
     */
    static synchronized fury start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "fury"});
            for (int i = 0; i < 600 && !(MIDletBridge.getCurrentMIDlet() instanceof fury); i++) {
                Thread.sleep(50);
            }
            midlet = (fury) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static GameCanvas shown() throws Exception {
        Display display = Display.getDisplay(start());
        for (int i = 0; i < 600 && display.getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        return (GameCanvas) display.getCurrent();
    }

    Phone() throws Exception {
        canvas = new GameCanvas(start());
        // A fixed seed makes the canvas's random choices repeat across runs.
        canvas.random = new Random(1);
        screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
    }

    // 与画布线程的一拍相同：取按键、更新、绘制
    void tick(int key) {
        if (key != 0) {
            canvas.keyPressed(key);
        }
        // Copies and clears the pending key as the thread would, so one press is handled on one
        // tick only.
        canvas.keyCode = canvas.pendingKeyCode;
        canvas.pendingKeyCode = 0;
        canvas.updateGame();
        canvas.paint(screen.getGraphics());
        canvas.frameCount++;
        if (key != 0) {
            canvas.keyReleased(key);
        }
    }

    void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            tick(codes[i]);
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick(0);
        }
    }

    // 按住一个键若干拍
    void hold(int key, int count) {
        canvas.keyPressed(key);
        ticks(count);
        canvas.keyReleased(key);
    }

    boolean until(int screenState, int maxTicks) {
        for (int i = 0; i < maxTicks && canvas.screenState != screenState; i++) {
            tick(0);
        }
        return canvas.screenState == screenState;
    }

    // 闪屏按中键跳过，进入标题菜单
    void title() {
        keys(0, 0, FIRE, 0);
    }

    // 从标题菜单选模式和角色，进入对战
    void fight(int mode, int hero) {
        title();
        tick(FIRE);
        for (int i = 0; i < mode; i++) {
            tick(GameCanvas.KEY_DOWN);
        }
        tick(FIRE);
        // Screen 29 appears when the mode has a saved run; FIRE takes its first choice.
        if (canvas.screenState == 29) {
            tick(FIRE);
        }
        for (int i = 0; i < hero; i++) {
            tick(GameCanvas.KEY_RIGHT);
        }
        keys(FIRE, 0, FIRE);
        until(15, 40);
    }

    // 两人相距 distance 站好，对手不再由电脑控制
    void standApart(int distance) {
        GameCanvas c = canvas;
        c.isAi[c.enemyObj] = 0;
        c.posX[c.enemyObj] = c.posX[c.playerObj] + distance;
        // posXFixed is 16.16, so the pixel x is shifted left by 16; the tick then applies the
        // move.
        c.posXFixed[c.enemyObj] = c.posX[c.enemyObj] << 16;
        tick(0);
    }

    // 输的一方只剩 1 点体力，赢的一方出拳，直到击倒
    void knockOut(boolean playerWins) {
        GameCanvas c = canvas;
        standApart(24);
        c.hp[playerWins ? c.enemyObj : c.playerObj] = 1;
        if (!playerWins) {
            // Holding # lets the 3 presses, one every six ticks, drive the enemy.
            c.keyPressed(GameCanvas.KEY_POUND);
        }
        for (int i = 0; i < 20 && c.screenState == 15; i++) {
            tick(i % 6 == 0 ? GameCanvas.KEY_3 : 0);
        }
        c.keyReleased(GameCanvas.KEY_POUND);
    }

    int rgb(int x, int y) {
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x + canvas.originX, y + canvas.originY, 1, 1);
        return pixel[0] & 0xffffff;
    }
}
