/*
 * Public, mutable static identifiers for game, platform id and platform tag; any code may reassign
 * them.
 */
package com.lanvelor.fnsdk.platform;

public class FNConfigDemo {

    public static String fn_gameId = "YOUR_GAME_ID";

    public static String fn_platformId = "0";

    public static String fn_platformTag = "demo";
}
