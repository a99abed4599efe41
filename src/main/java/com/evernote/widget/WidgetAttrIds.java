package com.evernote.widget;

// Attribute resource ids, written out as raw numbers
public final class WidgetAttrIds {

    /**
     * Consecutive ids; radioButtonViewAttrs continues the sequence right after this array's last
     * entry.
     */
    public static final int[] weightedLinearLayoutAttrs = {
            2130771968,
            2130771969,
            2130771970,
            2130771971,
            2130771972,
            2130771973,
            2130771974,
            2130771975,
    };

    public static final int[] radioButtonViewAttrs = {
            2130771976,
            2130771977,
            2130771978,
    };
}
