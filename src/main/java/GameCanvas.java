/*
 * Runs a two-fighter arcade fighting game on a Nokia FullCanvas. A tick thread wakes every 140 ms,
 * hands the latest key press to updateGame, which advances the fight simulation, and then requests
 * a repaint. paint draws the current screen and also drives a screen state machine keyed on
 * screenState that loads images and starts or ends rounds. Fighters, projectiles and hit sparks
 * share ten parallel-array slots linked into two lists; each tick their state handlers step
 * animTable scripts and queue boxes that checkCollisions matches. The tick body, paint and
 * keyPressed all hold the canvas lock, so they never interleave, and settings and rankings persist
 * as a 21-int record.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏画布类 - 处理游戏核心逻辑、渲染和输入控制
 */
final class GameCanvas extends FullCanvas implements Runnable {
    public short viewMode = 0;
    /**
     * Raw key codes as delivered to keyPressed: digits, star and pound use their character codes
     * (KEY_0 is 48), while soft, direction and fire keys arrive as negative codes; keyCode and
     * lastKeyCode are compared against these values.
     */
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_7 = 55;
    public static final int KEY_8 = 56;
    public static final int KEY_9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_POUND = 35;
    public static final int KEY_SOFT_LEFT = -14;
    public static final int KEY_BACK = -7;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_FIRE_ALT = -6;
    public static final int NAV_0 = -2;
    public static final int NAV_1 = -3;
    public static final int NAV_2 = -4;
    public static final int NAV_3 = -5;
    public static final int NAV_4 = -6;
    public static final int NAV_5 = -7;
    public static final int NAV_6 = -8;
    public static final int NAV_7 = -1;
    public static final int ATK_0 = 1;
    public static final int ATK_1 = 4;
    public static final int ATK_2 = 8;
    public static final int ATK_3 = 12;
    public static final int ATK_4 = 16;
    public static final int ATK_5 = 32;
    public static final int ATK_6 = 64;
    public static final int ATK_7 = 128;
    public static final int ATK_8 = 256;
    public static final int ATK_9 = 512;
    public static final int ATK_10 = 1024;
    public static final int ATK_11 = 2048;
    public static final int BOX_0 = 1;
    public static final int BOX_1 = 2;
    public static final int BOX_2 = 4;
    public static final int BOX_3 = 8;
    public static final int BOX_4 = 16;
    public static final int BOX_5 = 32;
    public static final int BOX_6 = 64;
    public static final int ANIM_0 = 0;
    public static final int ANIM_1 = 1;
    public static final int ANIM_2 = 2;
    public static final int ANIM_3 = 3;
    public static final int ANIM_4 = 4;
    public static final int ANIM_5 = 5;
    public static final int ANIM_6 = 6;
    public static final int ANIM_7 = 7;
    public static final int ANIM_8 = 8;
    public static final int ANIM_9 = 9;
    public static final int ANIM_10 = 10;
    public static final int ANIM_11 = 11;
    public static final int ANIM_12 = 12;
    public static final int ANIM_13 = 13;
    public static final int ANIM_14 = 14;
    public static final int ANIM_15 = 15;
    public static final int ANIM_16 = 16;
    public static final int ANIM_17 = 17;
    public static final int ANIM_18 = 18;
    public static final int ANIM_19 = 19;
    public static final int ANIM_20 = 20;
    public static final int ANIM_21 = 21;
    public static final int ANIM_22 = 22;
    public static final int ANIM_23 = 23;
    public static final int ANIM_24 = 24;
    public static final int ANIM_25 = 25;
    public static final int ANIM_26 = 26;
    public static final int ANIM_27 = 27;
    public static final int ANIM_28 = 28;
    public static final int ANIM_29 = 29;
    public static final int ANIM_30 = 30;
    public static final int ANIM_31 = 31;
    public static final int ANIM_33 = 33;
    public static final int ANIM_34 = 34;
    public static final int ACT_0 = 0;
    public static final int ACT_1 = 1;
    public static final int ACT_2 = 2;
    public static final int ACT_3 = 3;
    public static final int ACT_4 = 4;
    public static final int ACT_5 = 5;
    public static final int ACT_6 = 6;
    public static final int ACT_7 = 7;
    public static final int ACT_8 = 8;
    public static final int ACT_9 = 9;
    public static final int ACT_24 = 24;
    public static final int ACT_21 = 21;
    public static final int ACT_10 = 10;
    public static final int ACT_11 = 11;
    public static final int ACT_12 = 12;
    public static final int ACT_13 = 13;
    public static final int ACT_14 = 14;
    public static final int ACT_15 = 15;
    public static final int ACT_16 = 16;
    public static final int ACT_17 = 17;
    public static final int ACT_18 = 18;
    public static final int ACT_19 = 19;
    public static final int ACT_20 = 20;
    public static final int ACT_22 = 22;
    public static final int ACT_23 = 23;
    public static final int ACT_30 = 30;
    public static final int ACT_31 = 31;
    public static final int ACT_32 = 32;
    public static final int ACT_33 = 33;
    public static final int ACT_34 = 34;
    public static final int ACT_35 = 35;
    public static final int ACT_36 = 36;
    public static final int ACT_37 = 37;
    public static final int ACT_40 = 40;
    public static final int ACT_41 = 41;
    public static final int ACT_42 = 42;
    public static final int ACT_43 = 43;
    public static final int ACT_44 = 44;
    public static final int ACT_45 = 45;
    public static final int ACT_46 = 46;
    public static final int ACT_47 = 47;
    public static final int ACT_48 = 48;
    public static final int ACT_49 = 49;
    public static final int ACT_51 = 51;
    public static final int ACT_52 = 52;
    public static final int ACT_53 = 53;
    public static final int ACT_54 = 54;
    public static final int ACT_55 = 55;
    public static final int ACT_56 = 56;
    public static final int ACT_57 = 57;
    public static final int ACT_58 = 58;
    public static final int ACT_59 = 59;
    public static final int PHASE_0 = 0;
    public static final int PHASE_1 = 1;
    public static final int PHASE_2 = 2;
    public static final int SLOT_0 = 0;
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;
    public static final int SLOT_3 = 3;
    public static final int OBJ_0 = 0;
    public static final int OBJ_1 = 1;
    public static final int OBJ_2 = 2;
    public static final int OBJ_3 = 3;
    public static final int OBJ_4 = 4;
    public static final int OBJ_5 = 5;
    public static final int OBJ_6 = 6;
    public static final int OBJ_7 = 7;
    public static final int OBJ_8 = 8;
    public static final int OBJ_9 = 9;
    public static final int OBJ_10 = 10;
    public static final int OBJ_11 = 11;
    public static final int OBJ_12 = 12;
    public static final int OBJ_13 = 13;
    public static final int OBJ_14 = 14;
    public static final int OBJ_15 = 15;
    public static final int OBJ_16 = 16;
    public static final int OBJ_17 = 17;
    public static final int OBJ_18 = 18;
    public static final int OBJ_19 = 19;
    public static final int OBJ_20 = 20;
    public static final int OBJ_21 = 21;
    public static final int OBJ_22 = 22;
    public static final int OBJ_23 = 23;
    public static final int OBJ_25 = 25;
    public static final int OBJ_26 = 26;
    public static final int OBJ_27 = 27;
    public static final int OBJ_28 = 28;
    public static final int OBJ_29 = 29;
    public static final int OBJ_30 = 30;
    public static final int OBJ_31 = 31;
    public static final int OBJ_32 = 32;
    public static final int OBJ_33 = 33;
    public static final int FRAME_0 = 26;
    public static final int FRAME_1 = 27;
    public static final int FRAME_2 = 28;
    public static final int FRAME_3 = 29;
    public static final int FRAME_4 = 30;
    public static final int FRAME_5 = 31;
    public static final int FRAME_6 = 32;
    public static final int FRAME_7 = 33;
    public static final int FRAME_8 = 34;
    public static final int FRAME2_0 = 25;
    public static final int FRAME2_1 = 26;
    public static final int FRAME2_2 = 27;
    public static final int FRAME2_3 = 28;
    public static final int FRAME2_4 = 29;
    public static final int FRAME2_5 = 30;
    public static final int FRAME2_6 = 31;
    public static final int FRAME2_7 = 32;
    public static final int FRAME2_8 = 33;
    public static final int FRAME2_9 = 34;
    public static final int FX_0 = 0;
    public static final int FX_1 = 1;
    public static final int FX_2 = 2;
    public static final int FX_3 = 3;
    public static final int FX_4 = 10;
    public static final int FX_5 = 10;
    public static final int FX_6 = 2;
    public static final int FX_7 = 10;
    public static final int FX_8 = 21;
    public static final int FX_9 = 1;
    public static final int FX_10 = 2;
    public static final int PARAM_0 = 0;
    public static final int PARAM_1 = 2;
    public static final int PARAM_2 = 0;
    public static final int PARAM_3 = 1;
    public static final int PARAM_4 = 2;
    public static final int PARAM_5 = 3;
    public static final int PARAM_6 = 4;
    public static final int PARAM_7 = 5;
    public static final int PARAM_8 = 6;
    public static final int PARAM_9 = 7;
    public static final int PARAM_10 = 8;
    public static final int PARAM_11 = 9;
    public static final int PARAM_12 = 10;
    public static final int PARAM_13 = 11;
    public static final int PARAM_14 = 12;
    public static final int PARAM_15 = 13;
    public static final int PARAM_16 = 14;
    public static final int PARAM_17 = 15;
    public static final int PARAM_18 = 16;
    public static final int PARAM_19 = 17;
    public static final int PARAM_20 = 18;
    public static final int PARAM_21 = 19;
    public static final int PARAM_22 = 20;
    public static final int PARAM_23 = 21;
    public static final int STEP_0 = 0;
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;
    public static final int STEP_3 = 3;
    public static final int STEP_4 = 4;
    public static final int STEP_5 = 5;
    public static final int CAM_0 = 0;
    public static final int CAM_1 = 1;
    public static final int CAM_2 = 3;
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_11 = 11;
    public static final int TYPE_12 = 12;
    public static final int TYPE_13 = 13;
    public static final int TYPE_14 = 14;
    public static final int TYPE_15 = 15;
    public static final int TYPE_16 = 16;
    public static final int TYPE_17 = 17;
    public static final int TYPE_18 = 18;
    public static final int TYPE_19 = 19;
    public static final int TYPE_20 = 20;
    public static final int FLAG_0 = 1;
    public static final int FLAG_1 = 2;
    public static final int FLAG_2 = 4;
    public static final int FLAG_3 = 8;
    public static final int FLAG_4 = 16;
    public static final int FLAG_5 = 32;
    public static final int FLAG_6 = 64;
    public static final int FLAG_7 = 128;
    public static final int FLAG_8 = 256;
    public static final int FLAG_9 = 512;
    public static final int FLAG_10 = 1024;
    public static final int FLAG_11 = 2048;
    public static final int FLAG_12 = 4096;
    public static final int FLAG_13 = 8192;
    public static final int FLAG_14 = 16384;
    public static final int FLAG_15 = 32768;
    public static final int FLAG_16 = 48;
    public static final int LIMIT_0 = 256;
    public static final int LIMIT_1 = 178;
    public static final int DIFF_0 = 0;
    public static final int DIFF_1 = 1;
    public static final int MSG_0 = 0;
    public static final int MSG_1 = 1;
    public static final int MSG_2 = 2;
    public static final int MSG_3 = 3;
    public static final int MSG_4 = 4;
    public static final int MSG_5 = 5;
    public static final int MSG_6 = 6;
    public static final int MSG_7 = 7;
    public static final int MSG_8 = 8;
    public static final int MSG_9 = 9;
    public static final int MSG_10 = 10;
    public static final int MSG_11 = 11;
    public static final int RESULT_0 = 0;
    public static final int RESULT_1 = 1;
    public static final int RESULT_2 = 2;
    public static final int RESULT_3 = 42;
    public static final int RESULT_4 = 75;
    public static final int SCREEN_0 = 0;
    public static final int SCREEN_1 = 1;
    public static final int SCREEN_2 = 2;
    public static final int SCREEN_3 = 3;
    public static final int SCREEN_4 = 4;
    public static final int SCREEN_5 = 5;
    public static final int SCREEN_6 = 6;
    public static final int SCREEN_7 = 7;
    public static final int SCREEN_8 = 8;
    public static final int SCREEN_9 = 9;
    public static final int SCREEN_10 = 10;
    public static final int SCREEN_11 = 11;
    public static final int SCREEN_12 = 12;
    public static final int SCREEN_13 = 13;
    public static final int SCREEN_14 = 14;
    public static final int SCREEN_15 = 15;
    public static final int SCREEN_16 = 16;
    /**
     * Animation scripts indexed as animTable[heroType][animId]. Rows 0 to 2 belong to the fighters
     * and row 3 to the hit sparks that allocObject creates with hero 3. updateAnimation reads a
     * script as a stream: -3 plus four hurtbox ints, -4 plus an attack id and four box ints, -7
     * plus a damage row, -5 plus a forward shift, -2 plus a jump target, -1 to end, or a frame of
     * five ints (duration, actionFlags, sprite part, two overlay parts with -1 for none). Frame
     * flags are bit sets, e.g. 2188 = 2048 + 128 + 8 + 4.
     */
    public static final int[][][] animTable = {{{-3, -6, -25, 12, 25, 0, 8, 0, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 1, -1, -1, 0, 8, 2, 99, -1, 0, 8, 3, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 3, -1, -1, 0, 8, 2, 99, -1, 0, 8, 1, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 2088, 4, -1, -1, 0, 2080, 5, -1, -1, 0, 2080, 5, -1, -1, 0, 2088, 4, -1, -1, -1},
            {-3, -6, -25, 12, 25, 0, 2088, 4, -1, -1, 0, 2080, 5, -1, -1, 0, 2080, 5, -1, -1, 0, 2088, 4, -1, -1, -1},
            {-3, -2, -25, 14, 25, 0, 8, 75, 103, -1, 0, 8, 79, 88, -1, 0, 8, 75, 103, -1, 0, 8, 79, 88, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 0, -1, -1, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 51, 89, 95, 0, 2056, 52, 94, 87, 0, 2056, 60, 14, 85, -1},
            {-3, -6, -25, 12, 25, 0, 72, 24, -1, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 16, -1, -1, -1},
            {-3, 0, -25, 18, 25, -4, 0, 26, -29, 36, 8, -7, 0, 0, 8, 76, 83, -1, 0, 8, 62, 63, 98, 0, 12, 62, 63, 98, 0,
            264, 76, 83, -1, -1},
            {-3, -6, -25, 22, 25, -4, 0, 20, -22, 20, 12, -7, 1, 0, 8, 18, -1, -1, 0, 8, 20, -1, -1, 0, 12, 22, 97, -1,
            0, 8, 81, 109, -1, -1},
            {-3, -6, -18, 14, 18, -4, 1, 0, -14, 14, 18, -7, 2, 0, 2056, 51, 89, 95, 0, 2056, 52, 94, 87, 2, 2188, 53,
            82, -1, -1},
            {-3, -6, -25, 12, 25, -4, 0, 0, -13, 15, 17, -7, 3, 0, 2056, 51, 89, 95, 0, 2188, 56, -1, -1, -1},
            {-3, -6, -25, 12, 25, 2, 8, 77, -1, -1, -1}, {-3, -6, -25, 12, 25, 3, 8, 71, 96, -1, -1},
            {0, 2048, 77, -1, -1, 0, 2048, 84, 86, -1, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 77, -1, -1, -3, -10, -20, 20, 20, 0, 2056, 84, 86, -1, -1},
            {0, 2048, 84, 86, -1, -1}, {-3, -10, -20, 20, 20, 0, 2056, 84, 86, -1, -1}, {4, 0, 72, -1, -1, -1},
            {0, 0, 72, -1, -1, 0, 0, 73, 100, -1, 0, 0, 74, -1, -1, -1}, {0, 0, 77, -1, -1, 0, 0, 71, 96, -1, -1},
            {0, 0, 77, -1, -1, 0, 0, 71, 96, -1, 0, 0, 72, -1, -1, -1}, {-1},
            {-3, -6, -25, 12, 25, -4, 3, -14, -34, 28, 32, -7, 4, 0, 2048, 80, 90, 106, 0, 2048, 6, -1, -1, 0, 2188, 7,
            8, 9, 0, 2188, 7, 61, 50, 0, 2188, 78, -1, -1, -1},
            {-3, -5, -25, 26, 25, -4, 5, 16, -29, 50, 8, -7, 6, 0, 8, 69, 70, 10, 0, 8, 69, 70, 10, 0, 12, 69, 10, 68,
            0, 8, 69, 10, 68, 0, 12, 69, 10, 68, 0, 8, 69, 70, 10, -1},
            {-3, -5, -25, 26, 25, -4, 5, -1, -22, 20, 20, -7, 6, 0, 8, 11, 108, -1, 0, 524, 12, 93, -1, 0, 8, 13, -1,
            -1, 0, 8, 11, 108, -1, 0, 524, 12, 93, -1, 0, 8, 13, -1, -1, -1}, {-1}, {-1},
            {-3, -6, -25, 12, 25, -4, 3, 6, -20, 16, 14, -7, 9, 0, 2048, 80, 90, 106, 0, 2048, 6, -1, -1, 0, 2188, 7, 8,
            9, 0, 2188, 7, 61, 50, 0, 2188, 78, -1, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 25, 26, 108, -2, 0},
            {-3, -6, -25, 12, 25, -4, 7, -8, -33, 40, 33, -7, 10, 0, 524, 27, 28, 93, 0, 524, 29, 30, -1, -4, 7, 24,
            -33, 40, 33, 0, 524, 31, 32, 33, 0, 12, 34, 35, 101, 0, 8, 34, 101, 37, 0, 8, 40, 41, 93, -1},
            {-3, -6, -25, 12, 25, 2, 8, 5, -1, -1, -1}},
            {{-3, -6, -25, 12, 25, 0, 8, 12, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 0, 76, -1, 0, 8, 11, -1, -1, 0, 8, 81, 76, 98, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 0, 76, -1, 0, 8, 81, 76, 98, 0, 8, 11, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 2080, 74, -1, -1, 2, 2080, 75, -1, -1, 0, 2088, 74, -1, -1, -1},
            {-3, -6, -25, 12, 25, 0, 2080, 74, -1, -1, 2, 2080, 75, -1, -1, 0, 2088, 74, -1, -1, -1},
            {-3, -2, -25, 14, 25, 0, 8, 78, 105, -1, 0, 8, 79, 102, -1, 0, 8, 80, 118, 117, 0, 8, 79, 102, -1, -2, 0},
            {-3, -6, -25, 12, 25, 2, 8, 70, 116, 97, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 63, 94, -1, 0, 2056, 65, 101, -1, 0, 2056, 64, -1, -1, 0, 2056, 8, 111, -1,
            -1}, {-3, -6, -25, 12, 25, 0, 72, 130, 93, 127, -1}, {-3, -6, -25, 12, 25, 0, 8, 8, 111, -1, -1},
            {-3, -3, -25, 17, 25, -4, 0, 6, -20, 20, 18, -7, 11, 0, 8, 9, 126, -1, 0, 12, 10, 120, -1, 0, 264, 10, 120,
            -1, -1},
            {-3, -4, -25, 22, 25, -4, 0, 12, -22, 18, 12, -7, 12, 0, 8, 13, 115, 109, 0, 12, 13, 115, 109, 0, 8, 13,
            115, 109, -1},
            {-3, -6, -25, 20, 25, -4, 1, 6, -12, 20, 16, -7, 13, 0, 2056, 53, 108, -1, 2, 2188, 54, 119, -1, 0, 2056, 8,
            111, -1, -1}, {-3, -6, -25, 24, 27, -4, 0, 9, -12, 18, 12, -7, 14, 2, 2188, 44, 95, -1, -1},
            {-3, -6, -25, 12, 25, 2, 8, 77, -1, -1, -1}, {-3, -6, -25, 12, 25, 3, 8, 89, 107, 99, -1},
            {0, 2048, 77, -1, -1, 0, 2048, 110, 41, -1, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 77, -1, -1, -3, -10, -20, 20, 20, 0, 2056, 110, 41, -1, -1},
            {0, 2048, 110, 41, -1, -1}, {-3, -10, -20, 20, 20, 0, 2056, 110, 41, -1, -1}, {4, 0, 112, 129, 128, -1},
            {0, 0, 112, 129, 128, 0, 0, 8, 111, -1, 0, 0, 12, -1, -1, -1}, {0, 0, 77, -1, -1, 0, 0, 77, -1, -1, -1},
            {0, 0, 77, -1, -1, 0, 0, 89, 107, 99, 0, 0, 112, 129, 128, -1}, {-1},
            {-3, -6, -25, 12, 25, -4, 9, -1, -34, 14, 32, -7, 4, 0, 2048, 1, 83, -1, 0, 2048, 2, 82, -1, 0, 2188, 3, 84,
            88, 0, 2188, 4, 85, 87, 0, 2188, 3, 84, 88, 0, 2188, 4, 85, 87, 0, 2056, 2, 82, -1, 0, 2056, 8, 111, -1, -1},
            {-3, -6, -25, 12, 25, 0, 8, 15, -1, -1, 0, 8, 16, 124, 103, 0, 8, 17, -1, -1, 0, 24, 18, 104, -1, 0, 8, 18,
            104, -1, -1},
            {-3, -6, -25, 24, 25, -4, 10, 8, -25, 14, 14, -7, 7, 0, 8, 25, 5, -1, 0, 8, 26, 6, -1, -5, 10, 0, 140, 27,
            90, 125, -5, 10, 0, 140, 27, 90, 125, -5, 10, 0, 140, 27, 90, 125, 0, 8, 26, 6, -1, -1}, {-1}, {-1},
            {-3, -6, -25, 12, 25, 0, 8, 15, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 3, 8, 15, -1, -1, 0, 8, 17, -1, -1, -1},
            {-3, -6, -25, 12, 25, -4, 7, 12, -72, 50, 72, -7, 10, 0, 8, 106, 100, -1, 0, 8, 34, 114, -1, 0, 12, 91, 35,
            122, 0, 12, 91, 35, 122, 1, 12, 91, 92, 36, 0, 8, 91, 92, 36, -1},
            {-3, -15, -15, 30, 15, -4, 8, -10, -8, 20, 8, -7, 16, 0, 12, 21, 22, -1, -2, 0}, {-1}},
            {{-3, -6, -25, 12, 25, 0, 8, 0, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 47, -1, -1, 0, 8, 43, -1, -1, 0, 8, 4, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 43, -1, -1, 0, 8, 47, -1, -1, 0, 8, 0, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 2080, 50, -1, -1, 0, 2080, 51, -1, -1, 0, 2088, 51, -1, -1, 0, 2088, 50, -1, -1,
            -1},
            {-3, -6, -25, 12, 25, 0, 2080, 50, -1, -1, 0, 2080, 51, -1, -1, 0, 2088, 51, -1, -1, 0, 2088, 50, -1, -1,
            -1}, {-3, -2, -25, 14, 25, 0, 8, 39, -1, -1, 0, 8, 40, -1, -1, 0, 8, 49, -1, -1, 0, 8, 40, -1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 52, -1, -1, -1},
            {-3, -10, -24, 17, 24, 0, 2056, 22, -1, -1, 0, 2056, 27, -1, -1, 0, 2056, 28, -1, -1, -1},
            {-3, -7, -25, 16, 25, 0, 72, 21, -1, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 28, -1, -1, -1},
            {-3, -6, -23, 16, 25, -4, 0, 2, -30, 18, 15, -7, 22, 0, 8, 32, 74, -1, 0, 12, 31, 70, -1, 0, 8, 30, 61, -1,
            -1},
            {-3, -9, -25, 18, 25, -4, 0, 0, -25, 18, 12, -7, 23, 0, 8, 41, -1, -1, 0, 268, 42, 64, -1, 0, 256, 42, 64,
            -1, -1},
            {-3, -6, -25, 12, 25, -4, 0, -3, -14, 16, 15, -7, 24, 0, 2056, 36, -1, -1, 2, 2188, 37, -1, -1, 0, 2056, 38,
            -1, -1, -1},
            {-3, -6, -25, 16, 25, -4, 0, 0, -15, 16, 15, -7, 25, 0, 2056, 22, -1, -1, 0, 2056, 23, -1, -1, 2, 2188, 24,
            62, -1, 0, 2056, 25, 66, -1, -1}, {-3, -6, -25, 12, 25, 2, 8, 56, -1, -1, -1},
            {-3, -6, -25, 12, 25, 3, 8, 1, -1, -1, -1}, {0, 2048, 1, -1, -1, 0, 2048, 73, 57, -1, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 1, -1, -1, -3, -10, -20, 20, 20, 0, 2056, 73, 57, -1, -1},
            {-3, -10, -10, 20, 10, 0, 2048, 73, 57, -1, -1}, {-3, -10, -20, 20, 20, 0, 2056, 73, 57, -1, -1},
            {4, 0, 2, 59, -1, -1}, {0, 0, 2, -1, -1, 0, 0, 59, 3, -1, 0, 0, 0, -1, -1, -1},
            {0, 0, 56, -1, -1, 0, 0, 1, -1, -1, -1}, {0, 0, 56, -1, -1, 0, 0, 1, -1, -1, 0, 0, 2, -1, -1, -1}, {-1},
            {-3, -6, -25, 12, 25, -4, 14, -1, -30, 14, 32, -7, 29, 0, 2048, 11, -1, -1, 0, 2060, 12, -1, -1, 0, 2060,
            14, 72, 71, 0, 2056, 16, -1, -1, -1},
            {-3, -6, -25, 12, 25, 0, 8, 44, -1, -1, 0, 8, 45, -1, -1, 0, 24, 46, 68, -1, 0, 8, 46, 68, -1, -1},
            {-3, -3, -25, 10, 25, -4, 10, 15, -30, 25, 30, -7, 16, 0, 8, 5, -1, -1, 0, 8, 6, 65, -1, 0, 8, 7, 63, -1, 0,
            12, 9, 60, -1, 0, 12, 8, -1, -1, -1}, {-3, -6, -25, 25, 25, 0, 2056, 33, -1, -1, -1},
            {-3, -4, -20, 23, 23, -4, 16, -6, -18, 17, 17, -7, 26, 0, 2060, 34, -1, -1, 0, 2060, 34, -1, -1, 0, 2060,
            34, -1, -1, -1}, {-3, -6, -20, 35, 20, 0, 8, 35, -1, -1, -1},
            {-3, -10, -25, 20, 25, -4, 0, -18, -32, 36, 32, -7, 22, 1, 0, 10, -1, -1, 0, 0, 11, -1, -1, -5, 5, 0, 12,
            12, 67, -1, -5, 5, 0, 12, 13, -1, -1, -5, 5, 0, 12, 14, 72, 71, -5, 5, 0, 12, 15, 69, -1, -5, 5, 0, 12, 16,
            -1, -1, -5, 5, 0, 12, 17, -1, -1, -5, 5, 0, 12, 14, 72, 71, -5, 5, 0, 8, 16, -1, -1, 0, 8, 20, -1, -1, -1},
            {-3, -15, -10, 30, 20, -4, 8, -10, -8, 20, 16, -7, 16, 0, 12, 55, -1, -1, 0, 12, 54, -1, -1, 0, 12, 53, -1,
            -1, -2, 0}, {0, 0, 41, -1, -1, -1}, {-3, -10, -24, 17, 24, 0, 2056, 28, -1, -1, -1}},
            {{0, 0, 0, -1, -1, 0, 0, 1, -1, -1, -1}, {0, 0, 0, -1, -1, -1}, {0, 0, 0, -1, -1, 0, 0, 1, -1, -1, -1},
            {0, 0, 0, -1, -1, 0, 0, 1, -1, -1, -1}}};
    /**
     * Each row is {input bit, window, keys..., 65535}. detectCombos walks back through the last
     * window history slots, newest first, skipping empty slots, and sets the bit once every key up
     * to the 65535 terminator matched in order. Keys are listed newest first, so {1024, 4, KEY_3,
     * KEY_9} fires when 9 and then 3 are pressed within the last four ticks. Rows are tried from
     * the last to the first and the first match wins, so longer sequences are checked before
     * shorter ones.
     */
    public static final int[][] comboTable = {{256, 3, KEY_5, KEY_5, 65535}, {512, 3, KEY_4, KEY_4, 65535},
            {1024, 4, KEY_3, KEY_9, 65535}, {2048, 4, KEY_6, KEY_9, 65535}, {4096, 4, KEY_9, KEY_9, 65535},
            {8192, 5, KEY_9, KEY_0, KEY_9, 65535}};
    /**
     * Indexed by the attacker's attackId from a -4 command. Columns 0 and 1 give the reaction
     * state and animation when the defender stands on the ground line, columns 2 and 3 when it is
     * airborne; column 5 selects whether checkCollisions spawns a spark, and every row here holds
     * 0 there. Reaction states are handler numbers in runAction, entered after the state 10 hit
     * freeze.
     */
    public static final int[][] hitResultTable = {{13, 14, 15, 18, 0, 0}, {13, 15, 15, 18, 0, 0},
            {16, 16, 16, 18, 0, 0}, {17, 16, 17, 18, 0, 0}, {18, 23, 19, 18, 0, 0}, {13, 15, 15, 18, 0, 0},
            {17, 17, 17, 19, 0, 0}, {16, 17, 16, 19, 0, 0}, {13, 14, 13, 14, 0, 0}, {17, 16, 17, 18, 0, 0},
            {13, 15, 16, 18, 0, 0}, {14, 17, 14, 19, 0, 0}, {13, 14, 13, 14, 0, 0}, {13, 14, 16, 18, 0, 0},
            {17, 17, 17, 19, 0, 0}, {22, 19, 22, 19, 0, 0}, {13, 15, 15, 19, 0, 0}};
    /**
     * The MIDlet that owns this canvas; exitGame calls its destroyApp and notifyDestroyed.
     */
    fury game;
    /**
     * run keeps looping only while this field refers to the running thread, so stopThread ends the
     * loop at its next check simply by clearing it.
     */
    Thread thread = null;
    Random random = new Random();
    Font font;
    /**
     * Index into fury.trackNames of the looping track, or -1 after stopMusic; playTrack(-1)
     * restarts it after a pause or when music is switched back on.
     */
    int currentTrack;
    Player player = null;
    DeviceControl deviceControl;
    /**
     * lastKeyCode holds the most recently pressed key until any key is released and drives held
     * actions such as walking. keyCode is the press seen in the current tick only; run copies it
     * from pendingKeyCode and resets pendingKeyCode, so a press reaches exactly one tick.
     */
    int lastKeyCode;
    int keyCode;
    int pendingKeyCode;
    int frameCount;
    int tickCount;
    /**
     * Current screen of the paint state machine; 15 is the live fight, and checkCollisions,
     * chooseAiAction and the pause key only act there.
     */
    int screenState;
    boolean goBack;
    /**
     * Shared scratch values whose meaning depends on the screen: menu cursor, a per-paint
     * countdown in paint cases 2, 16, 17, 25, 27 and 28, hero and page in the move help, and after
     * a match the winner's hero and the player's remaining hp.
     */
    int menuIndex;
    int columnIndex;
    int rowIndex;
    int enemyHp;
    /**
     * 0 for the multi-round mode that follows fury.storyOpponents, 1 for the run that carries
     * health between single-round fights and keeps a ranking, 3 for practice; code elsewhere
     * compares against exactly these values.
     */
    int gameMode;
    /**
     * Practice behaviour of the AI fighter, 0 to 5, set in drawDummyMenu and read by
     * chooseAiAction; 0 leaves the normal AI logic in charge.
     */
    int dummyBehaviour;
    /**
     * When 1 in practice, updatePracticeRefill keeps both charge meters full.
     */
    int powerMode;
    int reservedCounter;
    /**
     * Per side state of the practice health refill: whether refilling runs, and the countdown
     * before it starts.
     */
    boolean[] refilling = new boolean[2];
    int[] refillDelay = new int[2];
    /**
     * The persisted record as 21 ints: slots 0 to 4 hold ranking entries, 10 the music-off flag (1
     * means silent), 12 the setting that chooseAiAction and recordScore read, 14 to 16 the hero,
     * round count and health used to continue mode 1, and 17 to 20 the round count and three hero
     * health values read by the other continue path.
     */
    int[] savedData = new int[21];
    int highlightRow;
    /**
     * Left edge of the 176-pixel view inside the 256-pixel stage image; drawScene keeps it in 0 to
     * 80.
     */
    int cameraX;
    int prevCameraX;
    int heroId;
    int opponentId;
    /**
     * True while the player fighter stands to the right of the enemy; separateFighters only lets
     * the order change during frames flagged 0x800.
     */
    boolean fightersSwapped;
    int scoreTotal;
    int animFrame;
    /**
     * Ticks since the fight began; cleared when the start banner ends and used for the health
     * bonus in paint case 23.
     */
    int roundTicks;
    int roundCount;
    int[] roundsWon = new int[2];
    /**
     * Health carried between fights, indexed by hero on the team screen and using slot 0 in mode
     * 1; a negative value marks a hero as out, and stored values above 75 are turned into -1 when
     * loaded.
     */
    int[] heroHealth = new int[3];
    int maxHealth;
    boolean aiHasRead;
    /**
     * Pixels the stage is pushed down for one paint after a hard landing; drawScene clears it
     * after use.
     */
    int shakeOffset;
    int reservedInt;
    /**
     * Hit count per attacking side shown from 2 up; tryWalk and action11 reset the counter of the
     * side hitting the fighter that acts or lies down.
     */
    int[] comboHits = new int[2];
    /**
     * Full-screen effect drawn by drawScene in place of the stage: type 0 a single white frame,
     * type 1 for the 0x2000 move (12 steps), type 2 red and white for a knockout (8 steps).
     */
    boolean flashActive;
    int flashType;
    int flashTimer;
    /**
     * Ring buffers of the last eight per-tick presses for each side, with 0 for a tick without a
     * press; historyIndex points at the newest slot.
     */
    int[] inputHistoryP1 = new int[8];
    int[] inputHistoryP2 = new int[8];
    int historyIndex;
    /**
     * Top-left corner of the centred 176 by 208 board on the physical screen; every drawing helper
     * adds it, so layout code works in board coordinates.
     */
    int originY;
    int originX;
    /**
     * Per side action bits for the current tick: 1 and 2 from keys 4 and 5 held, 4, 8, 0x10, 0x20,
     * 0x40 and 0x80 from single presses, 0x100 to 0x2000 from combos, 0x4000 for a key 9 press and
     * 0x8000 while 9 is held. Rebuilt each tick and read by the handlers through side[cur].
     */
    int[] inputMask = new int[2];
    boolean reservedFlag;
    /**
     * Bitmap slots filled lazily by loadImage: 0 to 2 the fighter sheets and 3 the spark sheet
     * (all indexed by heroType), 4 the composed stage, 7 to 9 the portraits drawn in the HUD, 10
     * to 12 the large portraits, the rest screen art.
     */
    Image[] images = new Image[21];
    boolean paused;
    /**
     * Set during the start banner and after a knockout; updateGame then clears both input masks
     * after the AI has chosen, so no fighter can start an action.
     */
    boolean actionLocked;
    /**
     * True while pound is down; key input and history then go to side 1 instead of side 0,
     * provided that side's fighter is not AI-driven.
     */
    boolean hashHeld;
    /**
     * Per-tick queues, emptied in updateGame before the handlers run: drawOrder holds objects to
     * draw, attackerList objects whose frame has an active attack box and defenderList objects
     * whose frame can be hit. Each holds ten entries, the size of the object pool.
     */
    int[] drawOrder = new int[10];
    int drawCount;
    int[] defenderList = new int[10];
    int[] attackerList = new int[10];
    int attackerCount;
    int defenderCount;
    /**
     * Doubly linked list links for the ten object slots; each slot sits either in the free list or
     * in one of the two object lists, and its links refer to neighbours in that list only.
     */
    int[] prevLink = new int[10];
    int[] nextLink = new int[10];
    /**
     * Low 8 bits: nonzero means the slot is freed on the next walk of its list (handlers return 2
     * and markDone sets 2). Bits 8 and up hold the list number given to allocObject, which
     * freeObject reads back.
     */
    int[] objFlags = new int[10];
    /**
     * Handler number: runAction dispatches on it for list 0, and updateObjects has its own switch
     * for list 1.
     */
    int[] state = new int[10];
    /**
     * Index of the opposing fighter; projectiles copy their owner's partner as their target.
     */
    int[] partner = new int[10];
    /**
     * Draw order key, lower drawn first: 100 and 101 for fighters, with the one that lands a hit
     * raised to 101, and 102 for sparks and projectiles.
     */
    int[] priority = new int[10];
    // 16.16 定点坐标
    int[] posXFixed = new int[10];
    /**
     * Integer pixels derived from the fixed-point fields by a 16-bit shift. The ground line is y
     * 178, and 178 << 16 = 11665408 is the value used wherever an object is snapped to the floor.
     */
    int[] posX = new int[10];
    int[] posYFixed = new int[10];
    int[] posY = new int[10];
    /**
     * Per-tick velocity and acceleration in the same 16.16 units, e.g. 393216 is 6 pixels per
     * tick.
     */
    int[] velocityX = new int[10];
    int[] accelX = new int[10];
    int[] velocityY = new int[10];
    int[] accelY = new int[10];
    /**
     * Selects the animTable row and the sprite sheet images[heroType]: 0 to 2 for fighters, 3 for
     * sparks.
     */
    int[] heroType = new int[10];
    /**
     * updateAnimation restarts the script whenever animId differs from lastAnim, so setting
     * lastAnim to -1 forces a restart even when the id stays the same.
     */
    int[] animId = new int[10];
    int[] lastAnim = new int[10];
    int[] animCursor = new int[10];
    int[][] frameData = new int[10][];
    /**
     * Base sprite part and up to two overlay parts of the current frame, -1 for none; indices into
     * fury.spriteFrames used by drawSpriteFrame.
     */
    int[] spritePart = new int[10];
    int[] spriteOverlay1 = new int[10];
    int[] spriteOverlay2 = new int[10];
    /**
     * Hurtbox from the last -3 command, relative to the object's position and written for facing
     * 0; checkCollisions mirrors it for facing 1.
     */
    int[] hurtX = new int[10];
    int[] hurtY = new int[10];
    int[] hurtW = new int[10];
    int[] hurtH = new int[10];
    /**
     * Body box from fury.bodyBoxes, used to push fighters apart and to keep them inside the view.
     */
    int[] shapeX = new int[10];
    int[] shapeY = new int[10];
    int[] shapeW = new int[10];
    int[] shapeH = new int[10];
    /**
     * Attack box from the last -4 command; attackId selects the hitResultTable row.
     */
    int[] attackId = new int[10];
    int[] attackX = new int[10];
    int[] attackY = new int[10];
    int[] attackW = new int[10];
    int[] attackH = new int[10];
    /**
     * Extra ticks the current frame stays: a duration of 0 shows the frame for one tick, 2 for
     * three ticks.
     */
    int[] frameTimer = new int[10];
    /**
     * 0 when the object is left of its partner and looks toward larger x, 1 when mirrored; boxes,
     * setVelocity speeds and sprites flip on it.
     */
    int[] facing = new int[10];
    int[] isAi = new int[10];
    /**
     * Which inputMask entry and combo counter the object uses and which side it fights for;
     * projectiles inherit it and a reflected one flips it.
     */
    int[] side = new int[10];
    /**
     * Flags of the current frame from animTable plus bit 1 once the script reached -1. Bits used
     * here: 1 finished, 4 attack box active, 8 hittable, 0x10 event frame, 0x20 no body push, 0x40
     * guarding, 0x80 one hit per animation, 0x100 cancel window, 0x200 and 0x400 projectile cancel
     * and reflect, 0x800 may cross the opponent.
     */
    int[] actionFlags = new int[10];
    /**
     * Flags kept across frames: 2 buffered follow-up input, 4 already hit in this animation, 8
     * recently hit by a fighter, 0x10 owns a projectile in flight, 0x20 is a projectile, 0x40
     * threatened by a nearby attack or projectile.
     */
    int[] stateFlags = new int[10];
    /**
     * Row of fury.damageTable set by -7: column 0 is a clean hit's damage and column 1 the damage
     * through a guard.
     */
    int[] moveIndex = new int[10];
    /**
     * 75 is full health. A fighter is only knocked out once hp drops below 0; hpLag trails it down
     * by one per paint so the HUD can show recent damage in red.
     */
    int[] hp = new int[10];
    int[] hpLag = new int[10];
    /**
     * 0 to 42. Each special input adds 2 and each clean hit adds 4; updateGame caps it at 42, the
     * level that the 0x2000 move needs.
     */
    int[] chargeMeter = new int[10];
    /**
     * Reused per state: hit-freeze ticks left in state 10, remaining hold ticks in state 36, and
     * for a projectile the index of its owner.
     */
    int[] linked = new int[10];
    /**
     * In state 10, the state to resume and the input bits buffered during the freeze; for a
     * projectile, the end state and end animation it switches to when it hits or is cancelled.
     */
    int[] savedState = new int[10];
    int[] savedInput = new int[10];
    /**
     * Head, tail and size of list 0 (fighters) and list 1 (sparks and projectiles); -1 marks an
     * empty list.
     */
    int[] sideFirst = new int[2];
    int[] sideLast = new int[2];
    int[] sideCount = new int[2];
    /**
     * Head of the free slot list, -1 when none, and the number of slots in use.
     */
    int freeHead;
    int activeCount;
    /**
     * Object being processed; almost every helper works on cur instead of taking an index, so
     * callers set it first. checkCollisions and resolveKnockout reassign it to the defender.
     */
    int cur;
    int playerObj;
    int enemyObj;
    int tempValue;
    /**
     * Scratch values of updateAnimation; loadHurtbox and loadAttackBox read the command found at
     * decodedHero, decodedAnim and decodedCursor.
     */
    int decodedCmd;
    int decodedHero;
    int decodedAnim;
    int decodedCursor;
    int decodedShift;
    int tempIndex;
    int tempFlags;
    int tempCount;
    /**
     * Inputs of boxesOverlap: atk* holds the first box and hit* the second, both in stage
     * coordinates.
     */
    int atkX;
    int atkY;
    int atkW;
    int atkH;
    int hitX;
    int hitY;
    int hitW;
    int hitH;
    /**
     * Taken once when the canvas object is created.
     */
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    /**
     * Logical play area; all layout assumes 176 by 208, and originX and originY centre it on the
     * real screen.
     */
    int boardWidth = 176;
    int boardHeight = 208;
    int reservedX;
    int reservedY;
    Image bannerImage;
    /**
     * Temporary layout offsets that several screens set and reset around their drawing; they start
     * at 0 because the board is exactly 176 by 208.
     */
    int offsetX = boardWidth - 176 >> 1;
    int offsetY = boardHeight - 208 >> 1;
    public static final int[][] iconRects = {{0, 0, 17, 32}, {18, 0, 22, 32}, {40, 0, 22, 32}};

