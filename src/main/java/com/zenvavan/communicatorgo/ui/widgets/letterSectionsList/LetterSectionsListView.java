package com.zenvavan.communicatorgo.ui.widgets.letterSectionsList;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List for a BaseSectionsAdapter; the adapter itself supplies a LetterSectionCell header row
 * before each section's rows.
 */
public class LetterSectionsListView extends ListView {

    public LetterSectionsListView(Context context) {
        super(context);
    }

    public LetterSectionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterSectionsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
