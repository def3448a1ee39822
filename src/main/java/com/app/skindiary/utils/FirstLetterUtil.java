package com.app.skindiary.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * First letter of a name for sorting and the letter headers: the upper-case letter for a Latin
 * first character, the pinyin initial for a Chinese one, "#" for anything else.
 */
public class FirstLetterUtil {

    public static String getFirstLetter(String name) {
        if (name == null || name.trim().length() == 0) {
            return "#";
        }
        char c = name.trim().charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
            char first = Character.toUpperCase(pinyin[0].charAt(0));
            if (first >= 'A' && first <= 'Z') {
                return String.valueOf(first);
            }
        }
        return "#";
    }

    /**
     * Header id of a letter: its char code, so the same letter gives the same id.
     */
    public static long CharToLong(char c) {
        return (long) c;
    }
}