    /**
     * Builds the empty object pool, centres the board, makes sure the record store holds a record
     * and loads it into savedData before the first paint.
     */
    public GameCanvas(fury game) {
        this.game = game;
        initPools();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        screenState = 0;
        // Centring example: a 240 by 320 screen gives originX (240 - 176) >> 1 = 32 and originY
        // (320 - 208) >> 1 = 56.
        originX = screenWidth - 176 >> 1;
        originY = screenHeight - 208 >> 1;
        // 初始化数据存储 - 检查并创建RecordStore
        initStore();
        loadProgress();
        highlightRow = -1;
    }

    /**
     * Starts a new tick thread; since run checks thread identity, an older thread still running
     * stops at its next check.
     */
    synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    synchronized void stopThread() {
        thread = null;
    }

    /**
     * Each loop sleeps 140 ms, then under the canvas lock takes the pending key and runs one
     * simulation step. repaint is requested outside the lock so that paint, which is synchronized
     * too, can run between ticks.
     */
    public void run() {
        while (thread == Thread.currentThread()) {
            try {
                Thread.sleep(140);
            } catch (Exception e) {}
            synchronized (this) {
                keyCode = pendingKeyCode;
                pendingKeyCode = 0;
                updateGame();
            }
            repaint();
            // frameCount drives the blinking selection colour in drawMenuItems.
            frameCount++;
        }
    }

    public void showNotify() {}

    /**
     * Pauses a running fight when the canvas is hidden and stops the music; the pause menu opens
     * on its first item.
     */
    public synchronized void hideNotify() {
        if (screenState == 15 && !paused) {
            stopPlayer();
            paused = true;
            menuIndex = 0;
            columnIndex = 0;
        }
    }

    /**
     * One simulation step in a fixed order: key history, key bits, combos, AI choices, object
     * handlers, then fighter separation, body push and hit checks. All input bits must be complete
     * before updateObjects because the handlers read inputMask, and the draw and hit queues are
     * emptied just before it because the handlers refill them.
     */
    public void updateGame() {
        // KEY_FIRE_ALT during a fight opens the pause menu; keyCode is cleared so the pause menu
        // in paint does not take the same press as a selection.
        if (keyCode == KEY_FIRE_ALT && screenState == 15 && !paused) {
            stopPlayer();
            paused = true;
            menuIndex = 0;
            columnIndex = 0;
            rowIndex = 0;
            keyCode = 0;
        }
        // While paused nothing advances; paint keeps running the pause overlay.
        if (paused) {
            return;
        }
        roundTicks++;
        tickCount++;
        recordKeyHistory();
        inputMask[0] = 0;
        inputMask[1] = 0;
        mapKeysToInput();
        detectCombos();
        updateAutoActions();
        // Applied after chooseAiAction, so the AI is frozen by the lock as well as the keys.
        if (actionLocked) {
            inputMask[0] = 0;
            inputMask[1] = 0;
        }
        drawCount = 0;
        attackerCount = 0;
        defenderCount = 0;
        updateObjects();
        separateFighters();
        resolveBodyCollision();
        checkCollisions();
        // Caps applied after the hit checks, so a hit that pushes charge past 42 is trimmed in the
        // same tick.
        if (scoreTotal > 999999) {
            scoreTotal = 999999;
        }
        if (chargeMeter[playerObj] > 42) {
            chargeMeter[playerObj] = 42;
        }
        if (chargeMeter[enemyObj] > 42) {
            chargeMeter[enemyObj] = 42;
        }
    }

