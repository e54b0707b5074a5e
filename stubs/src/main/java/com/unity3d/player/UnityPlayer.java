// Stand-in for Unity's UnityPlayer (the Unity engine is a host program, not part of fnsdk).
// UnitySendMessage prints and keeps each message, so a run can read what the game would get.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Each message as {gameObject, method, msg}, oldest first. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String msg) {
        synchronized (messages) {
            messages.add(new String[] { gameObject, method, msg });
        }
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + msg);
    }
}
