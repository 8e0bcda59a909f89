/*
 * Holds UI and device state as public static fields, shared across the whole process and changed
 * by direct assignment. Every boolean starts false; the floats and colorRGB start at zero until
 * code assigns them.
 */
package com.alvetix.utils;

public class Constants {

    /**
     * The view_ flags are plain booleans with no locking, so readers on other threads may see
     * stale values.
     */
    public static boolean view_timer = false;

    public static boolean view_color = false;

    public static boolean view_flameHeight = false;

    public static boolean view_blowerSpeed = false;

    //总开关
    public static boolean power = false;

    //夜灯开关
    public static boolean lights = false;

    public static boolean splitFlow = false;

    public static boolean emberBed = false;

    public static boolean aux = false;
    public static float flameHeight;
    public static boolean flameHeightClick = false;

    //风速
    public static float blowerSpeed;
    public static boolean blowerSpeedClick = false;

    // night light bar progress
    public static float nightlight;

    //time按钮 开始和暂停
    public static boolean timerClick = false;
    public static boolean timerBtnClick = false;

    //emberbed 开和关
    public static boolean emberBedClick = false;

    //flame_cycle开和关
    public static boolean cycleClick = false;
    public static boolean cycle = false;

    //颜色
    public static int colorRGB = 0;
    public static boolean colorClick = false;

    /**
     * Like the other fields, this keeps its value until code resets it, for as long as the process
     * lives.
     */
    public static boolean isDestroy = false;
}
