/*
 * Extends TextView so each view picks a font from an integer type code, given by the setCustomFont
 * call or read from FontAttributes.ATTRS in the constructors. applyFont maps the code to a
 * FontType, loads it through Fonts and keeps the loaded Typeface. setTextAppearance applies that
 * Typeface again after a style is set. performClick also notifies each listener in its own set.
 */
package com.evernote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evernote.font.FontType;
import com.evernote.font.Fonts;
import com.evernote.widget.FontAttributes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class EvernoteTextView extends TextView {
    private Typeface typeface;
    private HashSet clickListeners = new HashSet();
    public static String[] supportedLanguages = {"en", "da", "de", "es", "fi", "fr", "id", "it", "nl", "ms", "pt", "sv"};
    /**
     * Null means not yet computed. The first applyFont call sets it from that view's locale, and
     * every instance then shares it without recomputing.
     */
    private static Boolean unsupportedLocale = null;

    public EvernoteTextView(Context context) {
        super(context);
        applyFont(context, 0);
    }

    public EvernoteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, FontAttributes.ATTRS);
        // Index 0 of FontAttributes.ATTRS holds the type code. When it is absent the code is 0,
        // which gives FONT_DEFAULT. The array is recycled once read.
        applyFont(context, a.getInt(0, 0));
        a.recycle();
    }

    public EvernoteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, FontAttributes.ATTRS, defStyle, 0);
        applyFont(context, a.getInt(0, 0));
        a.recycle();
    }

    private void applyFont(Context context, int type) {
        if (unsupportedLocale == null) {
            String language = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
            // For example, a "ja" locale is not in the list, so it is marked unsupported and codes
            // 1-6 become 0.
            unsupportedLocale = Boolean.valueOf(!Arrays.asList(supportedLanguages).contains(language));
        }
        // Languages outside supportedLanguages fall back to the default font for types 1-6
        if (unsupportedLocale.booleanValue()) {
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    type = 0;
                    break;
            }
        }
        // Codes 0, 6, 7 and any other unlisted value keep the default. Code 8 is untouched by the
        // locale check. For example, code 2 under "fr" gives FONT_CAECILIA_LIGHT.
        FontType font = FontType.FONT_DEFAULT;
        switch (type) {
            case 1:
                font = FontType.FONT_CAECILIA;
                break;
            case 2:
                font = FontType.FONT_CAECILIA_LIGHT;
                break;
            case 3:
                font = FontType.FONT_CAECILIA_ITALIC;
                break;
            case 4:
                font = FontType.FONT_CAECILIA_LIGHT_ITALIC;
                break;
            case 5:
                font = FontType.FONT_CAECILIA_BOLD;
                break;
            case 8:
                font = FontType.FONT_EVERNOTE_PUCK;
                break;
        }
        try {
            this.typeface = Fonts.getTypeface(context, font);
            setTypeface(this.typeface);
        } catch (Exception e) {
            // On failure the field is cleared, so setTextAppearance stops reapplying it and the
            // view keeps its previous typeface.
            this.typeface = null;
        }
    }

    public void setCustomFont(int font) {
        applyFont(getContext(), font);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        // The style can replace the typeface, so the custom one is set again afterward.
        super.setTextAppearance(context, resid);
        if (this.typeface != null) {
            setTypeface(this.typeface);
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // The listeners run after super and in HashSet order, which is unspecified. super's result
        // is returned unchanged.
        Iterator it = this.clickListeners.iterator();
        while (it.hasNext()) {
            ((View.OnClickListener) it.next()).onClick(this);
        }
        return handled;
    }
}
