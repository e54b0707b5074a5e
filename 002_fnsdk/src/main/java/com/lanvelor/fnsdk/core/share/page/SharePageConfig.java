/*
 * Holds one share text and how it is drawn: colour, size, font and style, with the three strings
 * defaulting to empty. SharePage and SharePageView copy it field by field whenever they need an
 * independent instance.
 */
package com.lanvelor.fnsdk.core.share.page;

/**
 * 分享页面配置
 */
public class SharePageConfig {

    /**
     * 字体颜色
     */
    public int color;

    /**
     * 字体大小
     */
    public int size;

    /**
     * 字体
     */
    public String font = "";

    /**
     * 字体风格
     */
    public String style = "";

    /**
     * 字体内容
     */
    public String text = "";

    /**
     * Used for logging; prints every field on one line.
     */
    @Override
    public String toString() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append("color:").append(color).append(", size:").append(size)
        .append(", font:").append(font).append(", style:").append(style)
        .append(" text:").append(text);
        return strBuf.toString();
    }
}
