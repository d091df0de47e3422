/*
 * Shows a single upper-cased letter centred in a fixed-size cell 45 by 60 units wide and high. The
 * label is built once in the constructor, and later calls to setLetter only change its text.
 */
package com.zenvavan.communicatorgo.ui.widgets.letterSectionsList;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvavan.communicatorgo.utils.AndroidUtilities;
import com.zenvavan.communicatorgo.utils.LayoutHelper;

public class LetterSectionCell extends FrameLayout {

    private TextView textView;

    public LetterSectionCell(Context context) {
        super(context);

        int w = AndroidUtilities.dp(45f);
        int h = AndroidUtilities.dp(60f);
        setLayoutParams(new ViewGroup.LayoutParams(w, h));
        textView = new TextView(getContext());

        // The size is given in COMPLEX_UNIT_DIP, so the letter scales with screen density rather
        // than being a raw pixel size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);

        textView.setTextColor(0xFF808080);
        textView.setGravity(Gravity.CENTER);

        // The label fills the whole cell, so centred gravity centres the letter in the cell.
        addView(textView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setLetter(String letter) {
        // The letter is upper-cased with the default locale before it is shown, and a null letter
        // throws NullPointerException here.
        textView.setText(letter.toUpperCase());
    }
}
