package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The show actions bar; its item types are what ActionBarListener performs. */
public class KissActionBar extends LinearLayout {
    public enum ActionBarItemType { Share, Download, GetInTouch }

    public KissActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
