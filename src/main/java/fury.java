/*
 * Serves as the MIDlet entry point and the game's static data store. startApp builds one
 * GameCanvas on its first call and starts its thread, then makes that canvas the current display
 * on every call; destroyApp stops the thread. The static tables and strings are read by the canvas
 * and by the tests. spriteFrames is first filled by sheet with whole-image placeholder frames, and
 * the static block then replaces a few of those frames with a small projectile piece.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主类 - 启动游戏画布，保存数据表和文字
 */
public class fury extends MIDlet {
    // 图片文件名（不含 .png），4 由 bg2 和 bg1 拼成，15 不加载
    static String[] imageNames = {"fighter0", "fighter1", "fighter2", "spark", "", "ko", "ready", "face0",
            "face1", "face2", "portrait0", "portrait1", "portrait2", "arrow", "result", "", "menu", "corner",
            "title", "flash", "splash"};
    // 每张图的各部分 {srcX, srcY, 宽, 高, 锚点X, 锚点Y}；占位图每部分都是整个人物，脚下为锚点
    static int[][][] spriteFrames = {sheet(110, 16, 30), sheet(131, 16, 30), sheet(75, 16, 30),
            sheet(2, 12, 12)};
    // 每个角色的速度（16.16 定点，每 140 毫秒）：前进、后退、起跳、跳跃横移、跳跃重力、跨步、冲刺、
    // 后跳横移、后跳阻力、阻力变化、后跳起跳、后跳重力
    static int[][] moveSpeeds = {
            {196608, 131072, 1310720, 262144, 262144, 393216, 524288, 393216, 32768, 4096, 786432, 196608},
            {163840, 131072, 1310720, 262144, 262144, 393216, 524288, 393216, 32768, 4096, 786432, 196608},
            {229376, 163840, 1376256, 327680, 262144, 393216, 589824, 393216, 32768, 4096, 786432, 196608}};
    // 推挤框 {x, y, 宽, 高}，以脚下为原点
    static int[][] bodyBoxes = {{-6, -25, 12, 25}, {-6, -25, 12, 25}, {-6, -25, 12, 25}};
    // 每招伤害 {命中, 防御}，体力 75
    static int[][] damageTable = {{4, 1}, {6, 1}, {5, 1}, {6, 1}, {9, 2}, {9, 2}, {10, 2}, {9, 2}, {9, 2},
            {10, 2}, {20, 5}, {4, 1}, {6, 1}, {5, 1}, {6, 1}, {9, 2}, {8, 2}, {9, 2}, {9, 2}, {9, 2}, {9, 2},
            {9, 2}, {4, 1}, {6, 1}, {5, 1}, {6, 1}, {10, 2}, {9, 2}, {9, 2}, {10, 2}};
    // 故事模式第一、二关的对手
    static int[][] storyOpponents = {{1, 2}, {2, 0}, {0, 1}};
    // 首次启动写入的记录：排行榜（关数 | 难度 << 16 | 角色 << 24）、音乐、难度、生存和故事进度
    static int[] defaultRecord = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 75, 0, 75, 75, 75};
    // 音乐文件名（不含 .mid）：1 标题，2 结果，3..5 对战各对手
    static String[] trackNames = {"", "title", "result", "fight0", "fight1", "fight2"};
    static String[] startMenuItems = {"开始游戏", "设置", "招式说明", "排行榜", "关于我们", "退出游戏"};
    static String[] modeLabels = {"故事模式", "生存模式", "练习模式"};
    static String[] characterNames = {"阿龙", "雷虎", "凤儿"};
    static String[] settingLabels = {"音乐", "", "难度"};
    static String[] onOffLabels = {"开", "关"};
    static String[] difficultyLabels = {"简单", "困难"};
    static String[] aboutLines = {"狂怒格斗 V1.0", "fury 游戏制作组", "适用屏幕 176x208", "谢谢您的支持！"};
    static String[] pauseMenuItems = {"招式表", "", "继续游戏", "返回标题"};
    /**
     * PracticeTest expects dummyBehaviour to equal the chosen label's index minus 5: 站立 at 6 gives
     * 1, 跳跃 at 7 gives 2, and 电脑 at 5 gives 0.
     */
    static String[] dummyLabels = {"", "陪练", "能量", "正常", "总是满", "电脑", "站立", "跳跃", "出拳", "跳击",
            "防御"};
    static String[] messages = {"", "", "", "", "", "游戏结束", "", "新游戏", "继续游戏", "关数：", "连击",
            "载入中..."};
    static String[] moveHelp = {"基本操作：", "按住 4 向左走", "按住 5 向右走", "7/8 向左/右跨步", "1/2 向左/右跳",
            "3 出拳  6 出脚", "左软键 暂停",
            "进阶操作：", "5 5 / 4 4 冲刺后跳", "对手出招时后退防御", "跳起 3/6 空中攻击", "9 3/9 6/9 9 必杀技",
            "能量满 9 0 9 超必杀", "",
            "阿龙：", "9 3 升龙拳", "9 6 飞天脚", "9 9 破气掌", "  (可打碎飞行道具)", "9 0 9 狂怒连击", "",
            "雷虎：", "9 3 气功波", "9 6 升龙拳", "9 9 突进肘", "9 0 9 猛虎连击", "", "",
            "凤儿：", "9 3 飞镖", "9 6 回旋踢", "9 9 飞燕斩", "跳起后 9 俯冲踢", "9 0 9 凤舞", "",
            "上一页", "下一页"};
    /**
     * Two lines per character, in characterNames order.
     */
    static String[] winMessages = {"阿龙：你还差得远呢！", "再练十年吧。", "雷虎：力量才是一切！", "下一个是谁？",
            "凤儿：太慢了！", "你根本碰不到我。"};
    static String[] endingTexts = {"阿龙打败了所有对手！", "雷虎成为了最强者！", "凤儿的传说开始了！"};
    /**
     * Set once by startApp and kept across pause and resume.
     */
    GameCanvas canvas;

    /**
     * Builds `parts` frames, each a separate array that covers the image from its corner with the
     * anchor at bottom centre; for example, sheet(2, 12, 12) gives two frames of {0, 0, 12, 12, 6,
     * 12}.
     */
    static int[][] sheet(int parts, int width, int height) {
        int[][] frames = new int[parts][];
        for (int i = 0; i < parts; i++) {
            frames[i] = new int[] {0, 0, width, height, width / 2, height};
        }
        return frames;
    }

    static {
        // 飞行道具是人物图左上角的一小块
        spriteFrames[1][21] = spriteFrames[1][22] = new int[] {0, 0, 12, 12, 6, 12};
        spriteFrames[2][53] = spriteFrames[2][54] = spriteFrames[2][55] = new int[] {0, 0, 12, 12, 6, 12};
    }

    /**
     * The null check keeps one canvas and one thread when startApp is called again after a pause,
     * while setCurrent runs every time so the canvas is shown again.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.startThread();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }
}
