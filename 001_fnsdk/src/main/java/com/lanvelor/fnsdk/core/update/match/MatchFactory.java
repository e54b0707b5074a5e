/*
 * Picks the match for an old apk from the comment length CommentHandler reports for it, and
 * records the chosen type in a static field.
 */
package com.lanvelor.fnsdk.core.update.match;

import com.lanvelor.fnsdk.core.CommentHandler;
import com.lanvelor.fnsdk.core.LogUtil;

import java.io.File;

public class MatchFactory {
    /**
     * Holds the type of the last match created; it stays 0 (TYPE_UNKNOWN) until createMatch runs.
     */
    public static int MATCH_TYPE = 0;

    public static ISmartUpdateMatch createMatch(String oldApk) {
        long l = CommentHandler.getCommentLength(new File(oldApk));
        ISmartUpdateMatch match;
        // Any positive length picks YdSmartUpdateMatch, while zero or a negative value falls back
        // to FNSmartUpdateMatch.
        if (l > 0) {
            match = new YdSmartUpdateMatch();
        } else {
            match = new FNSmartUpdateMatch();
        }
        MATCH_TYPE = match.apkType();
        LogUtil.i("Apk type: " + MATCH_TYPE);
        return match;
    }

}
