// Stand-in for the Volcengine SpeechEngine SDK (com.bytedance.speech.speechengine): prepares the
// environment for one Application and hands out new engines.
package com.bytedance.speech.speechengine;

import android.app.Application;
import android.content.Context;

public final class SpeechEngineGenerator {
    private static volatile Application prepared;

    public static void PrepareEnvironment(Context context, Application application) {
        prepared = application;
    }

    public static SpeechEngine getInstance() {
        return new SpeechEngine();
    }

    static boolean isPrepared(Context context) {
        return prepared != null && context.getApplicationContext() == prepared;
    }
}
