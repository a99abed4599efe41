/*
 * Reports speech recognition availability through the platform SpeechRecognizer, for API 8 and
 * above.
 */
package com.evernote.widget.utils;

import android.content.Context;
import android.speech.SpeechRecognizer;

public class TranscriptionUtilSdk8 extends TranscriptionUtil {

    @Override
    public boolean isRecognitionAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }
}
