package ru.mirelor.calories.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.stringcare.library.SC;

public final class MyTextView extends AppCompatTextView {

    /**
     * Подставляет раскрытый через SC текст из ресурса, указанного в атрибуте android:text
     */
    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SC.init(context);
        // For a resource reference the raw attribute reads "@" plus the decimal id, e.g.
        // "@2131820587". Literal text here makes parseInt throw. Without android:text nothing is
        // set.
        String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        if (text != null) {
            int resourceId = Integer.parseInt(text.substring(1)); // Пропускаем @ перед идентификатором ресурса
            super.setText(SC.reveal(resourceId));
        }
    }

}
