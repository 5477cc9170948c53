/*
 * Input filter that rejects a whole typed or pasted chunk when any character in it is an
 * other-symbol or surrogate, or one of a fixed set of punctuation characters.
 */
package ru.mirelor.calories.tools;

import android.text.InputFilter;
import android.text.Spanned;

public class HiKiInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            int type = Character.getType(source.charAt(i));
            if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE ||
                    c == '&' || c == '|' || c == '\\' || c == '/' || c == '*' ||
                    c == ':' || c == '>' || c == '<' || c == '?' ||
                    c == '`' || c == ';' || c == '\'') {
                // An empty result drops the entire inserted range, not only the bad character;
                // null keeps the input unchanged.
                return "";
            }
        }
        return null;
    }
}