    /**
     * Draws the current screen and also advances the menu state machine: cases read this tick's
     * keyCode, may change screenState, and several count menuIndex down once per paint as a timer.
     * Where a case sets screenState before calling loadStateImages, the order matters, because
     * loadStateImages picks images by the new state.
     */
    public synchronized void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        clearScreen(graphics);
        switch (screenState) {
            // States 0 and 34 each show one blank white frame before the splash in state 2, which
            // starts with menuIndex at 30.
            case 0:
                drawBlankFrame(graphics);
                screenState = 34;
                break;
            case 2:
                drawBlankFrame(graphics);
                // Splash countdown: from 15 up the full image region is shown, below 15 four
                // cut-out pieces; a fire key or reaching -1 goes on to state 5.
                menuIndex--;
                offsetX = 28;
                offsetY = 28;
                if (menuIndex >= 0 && keyCode != KEY_FIRE && keyCode != KEY_FIRE_ALT) {
                    if (menuIndex < 15) {
                        drawImageClipped(graphics, images[20], 2 + offsetX, 10 + offsetY, 0, 70, 49, 51);
                        drawImageClipped(graphics, images[20], 2 + offsetX, 71 + offsetY, 49, 106, 70, 11);
                        drawImageClipped(graphics, images[20], 74 + offsetX, 53 + offsetY, 49, 70, 47, 36);
                        drawImageClipped(graphics, images[20], 44 + offsetX, 92 + offsetY, 49, 117, 74, 13);
                        break;
                    }
                    drawImageClipped(graphics, images[20], offsetX, 30 + offsetY, 0, 0, 120, 70);
                    break;
                }
                offsetX = 0;
                offsetY = 0;
                screenState = 5;
                break;
            // Enters the main menu: screenState becomes 6 before loadStateImages so the menu
            // images load, and track 1 starts looping.
            case 5:
                screenState = 6;
                loadStateImages();
                playTrack(1);
                menuIndex = 0;
                break;
            case 6:
                // Six wrapping items; fire leads to mode select (7), settings (9), move help (11),
                // ranking (10), about (12) or exit.
                if (keyCode == KEY_UP || keyCode == KEY_LEFT) {
                    menuIndex--;
                }
                if (keyCode == KEY_DOWN || keyCode == KEY_RIGHT) {
                    menuIndex++;
                }
                if (menuIndex < 0) {
                    menuIndex = 5;
                }
                if (menuIndex > 5) {
                    menuIndex = 0;
                }
                if (++animFrame > 2) {
                    animFrame = 0;
                }
                drawBoardFrame(graphics);
                drawImageClipped(graphics, images[18], (screenWidth - 134) / 2, 50, 0, 0, 134, 56);
                drawImageClipped(graphics, images[18], (screenWidth - 118) / 2, screenHeight - 32, 0, 56, 114, 7);
                drawImageClipped(graphics, images[18], (screenWidth - 118) / 2, screenHeight - 23, 0, 63, 114, 7);
                drawImageClipped(graphics, images[13], 30 + offsetX, screenHeight - screenHeight / 4 - 3 + offsetY,
                        animFrame * 9, 0, 9, 12);
                drawImageClipped(graphics, images[13], screenWidth - 30 - 9 + offsetX,
                        screenHeight - screenHeight / 4 - 3 + offsetY, animFrame * 9, 0, 9, 12);
                graphics.setColor(16777215);
                drawText(graphics, fury.startMenuItems[menuIndex], screenWidth / 2 + offsetX,
                        screenHeight - screenHeight / 4 - 8 + offsetY, 17);
                drawText(graphics, "V1.0", screenWidth - 40 + offsetX, 110 + offsetY, 17);
                if (keyCode != KEY_FIRE && keyCode != KEY_FIRE_ALT) {
                    break;
                }
                switch (menuIndex) {
                    case 0:
                        screenState = 7;
                        break;
                    case 1:
                        screenState = 9;
                        break;
                    case 2:
                        screenState = 11;
                        menuIndex = 0;
                        break;
                    case 3:
                        screenState = 10;
                        columnIndex = 0;
                        break;
                    case 4:
                        screenState = 12;
                        break;
                    case 5:
                        exitGame();
                        break;
                    default:
                        break;
                }
                break;
            // Mode select: item 0 uses gameMode 0 and goes to character select, item 1 uses
            // gameMode 1 with a fresh 75 health and the new-or-continue screen, item 2 starts
            // practice with the refill state cleared and the AI idle (dummyBehaviour 1).
            case 7:
                if (keyCode == KEY_UP) {
                    menuIndex--;
                }
                if (keyCode == KEY_DOWN) {
                    menuIndex++;
                }
                if (menuIndex < 0) {
                    menuIndex = 2;
                }
                if (menuIndex > 2) {
                    menuIndex = 0;
                }
                drawBoardFrame(graphics);
                for (int item = 0; item < 3; item++) {
                    drawSelectableText(graphics, fury.modeLabels[item], screenWidth / 2 + offsetX,
                            (screenHeight - 75) / 2 + item * 25 + offsetY, 17, item, 16776960);
                }
                if (keyCode == KEY_BACK) {
                    menuIndex = 0;
                    screenState = 6;
                }
                if (keyCode != KEY_FIRE && keyCode != KEY_FIRE_ALT) {
                    break;
                }
                switch (menuIndex) {
                    case 0:
                        gameMode = 0;
                        screenState = 19;
                        roundCount = 0;
                        break;
                    case 1:
                        gameMode = 1;
                        screenState = 29;
                        roundCount = 0;
                        heroHealth[0] = 75;
                        break;
                    case 2:
                        gameMode = 3;
                        screenState = 19;
                        dummyBehaviour = 1;
                        powerMode = 0;
                        refillDelay[0] = 0;
                        refillDelay[1] = 0;
                        refilling[0] = false;
                        refilling[1] = false;
                        break;
                    default:
                        break;
                }
                menuIndex = 0;
                break;
            case 8: {
                // Move-help demo: columnIndex is the hero and rowIndex the page, both 0 to 2. The
                // player fighter still runs through updateGame, so keys try moves while the text
                // is shown; Back frees images and marks all objects for freeing.
                if (keyCode == KEY_BACK) {
                    screenState = 5;
                    freeImages();
                    markAllDone();
                    flashActive = false;
                    return;
                }
                // Left and right walk through nine pages, three per hero; crossing into another
                // hero reloads through switchMoveHelpHero and state 33, which loads that hero's
                // sheet on the next paint.
                if (keyCode == KEY_LEFT && (columnIndex != 0 || rowIndex != 0)) {
                    rowIndex--;
                    if (rowIndex < 0) {
                        columnIndex--;
                        rowIndex = 2;
                        switchMoveHelpHero(graphics);
                        return;
                    }
                }
                if (keyCode == KEY_RIGHT && (columnIndex != 2 || rowIndex != 2)) {
                    rowIndex++;
                    if (rowIndex > 2) {
                        columnIndex++;
                        rowIndex = 0;
                        switchMoveHelpHero(graphics);
                        return;
                    }
                }
                drawStripedBackground(graphics);
                drawSprites(graphics);
                graphics.setColor(16777215);
                int pageOffset = 0;
                // Pages 0 and 1 show the same moveHelp lines for every hero; page 2 shows seven
                // hero-specific lines, e.g. hero 1 reads entries 14 + 7 = 21 to 27.
                if (rowIndex == 2) {
                    pageOffset = columnIndex * 7;
                }
                offsetY = 24;
                for (int line = 0; line < 7; line++) {
                    drawText(graphics, fury.moveHelp[rowIndex * 7 + line + pageOffset], 20 + offsetX,
                            line * 16 + offsetY, 20);
                }
                if (rowIndex != 0 || columnIndex != 0) {
                    drawText(graphics, " <-", 0, screenHeight - 15 - offsetY * 3, 20);
                }
                if (rowIndex != 2 || columnIndex != 2) {
                    drawText(graphics, "-> ", screenWidth, screenHeight - 15 - offsetY * 3, 24);
                }
                offsetY = 0;
                // Kept full on every paint so the 0x2000 move can always be tried in the demo.
                chargeMeter[playerObj] = 42;
                if (keyCode != KEY_FIRE && keyCode != KEY_FIRE_ALT) {
                    break;
                }
                // Fire cycles to the next hero and resets the fighter idle at x 30 on the ground
                // line; 1966080 is 30 << 16.
                screenState = 33;
                freeImages();
                drawLoadingScreen(graphics);
                columnIndex++;
                if (columnIndex > 2) {
                    columnIndex = 0;
                }
                state[playerObj] = 0;
                animId[playerObj] = 0;
                posYFixed[playerObj] = 11665408;
                posY[playerObj] = 178;
                posXFixed[playerObj] = 1966080;
                posX[playerObj] = 30;
                heroType[playerObj] = columnIndex;
                break;
            }
            case 9:
                // Settings: key 1 switches music at once, key 2 flips savedData[12], and Back
                // writes savedData to the store.
                if (keyCode == KEY_1) {
                    toggleMusic();
                }
                if (keyCode == KEY_2) {
                    savedData[12] ^= 1;
                }
                if (keyCode == KEY_BACK) {
                    screenState = 6;
                    saveProgress();
                }
                drawBoardFrame(graphics);
                graphics.setColor(16777215);
                drawText(graphics, "设置", screenWidth / 2 + offsetX, 30 + offsetY, 17);
                drawSideIcons(graphics, 30 + offsetY);
                drawText(graphics, "1.", screenWidth / 4 - 10 + offsetX, screenHeight / 4 + 25 + offsetY, 20);
                drawText(graphics, fury.settingLabels[0], screenWidth / 4 + offsetX, screenHeight / 4 + 25 + offsetY,
                        20);
                drawText(graphics, fury.onOffLabels[savedData[10]], screenWidth / 2 + 16 + offsetX,
                        screenHeight / 4 + 25 + offsetY, 20);
                drawText(graphics, "2.", screenWidth / 4 - 10 + offsetX, screenHeight / 4 + 45 + offsetY, 20);
                drawText(graphics, fury.settingLabels[2], screenWidth / 4 + offsetX, screenHeight / 4 + 45 + offsetY,
                        20);
                drawText(graphics, fury.difficultyLabels[savedData[12]], screenWidth / 2 + 16 + offsetX,
                        screenHeight / 4 + 45 + offsetY, 20);
                break;
            case 10: {
                // Ranking page: each entry holds the round count in the low 16 bits, savedData[12]
                // in bit 16 and, for mode 1, the hero from bit 24, which selects the portrait
                // images[7 + hero].
                if (keyCode == KEY_BACK) {
                    screenState = 6;
                    highlightRow = -1;
                }
                drawBoardFrame(graphics);
                graphics.setColor(16777215);
                drawText(graphics, "排行榜", screenWidth / 2 + offsetX, 30 + offsetY, 17);
                drawSideIcons(graphics, 30 + offsetY);
                int pageOffset = columnIndex * 5;
                offsetX = 18;
                offsetY = 40;
                for (int rank = 0; rank < 5; rank++) {
                    graphics.setColor(16777215);
                    int entry = savedData[0 + rank + pageOffset];
                    fillRect(graphics, 27 + offsetX, 10 + rank * 25 + offsetY, 23, 23, 16777215);
                    drawImageClipped(graphics, images[7 + (entry >> 24 & 0xff)], 28 + offsetX,
                            11 + rank * 25 + offsetY, 0, 0, 21, 21);
                    drawText(graphics, fury.difficultyLabels[entry >> 16 & 1], 53 + offsetX, 13 + rank * 25 + offsetY,
                            20);
                    drawText(graphics, "" + (entry & 0xffff), 115 + offsetX, 13 + rank * 25 + offsetY, 24);
                }
                offsetY = 0;
                offsetX = 0;
                break;
            }
            case 11:
                clearScreen(graphics);
                if (keyCode == KEY_BACK) {
                    menuIndex = 2;
                    screenState = 6;
                }
                screenState = 33;
                // Move-help set-up. The second object goes into list 1 in state 2, whose handler
                // does nothing and queues no draw, so it stays invisible at x 276 while serving as
                // the player's partner for facing and distance checks.
                enemyObj = allocObject(2, 1, 100, 0, 276, 178, 0);
                isAi[enemyObj] = 1;
                side[enemyObj] = 1;
                facing[enemyObj] = 1;
                chargeMeter[enemyObj] = 0;
                loadBodyShape(0, enemyObj);
                playerObj = allocObject(0, 0, 101, 0, 30, 178, 0);
                isAi[playerObj] = 0;
                side[playerObj] = 0;
                chargeMeter[playerObj] = 0;
                facing[playerObj] = 1;
                loadBodyShape(0, playerObj);
                cameraX = 0;
                prevCameraX = 0;
                actionLocked = false;
                partner[playerObj] = enemyObj;
                partner[enemyObj] = playerObj;
                // Images are dropped and the loading screen shown here; state 33 loads the sheet
                // for hero 0 on the next paint.
                freeImages();
                drawLoadingScreen(graphics);
                columnIndex = 0;
                rowIndex = 0;
                break;
            case 12:
                if (keyCode == KEY_BACK || keyCode == KEY_FIRE) {
                    menuIndex = 4;
                    screenState = 6;
                }
                drawBoardFrame(graphics);
                graphics.setColor(16777215);
                drawText(graphics, "关于我们", screenWidth / 2 + offsetX, 30 + offsetY, 17);
                drawSideIcons(graphics, 30 + offsetY);
                drawText(graphics, fury.aboutLines[0], screenWidth / 2, screenHeight / 4 + 20 + offsetY, 17);
                drawText(graphics, fury.aboutLines[1], screenWidth / 2, screenHeight / 4 + 40 + offsetY, 17);
                drawText(graphics, fury.aboutLines[2], screenWidth / 2, screenHeight / 4 + 60 + offsetY, 17);
                drawText(graphics, fury.aboutLines[3], screenWidth / 2, screenHeight / 4 + 80 + offsetY, 17);
                break;
            case 15:
                // Live fight. In practice the refill runs once per paint rather than per tick, so
                // its 50-step delay counts paints.
                drawScene(graphics);
                drawSprites(graphics);
                drawHud(graphics);
                if (gameMode != 3) {
                    drawPauseMenu(graphics);
                    break;
                }
                drawDummyMenu(graphics);
                updatePracticeRefill(playerObj);
                updatePracticeRefill(enemyObj);
                break;
            case 16:
                // Round start: menuIndex counts down from 15, the banner images[6] shows while it
                // is 2 to 6, and at -1 the tick counter resets, inputs unlock and the fight state
                // begins.
                drawScene(graphics);
                drawSprites(graphics);
                drawHud(graphics);
                menuIndex--;
                if (menuIndex > 1 && menuIndex < 7) {
                    drawImageClipped(graphics, images[6], (screenWidth - 42) / 2 + offsetX,
                            screenHeight / 2 - 10 + offsetY, 0, 0, 42, 20);
                }
                if (menuIndex < 0) {
                    roundTicks = 0;
                    screenState = 15;
                    actionLocked = false;
                    unloadImage(6);
                }
                break;
            case 17:
                // After a knockout menuIndex counts down from 100; once either fighter is back in
                // animation 0 it is cut to 30, the banner images[5] shows above 5, and at -1 the
                // round is decided.
                drawScene(graphics);
                drawSprites(graphics);
                drawHud(graphics);
                menuIndex--;
                if (animId[playerObj] == 0 || animId[enemyObj] == 0 || menuIndex < 30) {
                    if (menuIndex > 30) {
                        menuIndex = 30;
                    }
                    if (menuIndex > 5) {
                        drawImageClipped(graphics, images[5], (screenWidth - 42) / 2 + offsetX,
                                screenHeight / 2 - 10 + offsetY, 0, 0, 42, 20);
                    }
                }
                if (menuIndex < 0) {
                    unloadImage(5);
                    // In gameMode 0 another round starts until one side has three wins; otherwise
                    // the match ends in state 23 with columnIndex set to the winner's hero and
                    // rowIndex to the player's hp, negative when the player lost.
                    if (roundsWon[0] < 3 && roundsWon[1] < 3 && gameMode == 0) {
                        screenState = 22;
                        break;
                    }
                    screenState = 23;
                    if (hp[playerObj] >= 0) {
                        columnIndex = heroType[playerObj];
                    } else {
                        columnIndex = heroType[enemyObj];
                    }
                    rowIndex = hp[playerObj];
                    enemyHp = hp[enemyObj];
                }
                break;
            case 18:
                screenState = 20;
                loadStateImages();
                menuIndex = 0;
                break;
            case 19:
                // Character select with three wrapping choices; fire stores the choice in heroId
                // and goes to opponent choice (26).
                if (keyCode == KEY_BACK) {
                    screenState = 7;
                    menuIndex = 0;
                }
                if (keyCode == KEY_LEFT) {
                    menuIndex--;
                }
                if (keyCode == KEY_RIGHT) {
                    menuIndex++;
                }
                if (menuIndex < 0) {
                    menuIndex = 2;
                }
                if (menuIndex > 2) {
                    menuIndex = 0;
                }
                if (keyCode != KEY_FIRE && keyCode != KEY_FIRE_ALT) {
                    drawStripedBackground(graphics);
                    // Per-hero offsets place each large portrait against the right edge above the
                    // lower third; the last two drawRect calls draw a double yellow frame around
                    // the chosen icon, 50 pixels apart per item.
                    int[] portraitRight = {84, 87, 84};
                    int[] portraitUp = {79, 82, 84};
                    drawImageClipped(graphics, images[10 + menuIndex], screenWidth - portraitRight[menuIndex],
                            screenHeight / 3 * 2 - portraitUp[menuIndex], 0, 0, images[10 + menuIndex].getWidth(),
                            images[10 + menuIndex].getHeight());
                    int[][] portraitOrder = {{8, 7, 9}, {7, 9, 8}, {9, 8, 7}};
                    graphics.setColor(16777215);
                    int iconX = 20;
                    int iconY = screenHeight - 35 - 20;
                    drawText(graphics, fury.characterNames[menuIndex], 25, 70 + offsetY, 20);
                    drawImageClipped(graphics, images[10], iconX, iconY, 17, 0, 35, 35);
                    drawRect(graphics, iconX - 1, iconY - 1, 37, 37, 16777215);
                    drawImageClipped(graphics, images[11], iconX + 50, iconY, 39, 0, 35, 35);
                    drawRect(graphics, iconX + 50 - 1, iconY - 1, 37, 37, 16777215);
                    drawImageClipped(graphics, images[12], iconX + 100, iconY, 40, 9, 35, 35);
                    drawRect(graphics, iconX + 100 - 1, iconY - 1, 37, 37, 16777215);
                    drawRect(graphics, iconX - 1 + 50 * menuIndex, iconY - 1, 37, 37, 16776960);
                    drawRect(graphics, iconX - 2 + 50 * menuIndex, iconY - 2, 39, 39, 16776960);
                    break;
                }
                heroId = menuIndex;
                unloadImage(18);
                screenState = 26;
                break;
            case 20: {
                // Team screen: the cursor moves over the three heroes and their carried health
                // bars.
                if (keyCode == KEY_BACK) {
                    screenState = 7;
                    menuIndex = 0;
                }
                int direction = 0;
                if (keyCode == KEY_UP) {
                    direction = -1;
                }
                if (keyCode == KEY_DOWN) {
                    direction = 1;
                }
                // With no key the cursor still moves on when it rests on a defeated hero. The loop
                // below needs at least one hero with health 0 or more, otherwise it never ends.
                if (direction == 0 && heroHealth[menuIndex] < 0) {
                    direction = 1;
                }
                // 跳过已被击败（体力为负）的角色
                do {
                    menuIndex += direction;
                    if (menuIndex < 0) {
                        menuIndex = 2;
                    }
                    if (menuIndex > 2) {
                        menuIndex = 0;
                    }
                } while (heroHealth[menuIndex] < 0);
                // Fire is taken only on a hero still standing; each bar is heroHealth pixels wide,
                // 75 at most inside a 77-pixel frame.
                if (keyCode != KEY_FIRE && (keyCode != KEY_FIRE_ALT || heroHealth[menuIndex] < 0)) {
                    drawStripedBackground(graphics);
                    drawImageClipped(graphics, images[17], 9, 16, 0, 0, 176, 156);
                    drawMenuItems(graphics);
                    graphics.setColor(16777215);
                    drawText(graphics, fury.messages[9] + roundCount, 110 + offsetX, 0 + offsetY, 24);
                    for (int hero = 0; hero < 3; hero++) {
                        drawRect(graphics, 35 + offsetX, 42 + hero * 32 + offsetY, 77, 7, 16777215);
                        fillRect(graphics, 36 + offsetX, 43 + hero * 32 + offsetY, heroHealth[hero], 5, 16776960);
                    }
                    break;
                }
                heroId = menuIndex;
                screenState = 26;
                break;
            }
            case 21:
                // Creates both fighters in list 0, enemy first, at x 158 and 98, links them as
                // partners, starts the opponent's track and falls through into the round set-up of
                // case 22.
                enemyObj = allocObject(0, 0, 100, opponentId, 158, 178, 0);
                isAi[enemyObj] = 1;
                side[enemyObj] = 1;
                chargeMeter[enemyObj] = 0;
                loadBodyShape(opponentId, enemyObj);
                playerObj = allocObject(0, 0, 101, heroId, 98, 178, 0);
                isAi[playerObj] = 0;
                side[playerObj] = 0;
                chargeMeter[playerObj] = 0;
                loadBodyShape(heroId, playerObj);
                partner[playerObj] = enemyObj;
                partner[enemyObj] = playerObj;
                playTrack(3 + opponentId);
                // 继续进入回合初始化
            case 22:
                // Round set-up shared by first and later rounds: resetUnits restores positions and
                // health, the camera starts at (256 - 176) / 2 = 40, inputs stay locked and the
                // start banner counts down from 15.
                fightersSwapped = false;
                actionLocked = true;
                resetUnits();
                cameraX = (256 - boardWidth) / 2;
                menuIndex = 15;
                screenState = 16;
                loadStateImages();
                break;
            case 23:
                // Ends a match. When the player won (rowIndex >= 0) roundCount goes up; in
                // gameMode 1 the remaining hp plus a time bonus becomes the next fight's health,
                // the run is saved for continuing, and the next opponent is picked in state 26.
                stopMusic();
                freeImages();
                markAllDone();
                screenState = 24;
                if (rowIndex >= 0) {
                    roundCount++;
                    if (gameMode == 1) {
                        // Bonus is (900 - roundTicks) / 30 with a floor of 20, e.g. 100 ticks give
                        // 26 and anything above 300 ticks gives 20; with 40 hp left and a bonus of
                        // 26 the next fight starts at 66, and the sum is capped at 75.
                        int bonus = (900 - roundTicks) / 30;
                        if (bonus < 20) {
                            bonus = 20;
                        }
                        heroHealth[0] = rowIndex;
                        heroHealth[0] += bonus;
                        if (heroHealth[0] >= 75) {
                            heroHealth[0] = 75;
                        }
                        screenState = 26;
                        savedData[14] = heroId;
                        savedData[15] = roundCount;
                        savedData[16] = rowIndex;
                        saveProgress();
                        break;
                    }
                    screenState = 24;
                }
                break;
            case 24:
                // Starts the result screen: track 2 plays once (loop count 1) and the screen lasts
                // 100 paints unless fire is pressed.
                screenState = 25;
                startMidi(2, 1);
                loadStateImages();
                menuIndex = 100;
                break;
            case 25:
                // Shows the winner's large portrait and text; the ending text replaces the two win
                // lines when the player won in gameMode 0 with roundCount at 2 or more.
                drawBorders(graphics);
                loadImage(10 + columnIndex);
                drawImageClipped(graphics, images[10 + columnIndex], screenWidth / 2,
                        124 - images[10 + columnIndex].getHeight(), 0, 0, images[10 + columnIndex].getWidth(),
                        images[10 + columnIndex].getHeight());
                graphics.setColor(16777215);
                if (gameMode == 0 && rowIndex >= 0 && roundCount >= 2) {
                    drawText(graphics, fury.endingTexts[columnIndex], 5 + offsetX, 130 + offsetY, 20);
                } else {
                    drawText(graphics, fury.winMessages[columnIndex * 2], 5 + offsetX, 130 + offsetY, 20);
                    drawText(graphics, fury.winMessages[columnIndex * 2 + 1], 5 + offsetX, 146 + offsetY, 20);
                }
                menuIndex--;
                if (menuIndex >= 0 && keyCode != KEY_FIRE && keyCode != KEY_FIRE_ALT) {
                    break;
                }
                // A win before roundCount reaches 2 goes on to the next opponent; a loss, or a win
                // from roundCount 2 on, goes to the closing message in state 28.
                if (rowIndex >= 0) {
                    if (roundCount >= 2) {
                        menuIndex = 40;
                        screenState = 28;
                    } else {
                        screenState = 26;
                    }
                } else {
                    menuIndex = 40;
                    screenState = 28;
                }
                freeImages();
                break;
            case 26:
                // Picks the next opponent: gameMode 0 reads it from fury.storyOpponents by hero
                // and round; otherwise, unless aiHasRead is set, the low 8 bits of a random int
                // give 0 for 0 to 81, 1 for 82 to 163 and 2 for 164 to 255.
                if (gameMode == 0) {
                    opponentId = fury.storyOpponents[heroId][roundCount];
                } else if (!aiHasRead) {
                    int roll = random.nextInt() & 0xff;
                    if (roll < 82) {
                        opponentId = 0;
                    } else if (roll < 164) {
                        opponentId = 1;
                    } else {
                        opponentId = 2;
                    }
                }
                roundsWon[0] = 0;
                roundsWon[1] = 0;
                stopMusic();
                menuIndex = 20;
                screenState = 27;
                loadStateImages();
                break;
            case 27:
                // Versus screen: the player's portrait is mirrored (8192 is a horizontal flip) on
                // the left and the opponent's drawn on the right, with both names and a centre
                // text drawn twice one pixel apart as a shadow. menuIndex counts up from 20 and
                // any key, or passing 3000 paints, goes to fighter creation.
                if (gameMode == 1) {
                    graphics.setColor(16777215);
                    drawText(graphics, fury.messages[9] + roundCount, 110 + offsetX, 10 + offsetY, 24);
                }
                drawStripedBackground(graphics);
                drawImageDirect(graphics, images[10 + heroId], 0, screenHeight - 70 - images[10 + heroId].getHeight(),
                        0, 0, images[10 + heroId].getWidth(), images[10 + heroId].getHeight(), 8192);
                drawImageClipped(graphics, images[10 + opponentId], screenWidth - images[10 + opponentId].getWidth(),
                        screenHeight - 70 - images[10 + opponentId].getHeight(), 0, 0,
                        images[10 + opponentId].getWidth(), images[10 + opponentId].getHeight());
                if (menuIndex > 15) {
                    graphics.setColor(255, 255, 255);
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    drawText(graphics, fury.characterNames[heroId], 40, 160, 17);
                    drawText(graphics, fury.characterNames[opponentId], 136, 160, 17);
                    graphics.setClip(0, screenHeight / 2, screenWidth, 18);
                    drawText(graphics, "对", screenWidth / 2 - 1, 156, 17);
                    graphics.setColor(255, 0, 0);
                    drawText(graphics, "对", screenWidth / 2, 157, 17);
                }
                menuIndex++;
                if (menuIndex <= 3000 && keyCode != KEY_FIRE && keyCode == 0) {
                    break;
                }
                drawLoadingScreen(graphics);
                freeImages();
                screenState = 21;
                break;
            case 28:
                // Closing message for 40 paints or until fire, then recordScore returns to the
                // main menu.
                graphics.setColor(16777215);
                drawText(graphics, fury.messages[5], 88 + offsetX, 104 + offsetY, 17);
                menuIndex--;
                if (menuIndex >= 0 && keyCode != KEY_FIRE) {
                    break;
                }
                drawLoadingScreen(graphics);
                freeImages();
                recordScore(graphics);
                break;
            case 29:
                // New or continue for gameMode 1: item 0 starts at round 0 with 75 health through
                // character select, item 1 shows the saved run in state 30. For any other gameMode
                // both items go to the team screen, item 1 restoring roundCount and per-hero
                // health from savedData 17 to 20.
                if (keyCode == KEY_UP || keyCode == KEY_DOWN) {
                    menuIndex++;
                    menuIndex &= 1;
                }
                drawBoardFrame(graphics);
                for (int item = 0; item < 2; item++) {
                    drawSelectableText(graphics, fury.messages[7 + item], 60 + offsetX, item * 30 + 40 + offsetY,
                            17, item, 16776960);
                }
                if (keyCode == KEY_BACK) {
                    menuIndex = 0;
                    screenState = 7;
                }
                if (keyCode != KEY_FIRE && keyCode != KEY_FIRE_ALT) {
                    break;
                }
                if (menuIndex == 0) {
                    goBack = false;
                    if (gameMode == 1) {
                        screenState = 19;
                        roundCount = 0;
                        heroHealth[0] = 75;
                    } else {
                        screenState = 18;
                        roundCount = 0;
                        heroHealth[0] = 75;
                        heroHealth[1] = 75;
                        heroHealth[2] = 75;
                        maxHealth = 75;
                        aiHasRead = false;
                    }
                } else {
                    goBack = false;
                    if (gameMode == 1) {
                        screenState = 30;
                    } else {
                        screenState = 18;
                        roundCount = savedData[17];
                        heroHealth[0] = savedData[18];
                        if (heroHealth[0] > 75) {
                            heroHealth[0] = -1;
                        }
                        heroHealth[1] = savedData[19];
                        if (heroHealth[1] > 75) {
                            heroHealth[1] = -1;
                        }
                        heroHealth[2] = savedData[20];
                        if (heroHealth[2] > 75) {
                            heroHealth[2] = -1;
                        }
                        maxHealth = 75;
                        aiHasRead = false;
                    }
                }
                menuIndex = 0;
                break;
            case 30:
                // Shows the saved mode 1 run (portrait, round count, health bar) and on fire
                // resumes it at opponent choice; a saved health above 75 is treated as -1.
                if (keyCode == KEY_BACK) {
                    menuIndex = 0;
                    screenState = 29;
                }
                if (keyCode == KEY_FIRE) {
                    roundCount = savedData[15];
                    heroHealth[0] = savedData[16];
                    if (heroHealth[0] > 75) {
                        heroHealth[0] = -1;
                    }
                    heroId = savedData[14];
                    screenState = 26;
                }
                graphics.setColor(16777215);
                drawText(graphics, fury.messages[9] + savedData[15], 60 + offsetX, 50 + offsetY, 20);
                fillRect(graphics, 20 + offsetX, 50 + offsetY, 20, 21, 16777215);
                drawImageClipped(graphics, images[7 + savedData[14]], 21 + offsetX, 51 + offsetY, 0, 0, 18, 19);
                drawRect(graphics, 20 + offsetX, 80 + offsetY, 77, 7, 16777215);
                fillRect(graphics, 21 + offsetX, 81 + offsetY, savedData[16], 5, 16776960);
                break;
            case 31:
                if (keyCode == KEY_BACK) {
                    menuIndex = 0;
                    screenState = 29;
                }
                break;
            case 33:
                // Loading step of the move-help demo: loads the sheet of hero columnIndex, then
                // shows the demo screen.
                screenState = 8;
                loadImage(0 + columnIndex);
                break;
            case 34:
                drawBlankFrame(graphics);
                screenState = 2;
                menuIndex = 30;
                loadStateImages();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a 176 by 208 frame from one 88 by 104 quadrant of images[17] drawn four times: as is,
     * mirrored left-right (8192), mirrored top-bottom (16384) and turned by 180 degrees.
     */
    public void drawBoardFrame(Graphics graphics) {
        drawImageClipped(graphics, images[17], 0, 0, 0, 0, 88, 104);
        drawImageDirect(graphics, images[17], 88, 0, 0, 0, 88, 104, 8192);
        drawImageDirect(graphics, images[17], 0, 104, 0, 0, 88, 104, 16384);
        drawImageDirect(graphics, images[17], 88, 104, 0, 0, 88, 104, 180);
    }

    /**
     * Places the player at x 98 and the enemy at x 158 on the ground line facing each other, idle
     * and at full health, except that in gameMode 1 the player starts with the carried
     * heroHealth[0]. Both the pixel and the fixed-point fields are set so they agree.
     */
    public void resetUnits() {
        posX[playerObj] = 98;
        posXFixed[playerObj] = posX[playerObj] << 16;
        posY[playerObj] = 178;
        posYFixed[playerObj] = 11665408;
        facing[playerObj] = 0;
        stateFlags[playerObj] = 0;
        state[playerObj] = 0;
        animId[playerObj] = 0;
        posX[enemyObj] = 158;
        posXFixed[enemyObj] = posX[enemyObj] << 16;
        posY[enemyObj] = 178;
        posYFixed[enemyObj] = 11665408;
        facing[enemyObj] = 1;
        stateFlags[enemyObj] = 0;
        state[enemyObj] = 0;
        animId[enemyObj] = 0;
        if (gameMode == 1) {
            hp[playerObj] = heroHealth[0];
            hpLag[playerObj] = heroHealth[0];
        } else {
            hp[playerObj] = 75;
            hpLag[playerObj] = 75;
        }
        hp[enemyObj] = 75;
        hpLag[enemyObj] = 75;
    }

    /**
     * Four bands at the top and the same four mirrored at the bottom, sized 1/21, 1/18, 1/18 and
     * 1/14 of the screen height and darkening toward the middle.
     */
    public void drawStripedBackground(Graphics graphics) {
        fillRect(graphics, 0, 0, screenWidth, screenHeight / 21, 2631848);
        fillRect(graphics, 0, screenHeight / 21, screenWidth, screenHeight / 18, 2105464);
        fillRect(graphics, 0, screenHeight / 21 + screenHeight / 18, screenWidth, screenHeight / 18, 1579064);
        fillRect(graphics, 0, screenHeight / 21 + 2 * screenHeight / 18, screenWidth, screenHeight / 14, 526360);
        fillRect(graphics, 0, screenHeight - screenHeight / 21, screenWidth, screenHeight / 21, 2631848);
        fillRect(graphics, 0, screenHeight - screenHeight / 21 - screenHeight / 18, screenWidth, screenHeight / 18,
                2105464);
        fillRect(graphics, 0, screenHeight - screenHeight / 21 - 2 * screenHeight / 18, screenWidth,
                screenHeight / 18, 1579064);
        fillRect(graphics, 0, screenHeight - screenHeight / 21 - 2 * screenHeight / 18 - screenHeight / 14,
                screenWidth, screenHeight / 14, 526360);
    }

    /**
     * Result-screen layout: a black board, three stacked colour blocks on the left, a column and
     * two panels on the right, and thin bars at y 124 and y 205.
     */
    public void drawBorders(Graphics graphics) {
        fillRect(graphics, 0, 0, boardWidth, boardHeight, 0);
        fillRect(graphics, 0, 0, 72, 40, 3355647);
        fillRect(graphics, 0, 42, 72, 40, 13369344);
        fillRect(graphics, 0, 84, 72, 40, 13369599);
        fillRect(graphics, 75, 0, 25, 124, 16750848);
        fillRect(graphics, 102, 0, 75, 24, 16777215);
        fillRect(graphics, 102, 27, 75, 97, 13434675);
        fillRect(graphics, 0, 124, 176, 3, 16750899);
        fillRect(graphics, 0, 205, 176, 3, 16750899);
    }

    /**
     * Reloads the demo for hero columnIndex: images are dropped, the loading screen drawn and the
     * fighter reset idle at x 30 on the ground line; state 33 loads the new sheet on the next
     * paint.
     */
    public void switchMoveHelpHero(Graphics graphics) {
        screenState = 33;
        freeImages();
        drawLoadingScreen(graphics);
        state[playerObj] = 0;
        animId[playerObj] = 0;
        posYFixed[playerObj] = 11665408;
        posY[playerObj] = 178;
        posXFixed[playerObj] = 1966080;
        posX[playerObj] = 30;
        heroType[playerObj] = columnIndex;
    }

    /**
     * savedData[10] is the music-off flag: going to 1 stops and closes the player, going to 0
     * restarts the last track unless paused. Only memory changes here; the settings screen saves
     * on Back.
     */
    public void toggleMusic() {
        if (savedData[10] == 0) {
            savedData[10] = 1;
            stopPlayer();
            releasePlayer();
        } else {
            savedData[10] = 0;
            if (!paused) {
                playTrack(-1);
            }
        }
    }

    /**
     * Lists the three heroes, each with a framed icon; the frame under menuIndex cycles through
     * three yellow shades and white as frameCount & 3 runs 0 to 3.
     */
    public void drawMenuItems(Graphics graphics) {
        for (int hero = 0; hero < 3; hero++) {
            drawSelectableText(graphics, fury.characterNames[hero], 30 + offsetX, 24 + hero * 30 + offsetY, 20, hero,
                    16776960);
            int color = 16777215;
            if (menuIndex == hero) {
                if ((frameCount & 3) == 0) {
                    color = 16776960;
                } else if ((frameCount & 3) == 1) {
                    color = 16777040;
                } else if ((frameCount & 3) == 2) {
                    color = 16777120;
                }
            }
            fillRect(graphics, 6 + offsetX, 23 + hero * 30 + offsetY, 22, 23, color);
            drawImageClipped(graphics, images[7 + hero * 2], 8 + offsetX, 25 + hero * 30 + offsetY, 0, 0, 18, 19);
        }
    }

    /**
     * Advances animFrame 0, 1, 2 and draws that 9-pixel-wide frame of images[13] at both sides of
     * row y.
     */
    public void drawSideIcons(Graphics graphics, int y) {
        if (++animFrame > 2) {
            animFrame = 0;
        }
        drawImageClipped(graphics, images[13], screenWidth / 5 + offsetX, y, animFrame * 9, 0, 9, 12);
        drawImageClipped(graphics, images[13], screenWidth - screenWidth / 5 - 12 + offsetX, y, animFrame * 9, 0, 9,
                12);
    }

    /**
     * Recentres the camera on the fighters, then draws either a full-screen effect in place of the
     * stage, or the stage slice, ground shadows and same-hero markers.
     */
    public void drawScene(Graphics graphics) {
        prevCameraX = cameraX;
        // Midpoint of both fighters minus half the board, e.g. fighters at 98 and 158 give (98 +
        // 158 - 176) >> 1 = 40; the clamp to 0..80 keeps the view inside the 256-pixel stage.
        cameraX = posX[playerObj] + posX[enemyObj] - boardWidth >> 1;
        if (cameraX > 256 - boardWidth) {
            cameraX = 256 - boardWidth;
        } else if (cameraX < 0) {
            cameraX = 0;
        }
        // Effect timers count per paint. Type 1 starts at 12: at 11 and 10 images[19] is tiled in
        // four orientations, at 9 the board is white, and from 8 the normal stage shows while it
        // runs out. Type 2 alternates red on odd and white on even values.
        if (flashActive) {
            if (flashType == 0) {
                flashActive = false;
                fillRect(graphics, 0, 0, boardWidth, 160, 16777215);
                return;
            }
            if (flashType == 1) {
                flashTimer--;
                if (flashTimer <= 0) {
                    flashActive = false;
                }
                if (flashTimer > 8 && flashTimer < 20) {
                    if (flashTimer > 9) {
                        drawImageDirect(graphics, images[19], 0, 0, 0, 0, 88, 104, 16384);
                        drawImageClipped(graphics, images[19], 0, 104, 0, 0, 88, 104);
                        drawImageDirect(graphics, images[19], 88, 0, 0, 0, 88, 104, 180);
                        drawImageDirect(graphics, images[19], 88, 104, 0, 0, 88, 104, 8192);
                    } else {
                        fillRect(graphics, 0, 0, 176, 208, 16777215);
                    }
                    return;
                }
            } else if (flashType == 2) {
                flashTimer--;
                if (flashTimer <= 0) {
                    flashActive = false;
                }
                if ((flashTimer & 1) != 0) {
                    fillRect(graphics, 0, 0, boardWidth, boardHeight, 16711680);
                    return;
                }
                fillRect(graphics, 0, 0, boardWidth, boardHeight, 16777215);
                return;
            }
        }
        // The stage is cut at cameraX; shakeOffset moves it down for one paint and is then
        // cleared.
        drawImageClipped(graphics, images[4], 0, 0 + shakeOffset, cameraX, 0, boardWidth, 208 - shakeOffset);
        shakeOffset = 0;
        // A wide shadow on the ground line, a narrow one while up to 30 pixels above it (y 148 to
        // 177), none higher.
        if (posY[playerObj] == 178) {
            fillRect(graphics, posX[playerObj] - cameraX - 8 + 2, 176, 13, 5, 0);
            fillRect(graphics, posX[playerObj] - cameraX - 8, 177, 2, 3, 0);
            fillRect(graphics, posX[playerObj] - cameraX - 8 + 15, 177, 2, 3, 0);
        } else if (posY[playerObj] >= 148) {
            fillRect(graphics, posX[playerObj] - cameraX - 5 + 2, 176, 7, 5, 0);
            fillRect(graphics, posX[playerObj] - cameraX - 5, 177, 2, 3, 0);
            fillRect(graphics, posX[playerObj] - cameraX - 5 + 15, 177, 2, 3, 0);
        }
        if (posY[enemyObj] == 178) {
            fillRect(graphics, posX[enemyObj] - cameraX - 8 + 2, 176, 13, 5, 0);
            fillRect(graphics, posX[enemyObj] - cameraX - 8, 177, 2, 3, 0);
            fillRect(graphics, posX[enemyObj] - cameraX - 8 + 15, 177, 2, 3, 0);
        } else if (posY[enemyObj] >= 148) {
            fillRect(graphics, posX[enemyObj] - cameraX - 5 + 2, 176, 7, 5, 0);
            fillRect(graphics, posX[enemyObj] - cameraX - 5, 177, 2, 3, 0);
            fillRect(graphics, posX[enemyObj] - cameraX - 5 + 15, 177, 2, 3, 0);
        }
        // With both fighters on the same hero, a blue line marks the player and a red one the
        // enemy.
        if (heroType[playerObj] == heroType[enemyObj]) {
            fillRect(graphics, posX[playerObj] - cameraX - 6, 178, 12, 2, 255);
            fillRect(graphics, posX[enemyObj] - cameraX - 6, 178, 12, 2, 16711680);
        }
    }

    public void drawSprites(Graphics graphics) {
        // 按优先级排序后绘制
        for (int i = 0; i < drawCount - 1; i++) {
            // Selection sort by ascending priority, so higher values are drawn later and appear on
            // top; equal priorities keep no set order.
            int lowest = i;
            for (int j = i + 1; j < drawCount; j++) {
                if (priority[drawOrder[lowest]] > priority[drawOrder[j]]) {
                    lowest = j;
                }
            }
            if (i != lowest) {
                int swap = drawOrder[i];
                drawOrder[i] = drawOrder[lowest];
                drawOrder[lowest] = swap;
            }
        }
        for (int i = 0; i < drawCount; i++) {
            int obj = drawOrder[i];
            int x = posX[obj];
            // Objects without objFlags bit 1 are drawn relative to the camera.
            if ((objFlags[obj] & 1) == 0) {
                x -= cameraX;
            }
            drawSpriteFrame(graphics, x, posY[obj], heroType[obj], spritePart[obj], spriteOverlay1[obj],
                    spriteOverlay2[obj], facing[obj]);
        }
    }

    /**
     * Draws health bars, red damage trails, charge meters, round-win markers and hit counters for
     * both fighters. Player bars grow rightward from x 29 and enemy bars leftward from x 149; each
     * hpLag also moves one point per paint toward hp, shrinking the red trail.
     */
    public void drawHud(Graphics graphics) {
        int top = 10;
        if (playerObj >= 0 && enemyObj >= 0) {
            int playerHp = hp[playerObj];
            int playerLag = hpLag[playerObj];
            // hp goes below 0 on a knockout; the bar width is clamped to 0.
            if (playerHp < 0) {
                playerHp = 0;
            }
            drawRect(graphics, 6, 1 + top + 1, 23, 23, 16777215);
            drawImageDirect(graphics, images[7 + heroId], 7, 2 + top + 1, 0, 0, 21, 21, 8192);
            drawRect(graphics, 28, 2 + top, 77, 8, 16777215);
            fillRect(graphics, 29, 3 + top, playerHp, 6, 16776960);
            if (playerHp != playerLag) {
                fillRect(graphics, 29 + playerHp, 3 + top, playerLag - playerHp, 6, 16711680);
            }
            drawRect(graphics, 10, 177 + top, 44, 5, 16777215);
            // The charge bar is 42 wide; when full it cycles four colours with tickCount & 3.
            int playerCharge = chargeMeter[playerObj];
            fillRect(graphics, 11 + playerCharge, 178 + top, 42 - playerCharge, 3, 96);
            int playerColor = 49407;
            if (chargeMeter[playerObj] == 42) {
                if ((tickCount & 3) == 0) {
                    playerColor = 49407;
                } else if ((tickCount & 3) == 1) {
                    playerColor = 16711808;
                } else if ((tickCount & 3) == 2) {
                    playerColor = 16760848;
                } else {
                    playerColor = 2162432;
                }
            }
            fillRect(graphics, 11, 178 + top, playerCharge, 3, playerColor);
            fillRect(graphics, 11 + playerCharge, 178 + top, 42 - playerCharge, 3, 96);
            graphics.setColor(16777215);
            for (int win = 0; win < roundsWon[0]; win++) {
                fillRect(graphics, 6 + win * 6, 25 + top, 5, 5, 255);
                drawRect(graphics, 6 + win * 6, 25 + top, 5, 5, 16777215);
            }
            if (comboHits[0] >= 2) {
                drawTextShadow(graphics, "" + comboHits[0] + fury.messages[10], 5, 40 + top, 20, 65535);
            }
            if (hpLag[playerObj] > hp[playerObj]) {
                hpLag[playerObj]--;
            }
            int enemyHealth = hp[enemyObj];
            int enemyLag = hpLag[enemyObj];
            if (enemyHealth < 0) {
                enemyHealth = 0;
            }
            drawRect(graphics, 149, 1 + top + 1, 23, 23, 16777215);
            drawImageClipped(graphics, images[7 + opponentId], 150, 2 + top + 1, 0, 0, 21, 21);
            drawRect(graphics, 73, 17 + top, 77, 8, 16777215);
            fillRect(graphics, 149 - enemyHealth, 18 + top, enemyHealth, 6, 16776960);
            if (enemyHealth != enemyLag) {
                fillRect(graphics, 149 - enemyLag, 18 + top, enemyLag - enemyHealth, 6, 16711680);
            }
            drawRect(graphics, 123, 177 + top, 44, 5, 16777215);
            int enemyCharge = chargeMeter[enemyObj];
            fillRect(graphics, 124, 178 + top, 42 - enemyCharge, 3, 96);
            int enemyColor = 49407;
            if (chargeMeter[enemyObj] == 42) {
                if ((tickCount & 3) == 0) {
                    enemyColor = 49407;
                } else if ((tickCount & 3) == 1) {
                    enemyColor = 16711808;
                } else if ((tickCount & 3) == 2) {
                    enemyColor = 16760848;
                } else {
                    enemyColor = 2162432;
                }
            }
            fillRect(graphics, 166 - enemyCharge, 178 + top, enemyCharge, 3, enemyColor);
            graphics.setColor(16777215);
            for (int win = 0; win < roundsWon[1]; win++) {
                fillRect(graphics, 167 - win * 6, 23 + top + 2, 5, 5, 255);
                drawRect(graphics, 167 - win * 6, 23 + top + 2, 5, 5, 16777215);
            }
            if (comboHits[1] >= 2) {
                drawTextShadow(graphics, "" + comboHits[1] + fury.messages[10], 160, 40 + top, 24, 65535);
            }
            if (hpLag[enemyObj] > hp[enemyObj]) {
                hpLag[enemyObj]--;
            }
            return;
        }
    }

    /**
     * Pause overlay for non-practice fights, drawn only while paused. On the item list
     * (columnIndex 0) KEY_FIRE_ALT picks: item 0 opens the move list, item 1 resumes, item 2 quits
     * through recordScore; columnIndex then becomes the picked item plus one, and Back resumes.
     */
    public void drawPauseMenu(Graphics graphics) {
        if (!paused) {
            return;
        }
        offsetX = 28;
        offsetY = 40;
        fillRect(graphics, 15 + offsetX, 38 + offsetY, 90, 64, 255);
        drawRect(graphics, 15 + offsetX, 38 + offsetY, 90, 64, 16777215);
        graphics.setColor(16777215);
        drawMenuText(graphics, fury.pauseMenuItems[0], 60 + offsetX, 46 + offsetY, 17, 0);
        drawMenuText(graphics, fury.pauseMenuItems[2], 60 + offsetX, 62 + offsetY, 17, 1);
        drawMenuText(graphics, fury.pauseMenuItems[3], 60 + offsetX, 78 + offsetY, 17, 2);
        switch (columnIndex) {
            case 0:
                if (keyCode == KEY_UP) {
                    menuIndex--;
                }
                if (keyCode == KEY_DOWN) {
                    menuIndex++;
                }
                if (menuIndex < 0) {
                    menuIndex = 2;
                }
                if (menuIndex > 2) {
                    menuIndex = 0;
                }
                if (keyCode == KEY_BACK) {
                    paused = false;
                    playTrack(-1);
                }
                if (keyCode == KEY_FIRE_ALT) {
                    if (menuIndex == 1) {
                        paused = false;
                        playTrack(-1);
                    }
                    if (menuIndex == 2) {
                        recordScore(graphics);
                        paused = false;
                    }
                    columnIndex = menuIndex + 1;
                }
                offsetX = 0;
                offsetY = 0;
                break;
            case 1: {
                // Move list: three pages, page 2 showing seven lines for the current hero from
                // entry 14 + heroId * 7; moveHelp entries 35 and 36 are the page hints, and Back
                // returns to the item list.
                if (keyCode == KEY_BACK) {
                    columnIndex = 0;
                }
                fillRect(graphics, 0 + offsetX, 0 + offsetY, 120, 128, 0);
                drawRect(graphics, 0 + offsetX, 0 + offsetY, 120, 128, 16777215);
                if (keyCode == KEY_LEFT && rowIndex != 0) {
                    rowIndex--;
                    if (rowIndex < 0) {
                        rowIndex = 0;
                    }
                }
                if (keyCode == KEY_RIGHT && rowIndex != 2) {
                    rowIndex++;
                    if (rowIndex > 2) {
                        rowIndex = 2;
                    }
                }
                int pageOffset = 0;
                if (rowIndex == 2) {
                    pageOffset = heroId * 7;
                }
                for (int line = 0; line < 7; line++) {
                    drawText(graphics, fury.moveHelp[rowIndex * 7 + line + pageOffset], 10 + offsetX,
                            5 + line * 16 + offsetY, 20);
                }
                if (rowIndex != 0) {
                    drawText(graphics, fury.moveHelp[35], 20 + offsetX, 110 + offsetY, 20);
                }
                if (rowIndex != 2) {
                    drawText(graphics, fury.moveHelp[36], 90 + offsetX, 110 + offsetY, 20);
                }
                offsetX = 0;
                offsetY = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Practice pause overlay with four items: item 0 cycles dummyBehaviour 0..5 with left and
     * right, item 1 toggles powerMode, item 2 resumes and item 3 quits through recordScore; either
     * fire key selects, and Back resumes from any item.
     */
    public void drawDummyMenu(Graphics graphics) {
        if (!paused) {
            return;
        }
        offsetX = 32;
        offsetY = 40;
        fillRect(graphics, 0 + offsetX, 32 + offsetY, 110, 100, 255);
        drawRect(graphics, 0 + offsetX, 32 + offsetY, 110, 100, 16777215);
        graphics.setColor(16777215);
        if (keyCode == KEY_UP) {
            menuIndex--;
        }
        if (keyCode == KEY_DOWN) {
            menuIndex++;
        }
        if (menuIndex < 0) {
            menuIndex = 3;
        }
        if (menuIndex > 3) {
            menuIndex = 0;
        }
        if (menuIndex == 0) {
            if (keyCode == KEY_RIGHT) {
                dummyBehaviour++;
            }
            if (keyCode == KEY_LEFT) {
                dummyBehaviour--;
            }
            if (dummyBehaviour < 0) {
                dummyBehaviour = 5;
            }
            if (dummyBehaviour > 5) {
                dummyBehaviour = 0;
            }
        }
        if (menuIndex == 1 && (keyCode == KEY_RIGHT || keyCode == KEY_LEFT)) {
            powerMode ^= 1;
        }
        drawMenuText(graphics, fury.dummyLabels[1], 30 + offsetX, 40 + offsetY, 17, 0);
        drawMenuText(graphics, fury.dummyLabels[2], 30 + offsetX, 56 + offsetY, 17, 1);
        drawMenuText(graphics, fury.pauseMenuItems[2], 50 + offsetX, 72 + offsetY, 17, 2);
        drawMenuText(graphics, fury.pauseMenuItems[3], 50 + offsetX, 88 + offsetY, 17, 3);
        drawMenuText(graphics, fury.dummyLabels[5 + dummyBehaviour], 76 + offsetX, 40 + offsetY, 17, -1);
        drawMenuText(graphics, fury.dummyLabels[3 + powerMode], 76 + offsetX, 56 + offsetY, 17, -1);
        if (keyCode == KEY_BACK) {
            paused = false;
            playTrack(-1);
        }
        if (keyCode == KEY_FIRE || keyCode == KEY_FIRE_ALT) {
            if (menuIndex == 2) {
                paused = false;
                playTrack(-1);
            }
            if (menuIndex == 3) {
                recordScore(graphics);
                paused = false;
            }
        }
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Advances the ring one slot per tick and stores this tick's press for the side the keypad
     * controls, 0 otherwise, so empty ticks fill slots too and a press drops out after eight
     * ticks.
     */
    public void recordKeyHistory() {
        historyIndex++;
        historyIndex &= 7;
        inputHistoryP1[historyIndex] = 0;
        if (isAi[playerObj] == 0 && !hashHeld) {
            inputHistoryP1[historyIndex] = keyCode;
        }
        inputHistoryP2[historyIndex] = 0;
        if (isAi[enemyObj] == 0 && hashHeld) {
            inputHistoryP2[historyIndex] = keyCode;
        }
    }

    /**
     * Checks the combo table against each side's history. A slot with the next expected key
     * advances the match, an empty slot is skipped, any other key stops the row; when the
     * terminator is reached the row's bit is set and that side's history cleared, so the same
     * presses cannot fire again on later ticks.
     */
    public void detectCombos() {
        int combo = 5;
        comboScan: while (combo >= 0) {
            // Adding 8 keeps pos & 7 a valid ring index while pos counts down below historyIndex.
            int pos = historyIndex + 8;
            int matched = 0;
            int step = 0;
            while (true) {
                // Example for {256, 3, KEY_5, KEY_5}: slots 5, 0, 5 newest first match at steps 0
                // and 2 with the empty slot skipped, so 0x100 is set; slots 5, 4 stop at the 4
                // with one match and the row fails.
                if (step < comboTable[combo][1]) {
                    int key = inputHistoryP1[pos & 7];
                    if (key == comboTable[combo][2 + matched]) {
                        matched++;
                        pos--;
                        step++;
                        continue;
                    }
                    if (key == 0) {
                        pos--;
                        step++;
                        continue;
                    }
                }
                // 65535 表示按键序列结束
                if (comboTable[combo][2 + matched] == 65535) {
                    inputMask[0] |= comboTable[combo][0];
                    for (int k = 0; k < inputHistoryP1.length; k++) {
                        inputHistoryP1[k] = 0;
                    }
                    break;
                }
                combo--;
                continue comboScan;
            }
            break;
        }
        // Same scan for side 1 in compact form; the first row that matches sets its bit and ends
        // the method.
        for (int c = 5; c >= 0; c--) {
            int pos = historyIndex + 8;
            int matched = 0;
            for (int step = 0; step < comboTable[c][1]; step++) {
                int key = inputHistoryP2[pos & 7];
                if (key == comboTable[c][2 + matched]) {
                    matched++;
                } else if (key != 0) {
                    break;
                }
                pos--;
            }
            if (comboTable[c][2 + matched] == 65535) {
                inputMask[1] |= comboTable[c][0];
                for (int k = 0; k < inputHistoryP1.length; k++) {
                    inputHistoryP2[k] = 0;
                }
                return;
            }
        }
    }

    /**
     * Turns keys into bits for the side the keypad drives. Keys 4 and 5 count while they are
     * lastKeyCode, the others only in the tick they are pressed. Pressing any other key replaces
     * lastKeyCode, so walking stops until 4 or 5 is pressed again; a held 9 also adds 0x8000 on
     * its own.
     */
    public void mapKeysToInput() {
        if (isAi[playerObj] == 0 && !hashHeld) {
            if (lastKeyCode == KEY_4) {
                inputMask[0] |= 1;
            } else if (lastKeyCode == KEY_5) {
                inputMask[0] |= 2;
            } else if (keyCode == KEY_7) {
                inputMask[0] |= 0x10;
            } else if (keyCode == KEY_8) {
                inputMask[0] |= 0x20;
            } else if (keyCode == KEY_3) {
                inputMask[0] |= 4;
            } else if (keyCode == KEY_6) {
                inputMask[0] |= 8;
            } else if (keyCode == KEY_9) {
                inputMask[0] |= 0x4000;
            } else if (keyCode == KEY_1) {
                inputMask[0] |= 0x40;
            } else if (keyCode == KEY_2) {
                inputMask[0] |= 0x80;
            }
            if (lastKeyCode == KEY_9) {
                inputMask[0] |= 0x8000;
            }
        }
        if (isAi[enemyObj] == 0 && hashHeld) {
            if (lastKeyCode == KEY_4) {
                inputMask[1] |= 1;
            } else if (lastKeyCode == KEY_5) {
                inputMask[1] |= 2;
            } else if (keyCode == KEY_7) {
                inputMask[1] |= 0x10;
            } else if (keyCode == KEY_8) {
                inputMask[1] |= 0x20;
            } else if (keyCode == KEY_3) {
                inputMask[1] |= 4;
            } else if (keyCode == KEY_6) {
                inputMask[1] |= 8;
            } else if (keyCode == KEY_9) {
                inputMask[1] |= 0x4000;
            } else if (keyCode == KEY_1) {
                inputMask[1] |= 0x40;
            } else if (keyCode == KEY_2) {
                inputMask[1] |= 0x80;
            }
            if (lastKeyCode == KEY_9) {
                inputMask[1] |= 0x8000;
            }
        }
    }

    /**
     * Runs after key mapping and combos, so an AI side's bits are ORed onto anything the keys set
     * for that side.
     */
    public void updateAutoActions() {
        if (isAi[playerObj] != 0) {
            chooseAiAction(playerObj);
        }
        if (isAi[enemyObj] != 0) {
            chooseAiAction(enemyObj);
        }
    }

    /**
     * Practice only, called per paint for each fighter. When hp differs from hpLag and no
     * countdown runs, a 50-step countdown starts; at its end hp rises by 2 per call up to 75,
     * dragging hpLag along, e.g. 20 calls from 35. powerMode 1 holds the charge meter at 42.
     */
    public void updatePracticeRefill(int obj) {
        if (gameMode != 3) {
            return;
        }
        int team = side[obj];
        if (!refilling[team]) {
            if (hp[obj] != hpLag[obj] && refillDelay[team] == 0) {
                refillDelay[team] = 50;
            }
            if (refillDelay[team] > 0) {
                refillDelay[team]--;
                if (refillDelay[team] == 0) {
                    refilling[team] = true;
                }
            }
        } else {
            hp[obj] += 2;
            if (hp[obj] > hpLag[obj]) {
                hpLag[obj] = hp[obj];
            }
            if (hp[obj] >= 75) {
                hp[obj] = 75;
                hpLag[obj] = 75;
                refilling[team] = false;
            }
        }
        if (powerMode != 0 && chargeMeter[obj] != 42) {
            chargeMeter[obj] = 42;
        }
    }

    /**
     * Sets at most one input bit per tick for an AI fighter, only during the fight screen.
     * Practice behaviours 1 to 5 replace the normal logic; otherwise checks run in order: keep
     * guarding, react to a nearby projectile, keep dashing, skip about half the ticks when
     * savedData[12] is 0, answer an airborne opponent, react to a threat, then a random pick
     * weighted by distance.
     */
    public void chooseAiAction(int obj) {
        int team = side[obj];
        int opponent = partner[obj];
        int distance = abs(posX[obj] - posX[opponent]);
        if (screenState != 15) {
            return;
        }
        if (gameMode == 3) {
            if (dummyBehaviour == 1) {
                return;
            }
            if (dummyBehaviour == 2) {
                inputMask[team] |= 0x80;
                return;
            }
            if (dummyBehaviour == 3) {
                inputMask[team] |= 4;
                return;
            }
            // Behaviour 4 presses the 0x80 jump on the ground and bit 4 while airborne, which
            // action5 turns into an air attack.
            if (dummyBehaviour == 4) {
                if (posY[obj] == 178) {
                    inputMask[team] |= 0x80;
                } else {
                    inputMask[team] |= 4;
                }
                return;
            }
            // Behaviour 5 holds the key pointing away from the opponent while it is within 50
            // pixels and the 0x40 threat flag is set; tryWalk turns that into state 21 with
            // animation 8.
            if (dummyBehaviour == 5) {
                if (distance <= 50 && (stateFlags[obj] & 0x40) != 0) {
                    if (posX[obj] - posX[opponent] <= 0) {
                        inputMask[team] |= 1;
                    } else {
                        inputMask[team] |= 2;
                    }
                }
                return;
            }
        }
        // Already in animation 8 and still threatened: keep holding away.
        if (animId[obj] == 8 && (stateFlags[obj] & 0x40) != 0) {
            if (facing[obj] == 0) {
                inputMask[team] |= 1;
            } else {
                inputMask[team] |= 2;
            }
            return;
        }
        // Scans list 1 for an enemy projectile within 40 pixels while grounded. Unless already in
        // animation 8, the low two bits choose: two in four hold away, one in four the step bit
        // for its facing, one in four 0x800 for hero 2 and hold away otherwise.
        for (int missile = sideFirst[1]; missile != -1; missile = nextLink[missile]) {
            if ((stateFlags[missile] & 0x20) != 0 && side[obj] != side[missile]
                    && abs(posX[obj] - posX[missile]) <= 40 && posY[obj] == 178) {
                if (animId[obj] == 8) {
                    if (facing[obj] == 0) {
                        inputMask[team] |= 1;
                    } else {
                        inputMask[team] |= 2;
                    }
                    return;
                }
                int roll = random.nextInt();
                if (facing[obj] == 0) {
                    switch (roll & 3) {
                        case 0:
                        case 1:
                            inputMask[team] |= 1;
                            return;
                        case 2:
                            inputMask[team] |= 0x20;
                            return;
                        case 3:
                            if (heroType[obj] == 2) {
                                inputMask[team] |= 0x800;
                            } else {
                                inputMask[team] |= 1;
                            }
                            return;
                        default:
                            break;
                    }
                } else {
                    switch (roll & 3) {
                        case 0:
                        case 1:
                            inputMask[team] |= 2;
                            return;
                        case 2:
                            inputMask[team] |= 0x10;
                            return;
                        case 3:
                            if (heroType[obj] == 2) {
                                inputMask[team] |= 0x800;
                            } else {
                                inputMask[team] |= 2;
                            }
                            return;
                        default:
                            break;
                    }
                }
            }
        }
        // Animation 5 is the dash from tryDodge; at 60 pixels or more the AI keeps pressing toward
        // the opponent three times in four, which keeps action7 dashing.
        if (animId[obj] == 5 && distance >= 60 && (random.nextInt() & 3) != 0) {
            if (facing[obj] == 0) {
                inputMask[team] |= 2;
            } else {
                inputMask[team] |= 1;
            }
            return;
        }
        // With savedData[12] at 0 the AI drops the rest of its choice on about half the ticks and
        // so acts less often.
        if (savedData[12] == 0 && (random.nextInt() & 1) != 0) {
            return;
        }
        // Opponent at least 10 pixels above the ground: one time in eight send the bit that starts
        // each hero's rising move in tryStrike (0x400, 0x800 or 0x1000 by heroType).
        if (posY[opponent] <= 168 && (random.nextInt() & 7) == 0) {
            if (heroType[obj] == 0) {
                inputMask[team] |= 0x400;
            } else if (heroType[obj] == 1) {
                inputMask[team] |= 0x800;
            } else {
                inputMask[team] |= 0x1000;
            }
            return;
        }
        // Threatened: two in eight hold away and one in eight each picks a step bit; the rest fall
        // through to the distance choice.
        if ((stateFlags[obj] & 0x40) != 0) {
            int roll = random.nextInt();
            if (facing[obj] == 0) {
                switch (roll & 7) {
                    case 0:
                    case 1:
                        inputMask[team] |= 1;
                        return;
                    case 2:
                        inputMask[team] |= 0x10;
                        return;
                    case 3:
                        inputMask[team] |= 0x20;
                        return;
                    default:
                        break;
                }
            } else {
                switch (roll & 7) {
                    case 0:
                    case 1:
                        inputMask[team] |= 2;
                        return;
                    case 2:
                        inputMask[team] |= 0x20;
                        return;
                    case 3:
                        inputMask[team] |= 0x10;
                        return;
                    default:
                        break;
                }
            }
        }
        int roll = random.nextInt();
        // Within 40 pixels (roll & 15): 3/16 bit 4, 3/16 bit 8, 2/16 each of the three special
        // bits, 1/16 each step bit, 1/16 the 0x200 or 0x100 dodge and 1/16 the 0x40 or 0x80 jump,
        // chosen by facing.
        if (distance <= 40) {
            switch (roll & 0xf) {
                case 0:
                case 1:
                case 2:
                    inputMask[team] |= 4;
                    return;
                case 3:
                case 4:
                case 5:
                    inputMask[team] |= 8;
                    return;
                case 6:
                case 7:
                    inputMask[team] |= 0x400;
                    return;
                case 8:
                case 9:
                    inputMask[team] |= 0x800;
                    return;
                case 10:
                case 11:
                    inputMask[team] |= 0x1000;
                    return;
                case 12:
                    inputMask[team] |= 0x10;
                    return;
                case 13:
                    inputMask[team] |= 0x20;
                    return;
                case 14:
                    if (facing[obj] == 0) {
                        inputMask[team] |= 0x200;
                    } else {
                        inputMask[team] |= 0x100;
                    }
                    return;
                case 15:
                    if (facing[obj] == 0) {
                        inputMask[team] |= 0x40;
                    } else {
                        inputMask[team] |= 0x80;
                    }
                    return;
                default:
                    break;
            }
        } else if (distance <= 70) {
            // 41 to 70 pixels: 4/16 walk toward the opponent, 1/16 each of the step bits, a jump,
            // the three specials and 0x2000, which only acts with a full meter; 5/16 do nothing.
            switch (roll & 0xf) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (facing[obj] == 0) {
                        inputMask[team] |= 2;
                    } else {
                        inputMask[team] |= 1;
                    }
                    return;
                case 4:
                    inputMask[team] |= 0x10;
                    return;
                case 5:
                    inputMask[team] |= 0x20;
                    return;
                case 6:
                    if (facing[obj] == 0) {
                        inputMask[team] |= 0x80;
                    } else {
                        inputMask[team] |= 0x40;
                    }
                    return;
                case 7:
                    inputMask[team] |= 0x400;
                    return;
                case 8:
                    inputMask[team] |= 0x800;
                    return;
                case 9:
                    inputMask[team] |= 0x1000;
                    return;
                case 10:
                    inputMask[team] |= 0x2000;
                    return;
                default:
                    break;
            }
        } else {
            // Beyond 70 pixels (roll & 7): 2/8 walk toward, 1/8 the dodge bit toward the opponent,
            // 2/8 a jump, 1/8 0x400 for heroes other than 0, and 2/8 do nothing.
            switch (roll & 7) {
                case 0:
                case 1:
                    if (facing[obj] == 0) {
                        inputMask[team] |= 2;
                    } else {
                        inputMask[team] |= 1;
                    }
                    return;
                case 2:
                    if (facing[obj] == 0) {
                        inputMask[team] |= 0x100;
                    } else {
                        inputMask[team] |= 0x200;
                    }
                    return;
                case 3:
                case 4:
                    if (facing[obj] == 0) {
                        inputMask[team] |= 0x80;
                    } else {
                        inputMask[team] |= 0x40;
                    }
                    return;
                case 5:
                    if (heroType[obj] != 0) {
                        inputMask[team] |= 0x400;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Leaves for the main menu (state 5): shows the loading screen, drops images and marks every
     * object for freeing. Unless goBack is set, only gameMode 1 then ranks roundCount among the
     * five entries and saves.
     */
    public void recordScore(Graphics graphics) {
        drawLoadingScreen(graphics);
        freeImages();
        screenState = 5;
        markAllDone();
        if (goBack) {
            return;
        }
        int base = 0;
        if (gameMode != 0 && gameMode != 3) {
            int rank;
            for (rank = 0; rank < 5; rank++) {
                int entry = savedData[0 + base + rank];
                // The run ranks above the first entry with fewer rounds, or with equal rounds when
                // savedData[12] is non-zero and the entry's bits 16 to 23 are not exactly 1; e.g.
                // counts 9, 7, 5, 3, 1 and a new 6 give rank 2.
                if ((entry & 0xffff) < roundCount
                        || (entry & 0xffff) == roundCount && savedData[12] != 0 && (entry & 0xff0000) != 65536) {
                    break;
                }
            }
            if (rank < 5) {
                // Entries from rank to 3 move down one slot and the old fifth entry is lost; in
                // the example 5 and 3 move to ranks 3 and 4 and 1 drops out.
                for (int i = 3; i >= rank; i--) {
                    int slot = 0 + base + i;
                    savedData[slot + 1] = savedData[slot];
                }
                int slot = 0 + base + rank;
                // 低 16 位为关数，第 16 位为难度，高 8 位为角色
                savedData[slot] = roundCount;
                savedData[slot] |= savedData[12] << 16;
                if (gameMode == 1) {
                    savedData[slot] |= heroId << 24;
                }
                highlightRow = rank;
                saveProgress();
            } else {
                highlightRow = -1;
            }
            return;
        }
    }

    /**
     * Idle handler: turn toward the opponent, advance the animation, then try a special, then a
     * dash or hop, then a walk, jump or basic action, so combo bits beat plain keys in the same
     * tick. Queued as a defender only when the frame has bit 8.
     */
    public int action0() {
        faceOpponent();
        updateAnimation();
        int input = inputMask[side[cur]];
        if (!tryStrike(input) && !tryDodge(input)) {
            tryWalk(input);
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Walking: the same input order as idle, and when no bit matches this tick the fighter goes
     * back to idle at once.
     */
    public int action1() {
        updateAnimation();
        faceOpponent();
        int input = inputMask[side[cur]];
        if (!tryStrike(input) && !tryDodge(input) && !tryWalk(input)) {
            animId[cur] = 0;
            state[cur] = 0;
            updateAnimation();
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Basic attack: plays to the end, then resetIdle returns to idle. A frame with 0x100 lets a
     * special input cancel into tryStrike, which queues the attacker itself, so the old attack box
     * is not queued again.
     */
    public int action2() {
        updateAnimation();
        resetIdle();
        if ((actionFlags[cur] & 0x100) != 0 && tryStrike(inputMask[side[cur]])) {
            queueDefender();
            queueDraw();
            return 0;
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    public int action3() {
        return action2();
    }

    /**
     * Step: moves at the step velocity each tick until the animation finishes, then idles.
     */
    public int action4() {
        updateAnimation();
        if ((actionFlags[cur] & 1) != 0) {
            animId[cur] = 0;
            state[cur] = 0;
            updateAnimation();
        } else {
            advanceHorizontal();
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Jump arc with gravity added before moving. Bits 4 and 8 start air attacks (state 9,
     * animations 12 and 13) that keep the current velocity; hero 2 with a key 9 press at 30 or
     * more pixels above ground starts its air move (state 54) falling 15 and moving 11 pixels per
     * tick; any landing goes to state 6.
     */
    public int action5() {
        velocityY[cur] += accelY[cur];
        updateAnimation();
        int input = inputMask[side[cur]];
        if ((input & 4) != 0) {
            accelX[cur] = 0;
            state[cur] = 9;
            animId[cur] = 12;
            updateAnimation();
            applyVelocity();
        } else if ((input & 8) != 0) {
            accelX[cur] = 0;
            state[cur] = 9;
            animId[cur] = 13;
            updateAnimation();
            applyVelocity();
        } else if ((input & 0x4000) != 0 && heroType[cur] == 2 && posY[cur] <= 148) {
            setVelocity(983040, 0, 720896, 0);
            state[cur] = 54;
            animId[cur] = 28;
            updateAnimation();
        } else {
            applyVelocity();
        }
        onLand();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Landing recovery: waits for the animation to finish, then idles.
     */
    public int action6() {
        updateAnimation();
        resetIdle();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Dash continues while the key toward the opponent is held (bit 2 for facing 0, bit 1 for
     * facing 1); otherwise it switches to recovery animation 9 in state 6.
     */
    public int action7() {
        updateAnimation();
        int input = inputMask[side[cur]];
        if (facing[cur] == 0 && (input & 2) != 0 || facing[cur] == 1 && (input & 1) != 0) {
            advanceHorizontal();
        } else {
            animId[cur] = 9;
            state[cur] = 6;
            updateAnimation();
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Hop: gravity and horizontal acceleration are added, and the acceleration itself is shifted
     * by fury.moveSpeeds[hero][9] each tick; touching the ground line snaps to y 178 and returns
     * to idle.
     */
    public int action8() {
        velocityY[cur] += accelY[cur];
        velocityX[cur] += accelX[cur];
        if (accelX[cur] >= 0) {
            accelX[cur] -= fury.moveSpeeds[heroType[cur]][9];
        } else {
            accelX[cur] += fury.moveSpeeds[heroType[cur]][9];
        }
        applyVelocity();
        updateAnimation();
        if (posY[cur] >= 178) {
            posYFixed[cur] = 11665408;
            posY[cur] = 178;
            animId[cur] = 0;
            state[cur] = 0;
            updateAnimation();
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Air attack fall: horizontal speed drops to 0 once it is no larger than the acceleration, so
     * drag never reverses the direction; onLand ends it in state 6.
     */
    public int action9() {
        velocityX[cur] += accelX[cur];
        velocityY[cur] += accelY[cur];
        if (abs(velocityX[cur]) <= abs(accelX[cur])) {
            velocityX[cur] = 0;
            accelX[cur] = 0;
        }
        applyVelocity();
        updateAnimation();
        onLand();
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Same fall as action9, with hero 2 able to start its air move on a key 9 press at 30 or more
     * pixels above ground.
     */
    public int action24() {
        velocityX[cur] += accelX[cur];
        velocityY[cur] += accelY[cur];
        if (abs(velocityX[cur]) <= abs(accelX[cur])) {
            velocityX[cur] = 0;
            accelX[cur] = 0;
        }
        applyVelocity();
        updateAnimation();
        if ((inputMask[side[cur]] & 0x4000) != 0 && heroType[cur] == 2 && posY[cur] <= 148) {
            setVelocity(983040, 0, 720896, 0);
            state[cur] = 54;
            animId[cur] = 28;
            updateAnimation();
        }
        onLand();
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Holding away while threatened (animation 8): the push slides and decays, and when flag 8 is
     * set and the screen edge stops the fighter, the blocked distance moves the partner, e.g.
     * clamped back 3 pixels moves the partner the same 3 pixels. It returns to idle once the
     * threat flag or the away key is gone.
     */
    public int action21() {
        decelerate();
        advanceHorizontal();
        int before = posXFixed[cur];
        int opponent = partner[cur];
        if (clampToScreen(cur) && (stateFlags[cur] & 8) != 0) {
            posXFixed[opponent] += posXFixed[cur] - before;
            posX[opponent] = posXFixed[opponent] >> 16;
        }
        updateAnimation();
        int input = inputMask[side[cur]];
        if ((stateFlags[cur] & 0x40) == 0) {
            animId[cur] = 0;
            state[cur] = 0;
            updateAnimation();
        }
        if (facing[cur] == 0 && (input & 1) == 0) {
            animId[cur] = 0;
            state[cur] = 0;
            updateAnimation();
        }
        if (facing[cur] == 1 && (input & 2) == 0) {
            animId[cur] = 0;
            state[cur] = 0;
            updateAnimation();
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Lying down: the opponent's hit counter ends, and when the animation finishes with hp not
     * negative the fighter gets up (state 12, animation 21).
     */
    public int action11() {
        comboHits[side[partner[cur]]] = 0;
        updateAnimation();
        if ((actionFlags[cur] & 1) != 0 && hp[cur] >= 0) {
            animId[cur] = 21;
            state[cur] = 12;
            updateAnimation();
        }
        queueDraw();
        return 0;
    }

    /**
     * Getting up: may act as from idle but is never queued as a defender, so it cannot be hit.
     * While animation 21 is still playing the previous facing is restored, so turning only takes
     * effect once an action starts.
     */
    public int action12() {
        updateAnimation();
        resetIdle();
        int previousFacing = facing[cur];
        faceOpponent();
        int input = inputMask[side[cur]];
        if (!tryStrike(input) && !tryDodge(input)) {
            tryWalk(input);
        }
        if (animId[cur] == 21) {
            facing[cur] = previousFacing;
        }
        queueDraw();
        return 0;
    }

    public int action10() {
        // 受击硬直期间缓存输入，结束后恢复原状态
        savedInput[cur] |= inputMask[side[cur]];
        // Example: linked set to 2 on a hit freezes the object for the next two ticks; on the
        // third the counter reaches -1, the saved state resumes and its handler runs in this same
        // call, so no tick is lost.
        linked[cur]--;
        if (linked[cur] < 0) {
            state[cur] = savedState[cur];
            inputMask[side[cur]] = savedInput[cur];
            if (state[cur] != 10) {
                return runAction();
            }
            clampToScreen(cur);
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Ground hit slide: like action21, a slide stopped at the screen edge while flag 8 is set is
     * passed on to the partner; the reaction ends with the animation.
     */
    public int action13() {
        decelerate();
        advanceHorizontal();
        int before = posXFixed[cur];
        int opponent = partner[cur];
        if (clampToScreen(cur) && (stateFlags[cur] & 8) != 0) {
            posXFixed[opponent] += posXFixed[cur] - before;
            posX[opponent] = posXFixed[opponent] >> 16;
        }
        updateAnimation();
        resetIdle();
        queueDefender();
        queueDraw();
        return 0;
    }

    public int action14() {
        return action16();
    }

    /**
     * Airborne hit: horizontal acceleration is moved by 49152 (0.75 of a pixel) toward the other
     * sign each tick, and onLand ends the fall in state 6.
     */
    public int action15() {
        velocityY[cur] += accelY[cur];
        velocityX[cur] += accelX[cur];
        if (accelX[cur] < 0) {
            accelX[cur] += 49152;
        } else {
            accelX[cur] -= 49152;
        }
        applyVelocity();
        updateAnimation();
        onLand();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Knocked into the air: same motion as action15, but landing goes through onGroundHit to the
     * knockdown in state 11.
     */
    public int action16() {
        velocityY[cur] += accelY[cur];
        velocityX[cur] += accelX[cur];
        if (accelX[cur] < 0) {
            accelX[cur] += 49152;
        } else {
            accelX[cur] -= 49152;
        }
        applyVelocity();
        updateAnimation();
        onGroundHit();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Launch: while rising, gravity is reduced by 49152 each tick, so the climb lasts longer than
     * with constant gravity; landing ends in the knockdown state 11.
     */
    public int action17() {
        velocityY[cur] += accelY[cur];
        velocityX[cur] += accelX[cur];
        if (velocityY[cur] < 0) {
            accelY[cur] -= 49152;
        }
        applyVelocity();
        updateAnimation();
        onGroundHit();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Driven into the floor. Example after action19 lands at speed 8 with gravity 4: speed becomes
     * 12, y 190 is snapped to 178 with a 2-pixel shake, and the speed is reversed to -12 for state
     * 23, which climbs 8 and 4 pixels, hangs, and falls 4 and 8 back to the ground.
     */
    public int action18() {
        velocityY[cur] += accelY[cur];
        advanceVertical();
        updateAnimation();
        if (posY[cur] >= 178) {
            shakeOffset = 2;
            posY[cur] = 178;
            posYFixed[cur] = 11665408;
            animId[cur] = 20;
            state[cur] = 23;
            updateAnimation();
            velocityY[cur] = -velocityY[cur];
        }
        queueDraw();
        return 0;
    }

    /**
     * Bounce from action18; landing leads to the knockdown state 11.
     */
    public int action23() {
        velocityY[cur] += accelY[cur];
        advanceVertical();
        updateAnimation();
        if (posY[cur] >= 178) {
            posY[cur] = 178;
            posYFixed[cur] = 11665408;
            animId[cur] = 20;
            state[cur] = 11;
            updateAnimation();
        }
        queueDraw();
        return 0;
    }

    /**
     * Falls with gravity; landing switches to state 18 with speed 8 and gravity 4 pixels, which
     * meets the floor again on the next tick and bounces.
     */
    public int action19() {
        velocityY[cur] += accelY[cur];
        applyVelocity();
        updateAnimation();
        if (posY[cur] >= 178) {
            posYFixed[cur] = 11665408;
            posY[cur] = 178;
            animId[cur] = 20;
            state[cur] = 18;
            velocityY[cur] = 524288;
            accelY[cur] = 262144;
            updateAnimation();
        }
        queueDraw();
        return 0;
    }

    /**
     * Held by the partner: while the partner plays animation 30, 31 or 32 this fighter only
     * animates; after that it is thrown 14 pixels up and 12 sideways away from the partner into
     * state 16.
     */
    public int action20() {
        if (animId[partner[cur]] != 30 && animId[partner[cur]] != 31 && animId[partner[cur]] != 32) {
            velocityY[cur] = -917504;
            accelY[cur] = 393216;
            if (facing[cur] != 0) {
                velocityX[cur] = 786432;
                accelX[cur] = -131072;
            } else {
                velocityX[cur] = -786432;
                accelX[cur] = 131072;
            }
            state[cur] = 16;
            animId[cur] = 16;
        }
        updateAnimation();
        queueDraw();
        return 0;
    }

    public int action22() {
        return action16();
    }

    /**
     * Rising move: horizontal motion stops once it begins to fall, and the attack box only counts
     * while rising or at the peak (velocityY <= 0).
     */
    public int action30() {
        velocityY[cur] += accelY[cur];
        if (velocityY[cur] >= 0) {
            velocityX[cur] = 0;
        }
        applyVelocity();
        updateAnimation();
        onLand();
        if (velocityY[cur] <= 0) {
            queueAttacker();
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Buffers a bit 4 press in stateFlags 2; on a frame flagged 0x10 with the buffer set it chains
     * into animation 28 in state 33 and clears the buffer, so the follow-up press may come any
     * time before that frame.
     */
    public int action31() {
        updateAnimation();
        resetIdle();
        if ((inputMask[side[cur]] & 4) != 0) {
            stateFlags[cur] |= 2;
        }
        if ((actionFlags[cur] & 0x10) != 0 && (stateFlags[cur] & 2) != 0) {
            animId[cur] = 28;
            state[cur] = 33;
            stateFlags[cur] &= ~2;
            updateAnimation();
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Chains into state 33 on a 0x10 frame only if flag 2 was already set.
     */
    public int action32() {
        updateAnimation();
        resetIdle();
        if ((actionFlags[cur] & 0x10) != 0 && (stateFlags[cur] & 2) != 0) {
            animId[cur] = 28;
            state[cur] = 33;
            stateFlags[cur] &= ~2;
            updateAnimation();
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Buffers a bit 8 press and chains into state 34 with a jump of 11 pixels up, gravity 4 and 4
     * pixels forward, mirrored by facing.
     */
    public int action33() {
        updateAnimation();
        resetIdle();
        if ((inputMask[side[cur]] & 8) != 0) {
            stateFlags[cur] |= 2;
        }
        if ((actionFlags[cur] & 0x10) != 0 && (stateFlags[cur] & 2) != 0) {
            animId[cur] = 29;
            state[cur] = 34;
            stateFlags[cur] &= ~2;
            updateAnimation();
            velocityY[cur] = -720896;
            accelY[cur] = 262144;
            if (facing[cur] == 0) {
                velocityX[cur] = 262144;
            } else {
                velocityX[cur] = -262144;
            }
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Airborne follow-up: a key 9 press is buffered and on a 0x10 frame jumps again 13 pixels up
     * with gravity 6 into state 35; onBounce ends the chain on landing with animation 33 in state
     * 6.
     */
    public int action34() {
        velocityY[cur] += accelY[cur];
        applyVelocity();
        updateAnimation();
        onBounce();
        if ((inputMask[side[cur]] & 0x4000) != 0) {
            stateFlags[cur] |= 2;
        }
        if ((actionFlags[cur] & 0x10) != 0 && (stateFlags[cur] & 2) != 0) {
            animId[cur] = 30;
            state[cur] = 35;
            stateFlags[cur] &= ~2;
            updateAnimation();
            velocityY[cur] = -851968;
            accelY[cur] = 393216;
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Second jump: forward motion stops at the peak, and the attack box only counts while rising.
     */
    public int action35() {
        velocityY[cur] += accelY[cur];
        if (velocityY[cur] >= 0) {
            velocityX[cur] = 0;
        }
        applyVelocity();
        updateAnimation();
        onBounce();
        if (velocityY[cur] < 0) {
            queueAttacker();
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Held move: linked starts at 10 in tryStrike, so it lasts up to 11 more ticks while key 9
     * stays held (0x8000) and ends early on release, switching to state 37 with animation 32.
     * State 44 uses this handler too.
     */
    public int action36() {
        updateAnimation();
        linked[cur]--;
        int input = inputMask[side[cur]];
        if (linked[cur] < 0 || (input & 0x8000) == 0) {
            state[cur] = 37;
            animId[cur] = 32;
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Finish of the held move: returns to idle when its animation ends; state 45 uses this handler
     * too.
     */
    public int action37() {
        updateAnimation();
        resetIdle();
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Hero 1 projectile: on a 0x10 frame creates a list 1 object in state 47 with hero 1 and
     * animation 33, 8 pixels ahead (524288 = 8 << 16) at 6 pixels per tick, linked to its owner
     * and aimed at the owner's partner. The owner's 0x10 flag stops tryStrike from starting
     * another while it flies.
     */
    public int action40() {
        updateAnimation();
        if ((actionFlags[cur] & 0x10) != 0) {
            int missile = allocObject(47, 1, 102, 1, posX[cur], posY[cur], 33);
            if (facing[cur] == 0) {
                posXFixed[missile] += 524288;
                velocityX[missile] = 393216;
            } else {
                posXFixed[missile] -= 524288;
                velocityX[missile] = -393216;
            }
            posX[missile] = posXFixed[missile] >> 16;
            linked[missile] = cur;
            savedState[missile] = 48;
            savedInput[missile] = 33;
            stateFlags[cur] |= 0x10;
            stateFlags[missile] |= 0x20;
            facing[missile] = facing[cur];
            side[missile] = side[cur];
            partner[missile] = partner[cur];
        }
        resetIdle();
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Each tick marks the target as threatened (0x40), moves, queues its boxes and is freed once
     * more than 20 pixels outside the view. The target is found through the owner's partner, which
     * after a reflection is the new owner's partner.
     */
    public int moveProjectile() {
        int target = partner[linked[cur]];
        stateFlags[target] |= 0x40;
        posXFixed[cur] += velocityX[cur];
        advanceHorizontal();
        updateAnimation();
        queueAttacker();
        queueDefender();
        queueDraw();
        return checkOnScreen();
    }

    /**
     * End state after a hit or cancel: lets the owner fire again and returns 2 so updateObjects
     * frees the slot on its next walk.
     */
    public int endProjectile() {
        stateFlags[linked[cur]] &= ~0x10;
        return 2;
    }

    /**
     * Sliding move: on a 0x10 frame with a buffered input it chains into animation 28 in state 42
     * at 13 pixels forward with drag 4; decelerate gives 9, 5, then cuts 1 to 0, a 14-pixel slide.
     */
    public int action41() {
        decelerate();
        advanceHorizontal();
        updateAnimation();
        resetIdle();
        if ((actionFlags[cur] & 0x10) != 0 && (stateFlags[cur] & 2) != 0) {
            animId[cur] = 28;
            state[cur] = 42;
            setVelocity(0, 0, 851968, -262144);
            stateFlags[cur] &= ~2;
            updateAnimation();
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Buffers a bit 8 press and chains into state 43: 16 up, gravity 8, 16 forward and drag 3,
     * mirrored by facing.
     */
    public int action42() {
        decelerate();
        advanceHorizontal();
        updateAnimation();
        resetIdle();
        if ((inputMask[side[cur]] & 8) != 0) {
            stateFlags[cur] |= 2;
        }
        if ((actionFlags[cur] & 0x10) != 0 && (stateFlags[cur] & 2) != 0) {
            animId[cur] = 29;
            state[cur] = 43;
            setVelocity(-1048576, 524288, 1048576, -196608);
            stateFlags[cur] &= ~2;
            updateAnimation();
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Airborne finish: snapped to the ground line on landing; the attack box only counts while
     * airborne.
     */
    public int action43() {
        velocityY[cur] += accelY[cur];
        decelerate();
        applyVelocity();
        updateAnimation();
        resetIdle();
        if (posY[cur] >= 178) {
            posYFixed[cur] = 11665408;
            posY[cur] = 178;
        }
        if (posY[cur] != 178) {
            queueAttacker();
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    public int action49() {
        return action9();
    }

    /**
     * Hero 2 projectile: same as action40 but spawned 16 pixels higher in state 58 with animation
     * 32.
     */
    public int action52() {
        updateAnimation();
        if ((actionFlags[cur] & 0x10) != 0) {
            int missile = allocObject(58, 1, 102, 2, posX[cur], posY[cur] - 16, 32);
            if (facing[cur] == 0) {
                posXFixed[missile] += 524288;
                velocityX[missile] = 393216;
            } else {
                posXFixed[missile] -= 524288;
                velocityX[missile] = -393216;
            }
            posX[missile] = posXFixed[missile] >> 16;
            linked[missile] = cur;
            savedState[missile] = 59;
            savedInput[missile] = 33;
            stateFlags[cur] |= 0x10;
            stateFlags[missile] |= 0x20;
            facing[missile] = facing[cur];
            side[missile] = side[cur];
            partner[missile] = partner[cur];
        }
        resetIdle();
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    public int moveProjectile2() {
        return moveProjectile();
    }

    public int endProjectile2() {
        stateFlags[linked[cur]] &= ~0x10;
        return 2;
    }

    public int action53() {
        updateAnimation();
        resetIdle();
        if ((actionFlags[cur] & 0x10) != 0 && (stateFlags[cur] & 2) != 0) {
            animId[cur] = 28;
            state[cur] = 33;
            stateFlags[cur] &= ~2;
            updateAnimation();
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Hero 2 rising move: switches to animation 34 once it starts falling; the attack box only
     * counts while rising.
     */
    public int action51() {
        velocityY[cur] += accelY[cur];
        if (velocityY[cur] >= 0) {
            animId[cur] = 34;
            updateAnimation();
        }
        applyVelocity();
        updateAnimation();
        onLand();
        if (velocityY[cur] < 0) {
            queueAttacker();
        }
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Wind-up of hero 2's air move, without motion; when its animation finishes, animation 29 in
     * state 55 takes over with the velocity set in action5 or action24.
     */
    public int action54() {
        updateAnimation();
        if ((actionFlags[cur] & 1) != 0) {
            animId[cur] = 29;
            state[cur] = 55;
            updateAnimation();
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * Dive until the ground line, then turn to the opponent and finish in state 56.
     */
    public int action55() {
        applyVelocity();
        updateAnimation();
        if (posY[cur] >= 178) {
            posYFixed[cur] = 11665408;
            posY[cur] = 178;
            faceOpponent();
            animId[cur] = 30;
            state[cur] = 56;
            updateAnimation();
        }
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    public int action56() {
        updateAnimation();
        resetIdle();
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    public int action57() {
        updateAnimation();
        resetIdle();
        queueAttacker();
        queueDefender();
        queueDraw();
        return 0;
    }

    /**
     * List 1 objects in state 2 neither move nor get drawn.
     */
    public int idleEffect() {
        return 0;
    }

    /**
     * Hit spark: plays its animation and returns 2 when finished, so updateObjects frees it; it is
     * never queued for collisions.
     */
    public int updateEffect() {
        updateAnimation();
        if ((actionFlags[cur] & 1) != 0) {
            return 2;
        }
        queueDraw();
        return 0;
    }

    /**
     * Starts movement or a basic action from bits in the order 1, 2, 4, 8, 0x20, 0x10, 0x80, 0x40
     * and returns false when none is set. Calling it resets the hit counter of cur's opponent even
     * when it returns false.
     */
    public boolean tryWalk(int input) {
        int hero = heroType[cur];
        int opponent = partner[cur];
        int opponentAnim = animId[opponent];
        int walkSpeed = fury.moveSpeeds[hero][0];
        int stepSpeed = fury.moveSpeeds[hero][5];
        int backSpeed = fury.moveSpeeds[hero][1];
        int jumpSpeedX = fury.moveSpeeds[hero][3];
        int jumpSpeedY = fury.moveSpeeds[hero][2];
        int jumpGravity = fury.moveSpeeds[hero][4];
        comboHits[side[partner[cur]]] = 0;
        // Bit 1 with facing 1 walks toward the opponent; with facing 0 it walks back, or while
        // threatened (0x40) holds in state 21 with animation 8 and no motion. Bit 2 is the mirror
        // image.
        if ((input & 1) != 0) {
            if (facing[cur] == 0) {
                if ((stateFlags[cur] & 0x40) != 0) {
                    animId[cur] = 8;
                    state[cur] = 21;
                    velocityX[cur] = 0;
                    accelX[cur] = 0;
                } else {
                    animId[cur] = 2;
                    state[cur] = 1;
                    velocityX[cur] = -backSpeed;
                }
            } else {
                animId[cur] = 1;
                state[cur] = 1;
                velocityX[cur] = -walkSpeed;
            }
            advanceHorizontal();
        } else if ((input & 2) != 0) {
            if (facing[cur] == 0) {
                animId[cur] = 1;
                state[cur] = 1;
                velocityX[cur] = walkSpeed;
            } else if ((stateFlags[cur] & 0x40) != 0) {
                animId[cur] = 8;
                state[cur] = 21;
                velocityX[cur] = 0;
                accelX[cur] = 0;
            } else {
                animId[cur] = 2;
                state[cur] = 1;
                velocityX[cur] = backSpeed;
            }
            advanceHorizontal();
        } else if ((input & 4) != 0) {
            animId[cur] = 10;
            state[cur] = 2;
            queueAttacker();
        } else if ((input & 8) != 0) {
            animId[cur] = 11;
            state[cur] = 3;
            queueAttacker();
        } else if ((input & 0x20) != 0) {
            if (facing[cur] == 0) {
                animId[cur] = 3;
            } else {
                animId[cur] = 4;
            }
            velocityX[cur] = stepSpeed;
            state[cur] = 4;
        } else if ((input & 0x10) != 0) {
            if (facing[cur] == 0) {
                animId[cur] = 4;
            } else {
                animId[cur] = 3;
            }
            velocityX[cur] = -stepSpeed;
            state[cur] = 4;
            advanceHorizontal();
        } else if ((input & 0x80) != 0) {
            animId[cur] = 7;
            velocityX[cur] = jumpSpeedX;
            velocityY[cur] = -jumpSpeedY;
            accelY[cur] = jumpGravity;
            state[cur] = 5;
            applyVelocity();
        } else {
            if ((input & 0x40) == 0) {
                return false;
            }
            animId[cur] = 7;
            state[cur] = 5;
            velocityX[cur] = -jumpSpeedX;
            velocityY[cur] = -jumpSpeedY;
            accelY[cur] = jumpGravity;
            applyVelocity();
        }
        updateAnimation();
        return true;
    }

    /**
     * Equal positions give facing 1.
     */
    public void faceOpponent() {
        if (posXFixed[cur] < posXFixed[partner[cur]]) {
            facing[cur] = 0;
        } else {
            facing[cur] = 1;
        }
    }

    /**
     * Moves by one tick of velocity and refreshes the pixels; the shift floors, so a position half
     * a pixel past 178 still reads 178.
     */
    public void applyVelocity() {
        posYFixed[cur] += velocityY[cur];
        posY[cur] = posYFixed[cur] >> 16;
        posXFixed[cur] += velocityX[cur];
        posX[cur] = posXFixed[cur] >> 16;
    }

    public void advanceHorizontal() {
        posXFixed[cur] += velocityX[cur];
        posX[cur] = posXFixed[cur] >> 16;
    }

    public void advanceVertical() {
        posYFixed[cur] += velocityY[cur];
        posY[cur] = posYFixed[cur] >> 16;
    }

    /**
     * 0x100 and 0x200 are combo bits; each becomes a dash (animation 5, state 7) when it points
     * toward the opponent and a hop (animation 6, state 8) otherwise, using moveSpeeds columns 6,
     * 7, 8, 10 and 11.
     */
    public boolean tryDodge(int input) {
        int hero = heroType[cur];
        int dashSpeed = fury.moveSpeeds[hero][6];
        int hopSpeedX = fury.moveSpeeds[hero][7];
        int hopDrag = fury.moveSpeeds[hero][8];
        int hopSpeedY = fury.moveSpeeds[hero][10];
        int hopGravity = fury.moveSpeeds[hero][11];
        if ((input & 0x100) != 0) {
            if (facing[cur] == 0) {
                animId[cur] = 5;
                state[cur] = 7;
                velocityX[cur] = dashSpeed;
                advanceHorizontal();
            } else {
                animId[cur] = 6;
                state[cur] = 8;
                velocityX[cur] = hopSpeedX;
                accelX[cur] = -hopDrag;
                velocityY[cur] = -hopSpeedY;
                accelY[cur] = hopGravity;
                applyVelocity();
            }
        } else {
            if ((input & 0x200) == 0) {
                return false;
            }
            if (facing[cur] == 0) {
                animId[cur] = 6;
                state[cur] = 8;
                velocityX[cur] = -hopSpeedX;
                accelX[cur] = hopDrag;
                velocityY[cur] = -hopSpeedY;
                accelY[cur] = hopGravity;
                applyVelocity();
            } else {
                animId[cur] = 5;
                state[cur] = 7;
                velocityX[cur] = -dashSpeed;
                advanceHorizontal();
            }
        }
        queueAttacker();
        updateAnimation();
        return true;
    }

    /**
     * Maps special bits to each hero's state and animation: 0x400, 0x800 and 0x1000 each add 2
     * charge, and 0x2000 needs a full meter, empties it and starts the type 1 effect. Any of these
     * bits returns true even when no new state was set (projectile in flight, meter short), which
     * keeps action0 from trying a walk that tick.
     */
    public boolean tryStrike(int input) {
        if ((input & 0x400) != 0) {
            if (heroType[cur] == 0) {
                state[cur] = 30;
                animId[cur] = 25;
                // Example with (-20 up, gravity 6, 4 forward): gravity is added before moving, so
                // the arc climbs 14, 8 and 2 pixels to a 24-pixel peak, then drops 4, 10 and 16
                // back past the ground line.
                setVelocity(-1310720, 393216, 262144, 0);
            } else if (heroType[cur] == 1) {
                if ((stateFlags[cur] & 0x10) == 0) {
                    state[cur] = 40;
                    animId[cur] = 26;
                }
            } else if ((stateFlags[cur] & 0x10) == 0) {
                state[cur] = 52;
                animId[cur] = 26;
            }
            chargeMeter[cur] += 2;
        } else if ((input & 0x800) != 0) {
            if (heroType[cur] == 0) {
                state[cur] = 31;
                animId[cur] = 26;
                setVelocity(-2490368, 917504, 917504, -126976);
            } else if (heroType[cur] == 1) {
                state[cur] = 30;
                animId[cur] = 25;
                setVelocity(-1310720, 393216, 262144, 0);
            } else {
                state[cur] = 53;
                animId[cur] = 27;
            }
            chargeMeter[cur] += 2;
        } else if ((input & 0x1000) != 0) {
            if (heroType[cur] == 0) {
                state[cur] = 32;
                animId[cur] = 27;
                stateFlags[cur] &= 2;
            } else if (heroType[cur] == 1) {
                state[cur] = 41;
                animId[cur] = 27;
                stateFlags[cur] &= 2;
                setVelocity(0, 0, 851968, -262144);
            } else {
                state[cur] = 51;
                animId[cur] = 25;
                setVelocity(-1441792, 393216, 262144, 0);
            }
            chargeMeter[cur] += 2;
        } else {
            if ((input & 0x2000) == 0) {
                return false;
            }
            // 必杀技需要能量槽满
            if (chargeMeter[cur] >= 42) {
                if (heroType[cur] == 0) {
                    state[cur] = 36;
                    animId[cur] = 31;
                    linked[cur] = 10;
                } else if (heroType[cur] == 1) {
                    state[cur] = 36;
                    animId[cur] = 31;
                    linked[cur] = 10;
                } else {
                    state[cur] = 57;
                    animId[cur] = 31;
                }
                chargeMeter[cur] = 0;
                flashActive = true;
                flashType = 1;
                flashTimer = 12;
            }
        }
        queueAttacker();
        updateAnimation();
        return true;
    }

    /**
     * Keeps a projectile while its x lies within 20 pixels of either view edge; otherwise lets the
     * owner fire again and returns 2 to free it.
     */
    public int checkOnScreen() {
        if (posX[cur] - cameraX > -20 && posX[cur] - cameraX < boardWidth + 20) {
            return 0;
        }
        stateFlags[linked[cur]] &= ~0x10;
        return 2;
    }

    /**
     * Called from every queueAttacker, with or without an attack box: within 50 pixels the
     * opponent gets the 0x40 threat flag read by tryWalk, action21 and chooseAiAction, and
     * updateObjects clears it after that opponent's own handler.
     */
    public void markNearOpponent() {
        int opponent = partner[cur];
        if (abs(posX[cur] - posX[opponent]) <= 50) {
            stateFlags[opponent] |= 0x40;
        }
    }

    /**
     * Vertical motion is set as given and horizontal motion mirrored by facing, so callers pass
     * values for facing 0.
     */
    public void setVelocity(int speedY, int gravity, int speedX, int dragX) {
        velocityY[cur] = speedY;
        accelY[cur] = gravity;
        if (facing[cur] != 0) {
            speedX = -speedX;
            dragX = -dragX;
        }
        velocityX[cur] = speedX;
        accelX[cur] = dragX;
    }

    /**
     * Returns to idle once the current animation has reached -1.
     */
    public void resetIdle() {
        if ((actionFlags[cur] & 1) != 0) {
            animId[cur] = 0;
            state[cur] = 0;
            updateAnimation();
        }
    }

    /**
     * Ground contact snaps to y 178 and starts the landing recovery (animation 9, state 6).
     */
    public void onLand() {
        if (posY[cur] >= 178) {
            posYFixed[cur] = 11665408;
            posY[cur] = 178;
            animId[cur] = 9;
            state[cur] = 6;
            updateAnimation();
        }
    }

    /**
     * Adds the acceleration and stops once the speed is no larger than one step of it, e.g. 13
     * with -4 gives 9, 5, then 1 is cut to 0.
     */
    public void decelerate() {
        velocityX[cur] += accelX[cur];
        if (abs(velocityX[cur]) <= abs(accelX[cur])) {
            velocityX[cur] = 0;
            accelX[cur] = 0;
        }
    }

    /**
     * lastAnim = -1 forces animation 20 to restart from its first command even if it is already
     * current.
     */
    public void onGroundHit() {
        if (posY[cur] >= 178) {
            posYFixed[cur] = 11665408;
            posY[cur] = 178;
            animId[cur] = 20;
            lastAnim[cur] = -1;
            state[cur] = 11;
            updateAnimation();
        }
    }

    /**
     * Sets a launch of 32 pixels up with gravity 9 and 6 sideways with drag 0.5; the sideways sign
     * comes from the facing of cur, not of obj.
     */
    public void setKnockback(int obj, int unusedA, int unusedB, int unusedC, int unusedD) {
        velocityY[obj] = -2097152;
        accelY[obj] = 589824;
        if (facing[cur] == 0) {
            velocityX[obj] = 393216;
            accelX[obj] = -32768;
        } else {
            velocityX[obj] = -393216;
            accelX[obj] = 32768;
        }
    }

    /**
     * Landing from the jump follow-up: snaps to the ground and plays animation 33 in the recovery
     * state 6.
     */
    public void onBounce() {
        if (posY[cur] >= 178) {
            posYFixed[cur] = 11665408;
            posY[cur] = 178;
            animId[cur] = 33;
            state[cur] = 6;
            updateAnimation();
        }
    }

    /**
     * 解析动画指令：-2 跳转，-3 受击框，-4 攻击框，-7 伤害编号，-5 位移，-1 结束，非负为帧
     */
    public void updateAnimation() {
        // Same animation: a finished script (bit 1) holds its last frame, and a running frame
        // waits until frameTimer drops below 0. New animation: cursor, frame flags and the
        // already-hit flag 4 are reset. Commands are read at most once each, in the order -2, -3,
        // -4, -7, -5, before a frame, so scripts list them in that order.
        if (animId[cur] == lastAnim[cur]) {
            if ((actionFlags[cur] & 1) != 0) {
                return;
            }
            frameTimer[cur]--;
            if (frameTimer[cur] >= 0) {
                return;
            }
        } else {
            lastAnim[cur] = animId[cur];
            animCursor[cur] = 0;
            actionFlags[cur] = 0;
            stateFlags[cur] &= ~4;
        }
        // Example with {-3, -6, -25, 12, 25, 0, 8, 0, -1, -1, -2, 0}: the first call loads hurtbox
        // (-6, -25, 12, 25) and frame part 0 with flags 8 and duration 0, leaving the cursor at
        // 10; the next tick reads -2, jumps to 0, reloads the hurtbox and shows the frame again.
        decodedCmd = animTable[heroType[cur]][animId[cur]][animCursor[cur]];
        decodedHero = heroType[cur];
        decodedAnim = animId[cur];
        decodedCursor = animCursor[cur];
        if (decodedCmd == -2) {
            decodedCursor = animTable[decodedHero][decodedAnim][decodedCursor + 1];
            decodedCmd = animTable[decodedHero][decodedAnim][decodedCursor];
        }
        if (decodedCmd == -3) {
            loadHurtbox();
            decodedCursor += 5;
            decodedCmd = animTable[decodedHero][decodedAnim][decodedCursor];
        }
        if (decodedCmd == -4) {
            loadAttackBox();
            decodedCursor += 6;
            decodedCmd = animTable[decodedHero][decodedAnim][decodedCursor];
        }
        if (decodedCmd == -7) {
            moveIndex[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 1];
            decodedCursor += 2;
            decodedCmd = animTable[decodedHero][decodedAnim][decodedCursor];
        }
        if (decodedCmd == -5) {
            decodedShift = animTable[decodedHero][decodedAnim][decodedCursor + 1];
            if (facing[cur] != 0) {
                decodedShift = -decodedShift;
            }
            posXFixed[cur] += decodedShift << 16;
            posX[cur] = posXFixed[cur] >> 16;
            decodedCursor += 2;
            decodedCmd = animTable[decodedHero][decodedAnim][decodedCursor];
        }
        if (decodedCmd >= 0) {
            frameTimer[cur] = decodedCmd;
            actionFlags[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 1];
            spritePart[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 2];
            spriteOverlay1[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 3];
            spriteOverlay2[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 4];
            decodedCursor += 5;
            animCursor[cur] = decodedCursor;
            return;
        }
        // -1 keeps the last frame's flags and sprite and adds bit 1, which handlers read as
        // finished.
        if (decodedCmd == -1) {
            actionFlags[cur] |= 1;
            decodedCursor++;
        }
        animCursor[cur] = decodedCursor;
    }

    /**
     * Reads the four values after -3; facing 1 moves x by one pixel before checkCollisions mirrors
     * the box.
     */
    public void loadHurtbox() {
        hurtX[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 1];
        hurtY[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 2];
        hurtW[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 3];
        hurtH[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 4];
        if (facing[cur] != 0) {
            hurtX[cur]++;
        }
    }

    /**
     * Reads the attack id and four box values after -4; facing 1 moves x by one pixel as for the
     * hurtbox.
     */
    public void loadAttackBox() {
        attackId[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 1];
        attackX[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 2];
        attackY[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 3];
        attackW[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 4];
        attackH[cur] = animTable[decodedHero][decodedAnim][decodedCursor + 5];
        if (facing[cur] != 0) {
            attackX[cur]++;
        }
    }

    /**
     * Copies hero's body box from fury.bodyBoxes; used by resolveBodyCollision and clampToScreen.
     */
    public void loadBodyShape(int hero, int obj) {
        shapeX[obj] = fury.bodyBoxes[hero][0];
        shapeY[obj] = fury.bodyBoxes[hero][1];
        shapeW[obj] = fury.bodyBoxes[hero][2];
        shapeH[obj] = fury.bodyBoxes[hero][3];
    }

    public void queueDraw() {
        drawOrder[drawCount] = cur;
        drawCount++;
    }

    /**
     * Marks the opponent as threatened even when the frame has no attack box, then queues cur only
     * if its frame has bit 4.
     */
    public void queueAttacker() {
        markNearOpponent();
        if ((actionFlags[cur] & 4) == 0) {
            return;
        }
        attackerList[attackerCount] = cur;
        attackerCount++;
    }

    /**
     * Queues cur for hit checks only if its frame has bit 8.
     */
    public void queueDefender() {
        if ((actionFlags[cur] & 8) == 0) {
            return;
        }
        defenderList[defenderCount] = cur;
        defenderCount++;
    }

    /**
     * Runs only during the fight, testing each queued attacker against each queued defender of the
     * other side, in stage coordinates. A projectile as defender can be reflected (attacker frame
     * 0x400) or cancelled (0x200); otherwise a hit is guarded (defender frame 0x40: chip damage
     * and push) or clean (reaction, damage, charge, spark). Flag 4 blocks further hits in one
     * animation when the frame has 0x80.
     */
    public void checkCollisions() {
        if (screenState != 15) {
            return;
        }
        for (int i1 = 0; i1 < attackerCount; i1++) {
            for (int i2 = 0; i2 < defenderCount; i2++) {
                int attacker = attackerList[i1];
                int defender = defenderList[i2];
                if (side[attacker] != side[defender]) {
                    atkX = attackX[attacker];
                    atkY = attackY[attacker];
                    atkW = attackW[attacker];
                    atkH = attackH[attacker];
                    // Boxes are stored for facing 0 and mirrored about the position for facing 1,
                    // e.g. x -6 width 12 stays at -6, while x 8 width 20 becomes -28.
                    if (facing[attacker] != 0) {
                        atkX = -atkX - atkW;
                    }
                    atkX += posX[attacker];
                    atkY += posY[attacker];
                    hitX = hurtX[defender];
                    hitY = hurtY[defender];
                    hitW = hurtW[defender];
                    hitH = hurtH[defender];
                    if (facing[defender] != 0) {
                        hitX = -hitX - hitW;
                    }
                    hitX += posX[defender];
                    hitY += posY[defender];
                    if (boxesOverlap() && (stateFlags[attacker] & 4) == 0) {
                        if ((stateFlags[defender] & 0x20) != 0) {
                            if ((actionFlags[attacker] & 0x400) != 0) {
                                // 反弹飞行道具
                                velocityX[defender] = -velocityX[defender];
                                // The projectile is turned over to the attacker: side and facing
                                // flip, owner and target swap, and the in-flight flag 0x10 moves
                                // from the old owner to the new one.
                                side[defender] ^= 1;
                                facing[defender] ^= 1;
                                stateFlags[linked[defender]] &= ~0x10;
                                stateFlags[partner[defender]] |= 0x10;
                                int owner = linked[defender];
                                linked[defender] = partner[defender];
                                partner[defender] = owner;
                            } else if ((actionFlags[attacker] & 0x200) != 0) {
                                state[defender] = savedState[defender];
                                animId[defender] = savedInput[defender];
                            }
                        } else {
                            // The fighter that lands a hit is drawn above the other from now on.
                            priority[attacker] = 101;
                            priority[defender] = 100;
                            if ((actionFlags[attacker] & 0x80) != 0) {
                                stateFlags[attacker] |= 4;
                            }
                            if ((actionFlags[defender] & 0x40) != 0) {
                                // 防御中被击
                                prepareHit(attacker, defender);
                                // The guard freezes the defender two ticks in state 10, keeping
                                // its guard state to resume, and pushes it 7 pixels per tick away
                                // from the attacker, slowing by 1.75 per tick. Attack 15 also
                                // makes the attacker spring back 20 up and 8 away, resuming in
                                // state 24 after its freeze.
                                if (state[defender] != 10) {
                                    savedState[defender] = state[defender];
                                    state[defender] = 10;
                                }
                                linked[defender] = 2;
                                savedInput[defender] = 0;
                                if (facing[attacker] == 0) {
                                    velocityX[defender] = 458752;
                                    accelX[defender] = -114688;
                                } else {
                                    velocityX[defender] = -458752;
                                    accelX[defender] = 114688;
                                }
                                if (attackId[attacker] == 15) {
                                    velocityY[attacker] = -1310720;
                                    accelY[attacker] = 393216;
                                    if (facing[attacker] == 0) {
                                        velocityX[attacker] = -524288;
                                        accelX[attacker] = 32768;
                                    } else {
                                        velocityX[attacker] = 524288;
                                        accelX[attacker] = -32768;
                                    }
                                    animId[attacker] = 7;
                                    savedState[attacker] = 24;
                                }
                                // Guarded damage uses column 1 of the damage row; the spark is
                                // spawned 5 pixels lower than on a clean hit.
                                hp[defender] -= fury.damageTable[moveIndex[attacker]][1];
                                resolveKnockout(attacker, defender);
                                allocObject(1, 1, 102, 3, atkX + atkW / 2, atkY + atkH / 2 + 5, 1);
                            } else {
                                // Counts the hit for the attacker's side and picks the reaction by
                                // whether the defender stands on the ground line.
                                comboHits[side[attacker]]++;
                                int attack = attackId[attacker];
                                prepareHit(attacker, defender);
                                int reaction;
                                int reactionAnim;
                                if (posY[defender] == 178) {
                                    reaction = hitResultTable[attack][0];
                                    reactionAnim = hitResultTable[attack][1];
                                } else {
                                    reaction = hitResultTable[attack][2];
                                    reactionAnim = hitResultTable[attack][3];
                                }
                                savedState[defender] = reaction;
                                animId[defender] = reactionAnim;
                                state[defender] = 10;
                                linked[defender] = 2;
                                // Reaction motions in pixels per tick: 13 slides 8 with drag 2; 14
                                // and 15/16 launch 22 and 14 up; 17 launches 32 up from the ground
                                // or 22 from the air; 18 drives down at 8 with gravity 4; 19
                                // drives down 16 and sideways 12; 20 places the defender 16 pixels
                                // in front of the attacker; 22 launches the defender while the
                                // attacker springs back.
                                switch (reaction) {
                                    case 13:
                                        if (facing[attacker] == 0) {
                                            velocityX[defender] = 524288;
                                            accelX[defender] = -131072;
                                        } else {
                                            velocityX[defender] = -524288;
                                            accelX[defender] = 131072;
                                        }
                                        posY[defender] = 178;
                                        posYFixed[defender] = 11665408;
                                        break;
                                    case 14:
                                        velocityY[defender] = -1441792;
                                        accelY[defender] = 458752;
                                        if (facing[attacker] == 0) {
                                            velocityX[defender] = 655360;
                                            accelX[defender] = -131072;
                                            break;
                                        }
                                        velocityX[defender] = -655360;
                                        accelX[defender] = 131072;
                                        break;
                                    case 15:
                                    case 16:
                                        velocityY[defender] = -917504;
                                        accelY[defender] = 393216;
                                        if (facing[attacker] == 0) {
                                            velocityX[defender] = 786432;
                                            accelX[defender] = -131072;
                                            break;
                                        }
                                        velocityX[defender] = -786432;
                                        accelX[defender] = 131072;
                                        break;
                                    case 17:
                                        if (posY[defender] == 178) {
                                            velocityY[defender] = -2097152;
                                        } else {
                                            velocityY[defender] = -1441792;
                                        }
                                        accelY[defender] = 589824;
                                        if (facing[attacker] == 0) {
                                            velocityX[defender] = 393216;
                                            accelX[defender] = -32768;
                                            break;
                                        }
                                        velocityX[defender] = -393216;
                                        accelX[defender] = 32768;
                                        break;
                                    case 18:
                                        velocityY[defender] = 524288;
                                        accelY[defender] = 262144;
                                        break;
                                    case 19:
                                        velocityY[defender] = 1048576;
                                        accelY[defender] = 360448;
                                        if (facing[attacker] == 0) {
                                            velocityX[defender] = 786432;
                                            break;
                                        }
                                        velocityX[defender] = -786432;
                                        break;
                                    case 20:
                                        savedState[attacker] = 45;
                                        animId[attacker] = 31;
                                        posXFixed[defender] = posXFixed[attacker];
                                        if (facing[attacker] == 0) {
                                            posXFixed[defender] += 1048576;
                                        } else {
                                            posXFixed[defender] -= 1048576;
                                        }
                                        posX[defender] = posXFixed[defender] >> 16;
                                        posYFixed[defender] = 11665408;
                                        break;
                                    case 22:
                                        velocityY[defender] = -917504;
                                        accelY[defender] = 393216;
                                        if (facing[attacker] == 0) {
                                            velocityX[defender] = 786432;
                                            accelX[defender] = -131072;
                                        } else {
                                            velocityX[defender] = -786432;
                                            accelX[defender] = 131072;
                                        }
                                        velocityY[attacker] = -1310720;
                                        accelY[attacker] = 393216;
                                        if (facing[attacker] == 0) {
                                            velocityX[attacker] = -524288;
                                            accelX[attacker] = 32768;
                                        } else {
                                            velocityX[attacker] = 524288;
                                            accelX[attacker] = -32768;
                                        }
                                        animId[attacker] = 7;
                                        savedState[attacker] = 24;
                                        break;
                                    default:
                                        break;
                                }
                                // cur is switched to the defender so updateAnimation loads the
                                // reaction animation and hurtbox at once; cur stays on the
                                // defender after this.
                                cur = defender;
                                updateAnimation();
                                // AI attackers deal roundCount >> 2 extra, e.g. +2 from round 8;
                                // each clean hit adds 4 charge.
                                int bonusDamage = 0;
                                if (isAi[attacker] == 1) {
                                    bonusDamage = roundCount >> 2;
                                }
                                hp[defender] -= fury.damageTable[moveIndex[attacker]][0] + bonusDamage;
                                resolveKnockout(attacker, defender);
                                chargeMeter[attacker] += 4;
                                // Every row of hitResultTable holds 0 in column 5, so each clean
                                // hit spawns a spark at the centre of the attack box.
                                switch (hitResultTable[attack][5]) {
                                    case 0:
                                    case 2:
                                    case 3: {
                                        allocObject(1, 1, 102, 3, atkX + atkW / 2, atkY + atkH / 2, 0);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inclusive on all edges, so boxes that only touch count: x 0 width 10 and x 10 width 5
     * overlap.
     */
    public boolean boxesOverlap() {
        if (atkX <= hitX + hitW && hitX <= atkX + atkW && atkY <= hitY + hitH && hitY <= atkY + atkH) {
            return true;
        }
        return false;
    }

    /**
     * Acts only when the target's hp is below 0, the attacker's is not, and the mode is not
     * practice. It switches to screen 17 with locked inputs and the red and white effect, credits
     * the attacker's side with a round and freezes both fighters three more ticks; a pending
     * reaction 13, 15 or 21 is replaced by a state 16 launch (14 up, gravity 3, 8 sideways).
     */
    public void resolveKnockout(int attacker, int target) {
        if (hp[target] >= 0) {
            return;
        }
        if (hp[attacker] < 0) {
            return;
        }
        if (gameMode == 3) {
            return;
        }
        menuIndex = 100;
        screenState = 17;
        loadStateImages();
        actionLocked = true;
        flashActive = true;
        flashType = 2;
        flashTimer = 8;
        roundsWon[side[attacker]]++;
        linked[target] = 3;
        linked[attacker] = 3;
        if (savedState[target] == 13 || savedState[target] == 21 || savedState[target] == 15) {
            velocityY[target] = -917504;
            accelY[target] = 196608;
            if (facing[attacker] == 0) {
                velocityX[target] = 524288;
                accelX[target] = -98304;
            } else {
                velocityX[target] = -524288;
                accelX[target] = 98304;
            }
            savedState[target] = 16;
            animId[target] = 16;
            state[target] = 10;
        }
        cur = target;
        updateAnimation();
    }

    /**
     * A projectile attacker switches to its end state and animation and clears flag 8 on the
     * defender. A fighter attacker enters the hit freeze (state 10, linked 1, no buffered input)
     * remembering the state it came from, and the defender gets flag 8 so a slide into the screen
     * edge is passed back to the attacker.
     */
    public void prepareHit(int attacker, int defender) {
        if ((stateFlags[attacker] & 0x20) != 0) {
            stateFlags[defender] &= ~8;
            state[attacker] = savedState[attacker];
            animId[attacker] = savedInput[attacker];
        } else {
            if (state[attacker] != 10) {
                savedState[attacker] = state[attacker];
                state[attacker] = 10;
            }
            linked[attacker] = 1;
            savedInput[attacker] = 0;
            stateFlags[defender] |= 8;
        }
    }

    /**
     * Pushes the fighters apart when their body boxes overlap, unless either frame has 0x20. The
     * overlap is split at its midpoint, e.g. player box 90..102 and enemy box 98..110 meet at (102
     * + 98) / 2 = 100; if either then hits the screen edge it is clamped and the other placed
     * flush against it.
     */
    public void resolveBodyCollision() {
        if ((actionFlags[playerObj] & 0x20) == 0 && (actionFlags[enemyObj] & 0x20) == 0) {
            atkX = shapeX[playerObj];
            atkY = shapeY[playerObj];
            atkW = shapeW[playerObj];
            atkH = shapeH[playerObj];
            if (facing[playerObj] == 1) {
                atkX = -atkX - atkW;
            }
            atkX += posX[playerObj];
            atkY += posY[playerObj];
            hitX = shapeX[enemyObj];
            hitY = shapeY[enemyObj];
            hitW = shapeW[enemyObj];
            hitH = shapeH[enemyObj];
            if (facing[enemyObj] == 1) {
                hitX = -hitX - hitW;
            }
            hitX += posX[enemyObj];
            hitY += posY[enemyObj];
            if (boxesOverlap()) {
                if (atkX < hitX) {
                    int middle = (atkX + atkW + hitX) / 2;
                    posX[playerObj] = middle - shapeW[playerObj] - shapeX[playerObj];
                    posXFixed[playerObj] = posX[playerObj] << 16;
                    posX[enemyObj] = middle - shapeX[enemyObj];
                    posXFixed[enemyObj] = posX[enemyObj] << 16;
                    if (clampToScreen(playerObj)) {
                        posX[enemyObj] = posX[playerObj] + shapeX[playerObj] + shapeW[playerObj] - shapeX[enemyObj];
                        posXFixed[enemyObj] = posX[enemyObj] << 16;
                    }
                    if (clampToScreen(enemyObj)) {
                        posX[playerObj] = posX[enemyObj] + shapeX[enemyObj] - shapeW[playerObj] - shapeX[playerObj];
                        posXFixed[playerObj] = posX[playerObj] << 16;
                    }
                } else {
                    int middle = (hitX + hitW + atkX) / 2;
                    posX[enemyObj] = middle - shapeW[enemyObj] - shapeX[enemyObj];
                    posXFixed[enemyObj] = posX[enemyObj] << 16;
                    posX[playerObj] = middle - shapeX[playerObj];
                    posXFixed[playerObj] = posX[playerObj] << 16;
                    if (clampToScreen(playerObj)) {
                        posX[enemyObj] = posX[playerObj] + shapeX[playerObj] - shapeW[enemyObj] - shapeX[enemyObj];
                        posXFixed[enemyObj] = posX[enemyObj] << 16;
                    }
                    if (clampToScreen(enemyObj)) {
                        posX[playerObj] = posX[enemyObj] + shapeX[enemyObj] + shapeW[enemyObj] - shapeX[playerObj];
                        posXFixed[playerObj] = posX[playerObj] << 16;
                    }
                }
            }
            return;
        }
    }

    /**
     * Keeps the body box inside the view, with a one-pixel margin on the right for facing 0 and on
     * the left for facing 1, and returns true when it moved the object. The fixed-point field is
     * rewritten from the pixel value, dropping any sub-pixel part.
     */
    public boolean clampToScreen(int obj) {
        int left = posX[obj] + shapeX[obj] - cameraX;
        int leftMargin;
        int rightMargin;
        if (facing[obj] == 0) {
            leftMargin = 0;
            rightMargin = 1;
        } else {
            leftMargin = 1;
            rightMargin = 0;
        }
        if (left < 0 + leftMargin) {
            posX[obj] = -shapeX[obj] + cameraX + leftMargin;
            posXFixed[obj] = posX[obj] << 16;
            return true;
        }
        if (left + shapeW[obj] > boardWidth - rightMargin) {
            posX[obj] = boardWidth - shapeW[obj] - shapeX[obj] + cameraX - rightMargin;
            posXFixed[obj] = posX[obj] << 16;
            return true;
        }
        return false;
    }

    /**
     * Stops the fighters from passing through each other: unless a 0x800 frame is playing, a
     * change of left-right order is undone by placing both against the midpoint between their
     * hurtboxes. During 0x800 frames the new order is only recorded in fightersSwapped, so those
     * frames are the way to change sides.
     */
    public void separateFighters() {
        int delta = posXFixed[playerObj] - posXFixed[enemyObj];
        if ((actionFlags[playerObj] & 0x800) == 0 && (actionFlags[enemyObj] & 0x800) == 0) {
            if (!fightersSwapped) {
                if (delta > 0) {
                    int middle = (posX[playerObj] + hurtX[playerObj] + hurtW[playerObj] + posX[enemyObj]
                            + hurtX[enemyObj]) / 2;
                    posX[playerObj] = middle - hurtX[playerObj] - hurtW[playerObj];
                    posX[enemyObj] = middle - hurtX[enemyObj];
                    posXFixed[playerObj] = posX[playerObj] << 16;
                    posXFixed[enemyObj] = posX[enemyObj] << 16;
                    fightersSwapped = false;
                }
            } else if (delta < 0) {
                int middle = (posX[playerObj] + hurtX[playerObj] + posX[enemyObj] + hurtX[enemyObj]
                        + hurtW[enemyObj]) / 2;
                posX[playerObj] = middle - hurtX[playerObj];
                posX[enemyObj] = middle - hurtX[enemyObj] - hurtW[enemyObj];
                posXFixed[playerObj] = posX[playerObj] << 16;
                posXFixed[enemyObj] = posX[enemyObj] << 16;
                fightersSwapped = true;
            }
            return;
        }
        if (delta <= 0) {
            fightersSwapped = false;
        } else {
            fightersSwapped = true;
        }
    }

    /**
     * Links all ten slots into the free list 0, 1, ..., 9 and empties both object lists.
     */
    public void initPools() {
        for (int i = 0; i < 2; i++) {
            sideFirst[i] = -1;
            sideLast[i] = -1;
            sideCount[i] = 0;
        }
        freeHead = 0;
        activeCount = 0;
        for (int i = 0; i < 10; i++) {
            if (i == 0) {
                prevLink[i] = -1;
                nextLink[i] = i + 1;
            } else if (i == 9) {
                prevLink[i] = i - 1;
                nextLink[i] = -1;
            } else {
                prevLink[i] = i - 1;
                nextLink[i] = i + 1;
            }
            objFlags[i] = 0;
        }
    }

    /**
     * Walks list 0 with runAction, then list 1 with its own state switch. A slot whose low flag
     * byte is already nonzero is freed instead of run, so an object returning 2 still finishes
     * this tick and disappears on the next walk; the next index is read before freeObject relinks
     * the slot.
     */
    public void updateObjects() {
        cur = sideFirst[0];
        while (cur != -1) {
            if ((objFlags[cur] & 0xff) == 0) {
                int result = runAction();
                // Fighters are kept on screen and lose the threat flag after acting, so 0x40 seen
                // by a handler was set either earlier in this walk or after its previous turn.
                clampToScreen(cur);
                stateFlags[cur] &= ~0x40;
                posX[cur] = posXFixed[cur] >> 16;
                posY[cur] = posYFixed[cur] >> 16;
                objFlags[cur] |= result;
                cur = nextLink[cur];
                continue;
            }
            int next = nextLink[cur];
            freeObject(cur);
            cur = next;
        }
        cur = sideFirst[1];
        while (cur != -1) {
            if ((objFlags[cur] & 0xff) == 0) {
                int result = 0;
                switch (state[cur]) {
                    case 1:
                        result = updateEffect();
                        break;
                    case 2:
                        result = idleEffect();
                        break;
                    case 47:
                        result = moveProjectile();
                        break;
                    case 48:
                        result = endProjectile();
                        break;
                    case 58:
                        result = moveProjectile2();
                        break;
                    case 59:
                        result = endProjectile2();
                        break;
                    default:
                        break;
                }
                posX[cur] = posXFixed[cur] >> 16;
                posY[cur] = posYFixed[cur] >> 16;
                objFlags[cur] |= result;
                cur = nextLink[cur];
                continue;
            }
            int next = nextLink[cur];
            freeObject(cur);
            cur = next;
        }
    }

    /**
     * Dispatches on state; 44 and 45 reuse the handlers of 36 and 37, and an unlisted state does
     * nothing and returns 0, so that object is not drawn that tick.
     */
    public int runAction() {
        int result = 0;
        switch (state[cur]) {
            case 0:
                result = action0();
                break;
            case 1:
                result = action1();
                break;
            case 2:
                result = action2();
                break;
            case 3:
                result = action3();
                break;
            case 4:
                result = action4();
                break;
            case 5:
                result = action5();
                break;
            case 6:
                result = action6();
                break;
            case 7:
                result = action7();
                break;
            case 8:
                result = action8();
                break;
            case 9:
                result = action9();
                break;
            case 10:
                result = action10();
                break;
            case 11:
                result = action11();
                break;
            case 12:
                result = action12();
                break;
            case 13:
                result = action13();
                break;
            case 14:
                result = action14();
                break;
            case 15:
                result = action15();
                break;
            case 16:
                result = action16();
                break;
            case 17:
                result = action17();
                break;
            case 18:
                result = action18();
                break;
            case 19:
                result = action19();
                break;
            case 20:
                result = action20();
                break;
            case 21:
                result = action21();
                break;
            case 22:
                result = action22();
                break;
            case 23:
                result = action23();
                break;
            case 24:
                result = action24();
                break;
            case 30:
                result = action30();
                break;
            case 31:
                result = action31();
                break;
            case 32:
                result = action32();
                break;
            case 33:
                result = action33();
                break;
            case 34:
                result = action34();
                break;
            case 35:
                result = action35();
                break;
            case 36:
                result = action36();
                break;
            case 37:
                result = action37();
                break;
            case 40:
                result = action40();
                break;
            case 41:
                result = action41();
                break;
            case 42:
                result = action42();
                break;
            case 43:
                result = action43();
                break;
            case 44:
                result = action36();
                break;
            case 45:
                result = action37();
                break;
            case 49:
                result = action49();
                break;
            case 51:
                result = action51();
                break;
            case 52:
                result = action52();
                break;
            case 53:
                result = action53();
                break;
            case 54:
                result = action54();
                break;
            case 55:
                result = action55();
                break;
            case 56:
                result = action56();
                break;
            case 57:
                result = action57();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Takes the head of the free list, appends it to the tail of list team and resets state,
     * flags, priority, hero, animation and position; lastAnim -1 makes the first updateAnimation
     * start the script. It returns -1 once 9 objects are active, so one of the ten slots stays
     * free.
     */
    public int allocObject(int initialState, int team, int drawPriority, int hero, int x, int y, int anim) {
        if (9 <= activeCount) {
            return -1;
        }
        int index = freeHead;
        int last = sideLast[team];
        sideLast[team] = index;
        freeHead = nextLink[freeHead];
        if (freeHead != -1) {
            prevLink[freeHead] = -1;
        }
        if (last == -1) {
            sideFirst[team] = index;
            prevLink[index] = -1;
            nextLink[index] = -1;
        } else {
            nextLink[last] = index;
            prevLink[index] = last;
            nextLink[index] = -1;
        }
        state[index] = initialState;
        objFlags[index] = 0;
        // 高 8 位记录所属队伍
        objFlags[index] += team << 8;
        sideCount[team]++;
        activeCount++;
        priority[index] = drawPriority;
        heroType[index] = hero;
        animId[index] = anim;
        posXFixed[index] = x << 16;
        posYFixed[index] = y << 16;
        posX[index] = x;
        posY[index] = y;
        lastAnim[index] = -1;
        stateFlags[index] = 0;
        return index;
    }

    /**
     * Unlinks index from the list recorded in objFlags >> 8 and pushes it onto the front of the
     * free list; the slot must currently be in one of the two lists.
     */
    public void freeObject(int index) {
        int team = objFlags[index] >> 8;
        int oldHead = freeHead;
        if (prevLink[index] == -1 && nextLink[index] == -1) {
            sideFirst[team] = -1;
            sideLast[team] = -1;
        } else if (prevLink[index] == -1) {
            sideFirst[team] = nextLink[index];
            prevLink[sideFirst[team]] = -1;
        } else if (nextLink[index] == -1) {
            sideLast[team] = prevLink[index];
            nextLink[sideLast[team]] = -1;
        } else {
            nextLink[prevLink[index]] = nextLink[index];
            prevLink[nextLink[index]] = prevLink[index];
        }
        if (oldHead == -1) {
            freeHead = index;
            prevLink[freeHead] = -1;
            nextLink[freeHead] = -1;
        } else {
            prevLink[oldHead] = index;
            freeHead = index;
            prevLink[freeHead] = -1;
            nextLink[freeHead] = oldHead;
        }
        sideCount[team]--;
        activeCount--;
    }

    /**
     * Sets value 2 in the low flag byte; updateObjects frees the slot on its next walk.
     */
    public void markDone(int index) {
        objFlags[index] |= 2;
    }

    /**
     * Frees every object in both lists at once.
     */
    public void freeAll() {
        for (int team = 0; team < 2; team++) {
            while (sideFirst[team] != -1) {
                freeObject(sideFirst[team]);
            }
        }
    }

    /**
     * Marks every object in both lists; the following ticks free them, which clears the fighters
     * when leaving a fight or the demo.
     */
    public void markAllDone() {
        for (int team = 0; team < 2; team++) {
            for (int index = sideFirst[team]; index != -1; index = nextLink[index]) {
                markDone(index);
            }
        }
    }

    public int abs(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    /**
     * Packs each of the 21 ints into four 7-bit bytes, low bits first, e.g. 300 becomes 44, 2, 0,
     * 0, so only bits 0 to 27 survive. Bytes stay in 0 to 127, so reading them back as signed
     * bytes needs no masking. Writes record 1; any failure is swallowed.
     */
    public void saveProgress() {
        RecordStore store = null;
        byte[] data = new byte[88];
        try {
            store = RecordStore.openRecordStore("kf", true);
            // 每个整数按 7 位一组拆成四个字节
            for (int i = 0; i < 21; i++) {
                int value = savedData[i];
                data[i * 4 + 0] = (byte) (value & 0x7f);
                value >>= 7;
                data[i * 4 + 1] = (byte) (value & 0x7f);
                value >>= 7;
                data[i * 4 + 2] = (byte) (value & 0x7f);
                data[i * 4 + 3] = (byte) (value >> 7 & 0x7f);
            }
            store.setRecord(1, data, 0, 84);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {}
        }
    }

    /**
     * Rebuilds each int as b0 + (b1 << 7) + (b2 << 14) + (b3 << 21), e.g. 44 + (2 << 7) = 300; any
     * failure leaves savedData as it was.
     */
    public void loadProgress() {
        RecordStore store = null;
        byte[] data = new byte[88];
        try {
            store = RecordStore.openRecordStore("kf", true);
            data = store.getRecord(1);
            for (int i = 0; i < 21; i++) {
                int value = data[i * 4 + 0] + (data[i * 4 + 1] << 7) + (data[i * 4 + 2] << 14)
                        + (data[i * 4 + 3] << 21);
                savedData[i] = value;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {}
        }
    }

    /**
     * Writes fury.defaultRecord as the first record when the store is empty, so the other methods
     * can use record 1; in a new record store the first added record gets ID 1.
     */
    public void initStore() {
        RecordStore store = null;
        byte[] data = new byte[88];
        try {
            store = RecordStore.openRecordStore("kf", true);
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 21; i++) {
                    int value = fury.defaultRecord[i];
                    data[i * 4 + 0] = (byte) (value & 0x7f);
                    value >>= 7;
                    data[i * 4 + 1] = (byte) (value & 0x7f);
                    value >>= 7;
                    data[i * 4 + 2] = (byte) (value & 0x7f);
                    data[i * 4 + 3] = (byte) (value >> 7 & 0x7f);
                }
                store.addRecord(data, 0, 84);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {}
        }
    }

    /**
     * Runs under the canvas lock; a second press before the next tick replaces the first in
     * pendingKeyCode.
     */
    public synchronized void keyPressed(int code) {
        pendingKeyCode = code;
        lastKeyCode = code;
        if (code == KEY_POUND) {
            hashHeld = true;
        }
    }

    /**
     * Any release clears lastKeyCode, even while another key is still down.
     */
    public void keyReleased(int code) {
        lastKeyCode = 0;
        if (code == KEY_POUND) {
            hashHeld = false;
        }
    }

    /**
     * Grey fill over the whole screen and a black board in its centre.
     */
    public void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(12632256);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(originX, originY, boardWidth, boardHeight);
    }

    /**
     * Same as clearScreen, plus the loading text anchored at the board's bottom-right corner
     * (anchor 40 is bottom and right).
     */
    public void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(12632256);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(originX, originY, boardWidth, boardHeight);
        graphics.setColor(16777215);
        graphics.drawString(fury.messages[11], originX + boardWidth, originY + boardHeight, 40);
    }

    /**
     * Grey screen with a white board.
     */
    public void drawBlankFrame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(12632256);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(originX, originY, boardWidth, boardHeight);
    }

    /**
     * Drops every image reference and asks for garbage collection; loadImage reloads images on
     * demand.
     */
    public void freeImages() {
        for (int i = 0; i < 21; i++) {
            images[i] = null;
        }
        System.gc();
    }

    public void unloadImage(int index) {
        images[index] = null;
    }

    /**
     * Loads the images a screen needs, chosen by screenState, so callers set the new state first;
     * images already present are kept.
     */
    public void loadStateImages() {
        switch (screenState) {
            case 2:
            case 4:
                loadImage(20);
                loadImage(13);
                break;
            case 6:
            case 10:
            case 11:
            case 19:
            case 20:
            case 27:
                loadImage(13);
                loadImage(18);
                loadImage(17);
                loadImage(7);
                loadImage(8);
                loadImage(9);
                loadImage(10);
                loadImage(11);
                loadImage(12);
                loadImage(16);
                loadImage(6);
                break;
            case 15:
                loadImage(19);
                loadImage(4);
                loadImage(0 + heroId);
                loadImage(0 + opponentId);
                loadImage(7 + heroId);
                loadImage(7 + opponentId);
                loadImage(3);
                loadImage(6);
                break;
            case 16:
                loadImage(4);
                loadImage(19);
                loadImage(0 + heroId);
                loadImage(0 + opponentId);
                loadImage(7 + heroId);
                loadImage(7 + opponentId);
                loadImage(3);
                loadImage(6);
                break;
            case 17:
                loadImage(4);
                loadImage(0 + heroId);
                loadImage(0 + opponentId);
                loadImage(7 + heroId);
                loadImage(7 + opponentId);
                loadImage(3);
                loadImage(5);
                break;
            case 25:
                loadImage(14);
                break;
            default:
                break;
        }
    }

    /**
     * Loads images[index] from /<name>.png unless already loaded. The stage in slot 4 is composed
     * from bg2 at x 0, bg2 again mirrored at x 128, and bg1 drawn over it at (48, 28). A failed
     * load leaves the slot null, which the draw helpers report and skip.
     */
    public void loadImage(int index) {
        try {
            if (images[index] == null) {
                if (index == 4) {
                    // 背景由两张图片拼接成 256 像素宽
                    images[index] = Image.createImage(256, 208);
                    Graphics graphics = images[index].getGraphics();
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    Image image = Image.createImage("/bg2.png");
                    graphics.drawImage(image, 0, 0, 20);
                    directGraphics.drawImage(image, 128, 0, 20, 8192);
                    graphics.drawImage(Image.createImage("/bg1.png"), 48, 28, 20);
                } else {
                    images[index] = Image.createImage("/" + fury.imageNames[index] + ".png");
                }
            }
        } catch (IOException e) {}
    }

    /**
     * All helpers take board coordinates and add originX and originY; each sets its own clip, so
     * no call depends on a clip left by earlier drawing.
     */
    public void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        int screenX = x + originX;
        int screenY = y + originY;
        graphics.setClip(screenX, screenY, width, height);
        graphics.setColor(color);
        graphics.fillRect(screenX, screenY, width, height);
    }

    public void drawRect(Graphics graphics, int x, int y, int width, int height, int color) {
        int screenX = x + originX;
        int screenY = y + originY;
        graphics.setClip(screenX, screenY, width, height);
        graphics.setColor(color);
        graphics.drawRect(screenX, screenY, width - 1, height - 1);
    }

    /**
     * Clip is a 17-pixel band across the board at y, so taller text is cut; anchor is a standard
     * Graphics anchor such as 17 (top, centre) or 20 (top, left).
     */
    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        int screenX = x + originX;
        int screenY = y + originY;
        graphics.setClip(originX, screenY, boardWidth, 17);
        graphics.drawString(text, screenX, screenY, anchor);
    }

    /**
     * Draws the text in black one pixel down and right, then in color on top.
     */
    public void drawTextShadow(Graphics graphics, String text, int x, int y, int anchor, int color) {
        int screenX = x + originX;
        int screenY = y + originY;
        graphics.setColor(0);
        graphics.setClip(originX, screenY, 176, 19);
        graphics.drawString(text, screenX + 1, screenY + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, screenX, screenY, anchor);
    }

    /**
     * Red when item equals menuIndex, white otherwise; item -1 is used for values that never
     * highlight.
     */
    public void drawMenuText(Graphics graphics, String text, int x, int y, int anchor, int item) {
        if (menuIndex == item) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }
        int screenX = x + originX;
        int screenY = y + originY;
        graphics.setClip(originX, screenY, 176, 18);
        graphics.drawString(text, screenX, screenY, anchor);
    }

    /**
     * Black shadow one pixel down and right, then the text in highlightColor when item equals
     * menuIndex or in white.
     */
    public void drawSelectableText(Graphics graphics, String text, int x, int y, int anchor, int item,
            int highlightColor) {
        int screenX = x + originX;
        int screenY = y + originY;
        graphics.setColor(0);
        graphics.setClip(originX, screenY, 176, 17);
        graphics.drawString(text, screenX + 1, screenY + 1, anchor);
        if (menuIndex == item) {
            graphics.setColor(highlightColor);
        } else {
            graphics.setColor(16777215);
        }
        graphics.drawString(text, screenX, screenY, anchor);
    }

    /**
     * Draws the source rectangle (srcX, srcY, width, height) at board position (x, y) by clipping
     * to the target and offsetting the whole image. Only the left and right edges are trimmed,
     * e.g. x -5 width 20 srcX 0 becomes x 0 width 15 srcX 5; nothing is drawn when srcX or width
     * ends negative.
     */
    public void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width,
            int height) {
        if (image == null) {
            System.out.println("Error:ImageDraw");
            return;
        }
        if (x < 0) {
            width += x;
            srcX -= x;
            x = 0;
        }
        if (x + width > boardWidth) {
            width = boardWidth - x;
        }
        if (srcX >= 0 && width >= 0) {
            int screenX = x + originX;
            int screenY = y + originY;
            graphics.setClip(screenX, screenY, width, height);
            graphics.clipRect(screenX, screenY, width, height);
            graphics.drawImage(image, screenX - srcX, screenY - srcY, 20);
            return;
        }
    }

    /**
     * Same target clipping with a DirectGraphics transform such as 8192 (horizontal flip); the
     * image is drawn at the target corner, so srcX and srcY are not used and callers pass 0.
     */
    public void drawImageDirect(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width,
            int height, int manipulation) {
        if (image == null) {
            System.out.println("Error:ImageDrawDg Image is null!");
            return;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int screenX = x + originX;
        int screenY = y + originY;
        graphics.setClip(screenX, screenY, width, height);
        graphics.clipRect(screenX, screenY, width, height);
        directGraphics.drawImage(image, screenX, screenY, 20, manipulation);
    }

    /**
     * Draws a base part and up to two overlays from sheet images[imageIndex], each described in
     * fury.spriteFrames as {srcX, srcY, width, height, anchorX, anchorY}; the anchor lands on (x,
     * y) with anchorY reduced by 2, and each part is trimmed to all four board edges.
     */
    public void drawSpriteFrame(Graphics graphics, int x, int y, int imageIndex, int part, int overlay1,
            int overlay2, int flipped) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (images[imageIndex] == null) {
            System.out.println("Error:ImageDrawTK" + imageIndex);
            return;
        }
        int srcX = fury.spriteFrames[imageIndex][part][0];
        int srcY = fury.spriteFrames[imageIndex][part][1];
        int width = fury.spriteFrames[imageIndex][part][2];
        int height = fury.spriteFrames[imageIndex][part][3];
        int anchorX = fury.spriteFrames[imageIndex][part][4];
        int anchorY = fury.spriteFrames[imageIndex][part][5] - 2;
        int manipulation = 0;
        // The flip mirrors the whole sheet, so the source x is mirrored within the sheet width and
        // the anchor within the part, e.g. a 30-wide part at srcX 10 on a 200-wide sheet is read
        // from 160.
        if (flipped != 0) {
            anchorX = width - anchorX;
            manipulation = 8192;
            srcX = images[imageIndex].getWidth() - srcX - width;
        }
        int left = x - anchorX;
        if (left < 0) {
            width += left;
            srcX -= left;
            left = 0;
        } else if (left + width > boardWidth) {
            width = boardWidth - left;
        }
        int top = y - anchorY;
        if (top < 0) {
            height += top;
            srcY -= top;
            top = 0;
        } else if (top + height > boardHeight) {
            height = boardHeight - top;
        }
        int screenX = left + originX;
        int screenY = top + originY;
        graphics.setClip(screenX, screenY, width, height);
        graphics.clipRect(screenX, screenY, width, height);
        directGraphics.drawImage(images[imageIndex], screenX - srcX, screenY - srcY, 20, manipulation);
        if (overlay1 == -1) {
            return;
        }
        int srcX1 = fury.spriteFrames[imageIndex][overlay1][0];
        int srcY1 = fury.spriteFrames[imageIndex][overlay1][1];
        int width1 = fury.spriteFrames[imageIndex][overlay1][2];
        int height1 = fury.spriteFrames[imageIndex][overlay1][3];
        int anchorX1 = fury.spriteFrames[imageIndex][overlay1][4];
        int anchorY1 = fury.spriteFrames[imageIndex][overlay1][5] - 2;
        int manipulation1 = 0;
        if (flipped != 0) {
            anchorX1 = width1 - anchorX1;
            manipulation1 = 8192;
            srcX1 = images[imageIndex].getWidth() - srcX1 - width1;
        }
        int left1 = x - anchorX1;
        if (left1 < 0) {
            width1 += left1;
            srcX1 -= left1;
            left1 = 0;
        } else if (left1 + width1 > boardWidth) {
            width1 = boardWidth - left1;
        }
        int top1 = y - anchorY1;
        if (top1 < 0) {
            height1 += top1;
            srcY1 -= top1;
            top1 = 0;
        } else if (top1 + height1 > boardHeight) {
            height1 = boardHeight - top1;
        }
        int screenX1 = left1 + originX;
        int screenY1 = top1 + originY;
        graphics.setClip(screenX1, screenY1, width1, height1);
        graphics.clipRect(screenX1, screenY1, width1, height1);
        directGraphics.drawImage(images[imageIndex], screenX1 - srcX1, screenY1 - srcY1, 20, manipulation1);
        if (overlay2 == -1) {
            return;
        }
        int srcX2 = fury.spriteFrames[imageIndex][overlay2][0];
        int srcY2 = fury.spriteFrames[imageIndex][overlay2][1];
        int width2 = fury.spriteFrames[imageIndex][overlay2][2];
        int height2 = fury.spriteFrames[imageIndex][overlay2][3];
        int anchorX2 = fury.spriteFrames[imageIndex][overlay2][4];
        int anchorY2 = fury.spriteFrames[imageIndex][overlay2][5] - 2;
        int manipulation2 = 0;
        if (flipped != 0) {
            anchorX2 = width2 - anchorX2;
            manipulation2 = 8192;
            srcX2 = images[imageIndex].getWidth() - srcX2 - width2;
        }
        int left2 = x - anchorX2;
        if (left2 < 0) {
            width2 += left2;
            srcX2 -= left2;
            left2 = 0;
        } else if (left2 + width2 > boardWidth) {
            width2 = boardWidth - left2;
        }
        int top2 = y - anchorY2;
        if (top2 < 0) {
            height2 += top2;
            srcY2 -= top2;
            top2 = 0;
        } else if (top2 + height2 > boardHeight) {
            height2 = boardHeight - top2;
        }
        int screenX2 = left2 + originX;
        int screenY2 = top2 + originY;
        graphics.setClip(screenX2, screenY2, width2, height2);
        directGraphics.drawImage(images[imageIndex], screenX2 - srcX2, screenY2 - srcY2, 20, manipulation2);
    }

    /**
     * -1 replays currentTrack; when that is -1 as well nothing plays. Tracks loop practically
     * without end (loop count 8388607).
     */
    public void playTrack(int requested) {
        int track;
        if (requested == -1) {
            track = currentTrack;
        } else {
            track = requested;
        }
        if (track == -1) {
            return;
        }
        startMidi(track, -1);
        currentTrack = track;
    }

    /**
     * Stops and closes the player and forgets the track, so a later playTrack(-1) plays nothing.
     */
    public void stopMusic() {
        stopPlayer();
        releasePlayer();
        currentTrack = -1;
    }

    /**
     * Does nothing while music is off; otherwise stops and closes any player before creating a new
     * one from /<name>.mid. Errors are ignored and leave no music playing.
     */
    public void startMidi(int track, int loopCount) {
        if (savedData[10] == 1) {
            return;
        }
        stopPlayer();
        releasePlayer();
        if (loopCount == -1) {
            loopCount = 8388607;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + fury.trackNames[track] + ".mid"),
                    "audio/midi");
            player.setLoopCount(loopCount);
            player.realize();
            player.start();
        } catch (Exception e) {}
    }

    /**
     * With no player the call fails inside the try and the exception is ignored.
     */
    public void stopPlayer() {
        try {
            player.stop();
        } catch (Exception e) {}
    }

    public void releasePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Releases images and music, then ends the MIDlet through its destroyApp and notifyDestroyed.
     */
    public void exitGame() {
        freeImages();
        stopMusic();
        game.destroyApp(true);
        game.notifyDestroyed();
        game = null;
        System.gc();
    }
}
