/*
 * Holds the update dialog's dimensions and its colour and text-size palette. Each Theme constant
 * bundles an id with its colours and sizes. The public static fields mirror the active theme so
 * views can read them directly, and setThemeId copies values from the theme with a matching id
 * into them. theme_orange, with id 0, is the only constant and the starting theme.
 */
package com.lanvelor.fnsdk.core.update;

/**
 * 主题界面常量
 */
public class ViewTheme {

    /**
     * Dialog and button sizes for each orientation; the portrait dialog is narrower at the same
     * height, and so is its button.
     */
    public static final int width_landscape = 380;
    public static final int height_landscape = 274;

    public static final int width_portrait = 340;
    public static final int height_portrait = 274;

    public static final int width_button_landscape = 168;
    public static final int width_button_portrait = 150;

    public enum Theme {
        /**
         * The arguments follow the constructor order: id, then nine colours as ARGB ints, then the
         * title, body and big-button text sizes.
         */
        theme_orange(0,
                0xffffffff, 0xffeb6100, 0xfff28329, 0xffc25000, 0xff000000, 0xffec6f00, 0xffb2b2b2, 0xff3598f4, 0xff2884da,
                20,     // 标题字号
                19,     // 正文字号
                23      // 按钮字号
                );

        public final int themeId;
        // 背景
        public final int colorBackground;
        // 主色调
        public final int colorPrimary;
        public final int colorPrimaryShallow;
        public final int colorPrimaryDark;

        // 文字
        public final int colorTextMain;     // 常用正文颜色
        public final int colorTextSpecial;      // 用于重要提示文字的颜色
        public final int colorTextHint;     // 提示颜色
        public final int colorTextOther;    // 其他文本
        public final int colorTextOtherPress;    // 其他文本按压

        // 字号
        public final int sizeTextTitle;     // 标题字号
        public final int sizeTextMain;   // 正文字号
        public final int sizeTextBigButton;     // 大按钮字号

        /**
         * A new theme needs a unique id, because setThemeId finds a theme by comparing themeId.
         */
        Theme(int id, int colorBg, int colorPrimary, int colorPrimaryShallow, int colorPrimaryDark, int colorTextMain, int colorTextSpecial, int colorTextHint, int colorTextOther, int colorTextOtherPress, int sizeTextTitle,
              int sizeTextMain, int sizeTextBigButton) {
            this.themeId = id;

            this.colorBackground = colorBg;
            this.colorPrimary = colorPrimary;
            this.colorPrimaryShallow = colorPrimaryShallow;
            this.colorPrimaryDark = colorPrimaryDark;

            this.colorTextMain = colorTextMain;
            this.colorTextSpecial = colorTextSpecial;
            this.colorTextHint = colorTextHint;
            this.colorTextOther = colorTextOther;
            this.colorTextOtherPress = colorTextOtherPress;

            this.sizeTextTitle = sizeTextTitle;
            this.sizeTextMain = sizeTextMain;
            this.sizeTextBigButton = sizeTextBigButton;
        }
    }

    // 背景
    public static int colorBackground = Theme.theme_orange.colorBackground;
    // 主色调
    public static int colorPrimary = Theme.theme_orange.colorPrimary;
    /**
     * These fields start with theme_orange's values and are non-final so setThemeId can overwrite
     * them. Views such as ViewBase.newConfirmButton read them when they are built.
     */
    public static int colorPrimaryShallow = Theme.theme_orange.colorPrimaryShallow;
    public static int colorPrimaryDark = Theme.theme_orange.colorPrimaryDark;

    // 文字
    public static int colorTextMain = Theme.theme_orange.colorTextMain;     // 常用正文颜色
    public static int colorTextSpecial = Theme.theme_orange.colorTextSpecial;      // 用于重要提示文字的颜色
    public static int colorTextHint = Theme.theme_orange.colorTextHint;     // 提示颜色
    public static int colorTextOther = Theme.theme_orange.colorTextOther;    // 其他文本
    public static int colorTextOtherPress = Theme.theme_orange.colorTextOtherPress;    // 其他文本按压

    // 字号
    public static int sizeTextTitle = Theme.theme_orange.sizeTextTitle;     // 标题字号
    public static int sizeTextMain = Theme.theme_orange.sizeTextMain;   // 正文字号
    public static int sizeTextBigButton = Theme.theme_orange.sizeTextBigButton;     // 大按钮字号

    private static int themeId = 0;
    private static Theme currentTheme = Theme.theme_orange;

    /**
     * themeId is stored even when no constant matches. In that case the fields and currentTheme
     * stay unchanged: setThemeId(0) selects theme_orange, and setThemeId(5) changes nothing else.
     * Every constant is checked, so if two ids matched the later one would win.
     */
    public static void setThemeId(int value) {
        themeId = value;
        for (Theme t : Theme.values()) {
            if (t.themeId == value) {
                currentTheme = t;

                colorBackground = t.colorBackground;
                colorPrimary = t.colorPrimary;
                colorPrimaryShallow = t.colorPrimaryShallow;
                colorPrimaryDark = t.colorPrimaryDark;
                colorTextMain = t.colorTextMain;
                colorTextSpecial = t.colorTextSpecial;
                colorTextHint = t.colorTextHint;

                sizeTextTitle = t.sizeTextTitle;
                sizeTextMain = t.sizeTextMain;
                sizeTextBigButton = t.sizeTextBigButton;
            }
        }
    }

    /**
     * Returns theme_orange until setThemeId is given the id of another constant.
     */
    public static Theme getTheme() {
        return currentTheme;
    }
}
