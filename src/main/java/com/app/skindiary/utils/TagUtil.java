/*
 * Provides one lazily created, stateless shared instance through getInstance.
 */
package com.app.skindiary.utils;

/**
 * シングルトン
 */

public class TagUtil {
    private static TagUtil INSTANCE;

    private TagUtil() {
    }

    /**
     * 取得する
     *
     * @return
     */
    public static TagUtil getInstance() {
        if (INSTANCE == null)
            INSTANCE = new TagUtil();
        return INSTANCE;
    }
}
