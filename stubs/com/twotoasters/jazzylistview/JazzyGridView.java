// Stand-in for JazzyGridView: a GridView.
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class JazzyGridView extends GridView {

    /**
     * Items scroll in without the library's transition effects.
     */
    public JazzyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
