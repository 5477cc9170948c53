/*
 * Input filter that drops any inserted chunk containing an other-symbol or surrogate character,
 * which covers emoji stored as surrogate pairs; null accepts the chunk as typed.
 */
package ru.mirelor.calories.tools;

import android.text.InputFilter;
import android.text.Spanned;

public class NoEmojiInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        for (int i = start; i < end; i++) {
            int type = Character.getType(source.charAt(i));
            if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                return "";
            }
        }
        return null;
    }
}
