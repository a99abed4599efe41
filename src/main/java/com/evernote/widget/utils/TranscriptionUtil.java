/*
 * Picks a speech-transcription helper by reflection, so the SpeechRecognizer-based subclass is
 * loaded only on API 8 and above. This base class reports that recognition is unavailable.
 */
package com.evernote.widget.utils;

import android.content.Context;
import android.os.Build;

public class TranscriptionUtil {

    public static TranscriptionUtil getInstance() {
        final String className;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            className = "com.evernote.widget.utils.TranscriptionUtil";
        } else {
            className = "com.evernote.widget.utils.TranscriptionUtilSdk8";
        }

        try {
            return Class.forName(className)
                    .asSubclass(TranscriptionUtil.class)
                    .newInstance();
        } catch (Exception ex) {
            // Any reflection failure surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    public boolean isRecognitionAvailable(Context context) {
        return false;
    }
}
