// Stand-in for the Volcengine SpeechEngine SDK (com.bytedance.speech.speechengine.SpeechEngine),
// its recorder, its player and the speech service behind them. It talks to no network: the
// microphone hears the words of the UTF-8 text file named by the system property
// speechengine.microphone (none: silence), and synthesis turns each page into audio computed
// from its text. Messages go to the listener from the engine's own thread, in order.
package com.bytedance.speech.speechengine;

import android.content.Context;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SpeechEngine {

    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    private static final int OK = 0, FAILED = -1, BUSY = -902;
    private static final long TICK_MS = 5, WORD_MS = 50, CHAR_MS = 10;

    private final Map<String, Object> options = new HashMap<>();
    private final ArrayDeque<Object[]> outbox = new ArrayDeque<>();
    private Thread thread;
    private Context context;
    private SpeechListener listener;
    private String engineName;
    private boolean connected, started;
    // Recognition: the words the microphone hears (null: silence) and how many were heard.
    private boolean recording;
    private List<String> words;
    private int heard;
    private long nextWordAt;
    // Synthesis: the page being played, with its playback position in milliseconds.
    private String page;
    private boolean paused;
    private long played, lastTick;
    private int quarters;

    public synchronized void createEngine() {
        thread = new Thread(this::run, "SpeechEngine");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized void setOptionString(String key, String value) {
        options.put(key, value);
    }

    public synchronized void setOptionInt(String key, int value) {
        options.put(key, value);
    }

    public synchronized void setOptionBoolean(String key, boolean value) {
        options.put(key, value);
    }

    public synchronized void setOptionDouble(String key, double value) {
        options.put(key, value);
    }

    public synchronized void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    /** Reads the options anew; a round still running ends without messages. */
    public synchronized int initEngine() {
        endRound();
        connected = false;
        String name = option("engine_name");
        boolean ready = thread != null && context != null && SpeechEngineGenerator.isPrepared(context)
                && (name.equals("asr") || name.equals("tts"));
        engineName = ready ? name : null;
        return ready ? OK : FAILED;
    }

    public synchronized int sendDirective(int directive, String data) {
        if (engineName == null) return FAILED;
        boolean asr = engineName.equals("asr");
        switch (directive) {
            case 2001: { // connect
                String token = option("token").replaceFirst("^Bearer;", "");
                String missing = option("appid").isEmpty() ? "appid" : token.isEmpty() ? "token" : null;
                connected = missing == null;
                if (connected) post(2301, option(engineName + "_address") + option(engineName + "_uri"));
                else post(1003, "authentication failed: " + missing + " is empty");
                return OK;
            }
            case 1000: // start
                if (!connected || started) return FAILED;
                started = true;
                post(1001, "");
                if (asr) startRecording();
                return OK;
            case 1001: // stop
                if (!started) return FAILED;
                endRound();
                post(1002, "");
                return OK;
            case 1100: // finish the recognition round
                if (!asr || !recording) return FAILED;
                finishRecognition();
                return OK;
            case 1400: // synthesize tts_text, then play it
                if (asr || !started) return FAILED;
                if (page != null) return BUSY;
                page = option("tts_text");
                post(1403, "");
                post(1400, audio(page));
                post(1404, "");
                post(1401, "");
                paused = false;
                played = 0;
                quarters = 0;
                lastTick = now();
                return OK;
            case 1500: // pause playback
                if (page == null || paused) return FAILED;
                paused = true;
                return OK;
            case 1501: // resume playback
                if (page == null || !paused) return FAILED;
                paused = false;
                lastTick = now();
                return OK;
            default:
                return FAILED;
        }
    }

    public synchronized void destroyEngine() {
        engineName = null;
        thread = null;
        outbox.clear();
        notifyAll();
    }

    private void run() {
        synchronized (this) {
            while (thread == Thread.currentThread()) {
                advance(now());
                Object[] message = outbox.poll();
                if (message != null) {
                    byte[] bytes = (byte[]) message[1];
                    if (listener != null) listener.onSpeechMessage((Integer) message[0], bytes, bytes.length);
                    continue;
                }
                try {
                    wait(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Moves the microphone and the player on to the given time. */
    private void advance(long now) {
        if (recording && words != null && now >= nextWordAt) {
            if (heard < words.size()) {
                String word = words.get(heard++);
                post(1600, String.valueOf(Math.min(100, 20 + 10 * word.length())));
                post(1201, "single".equals(option("asr_result_type")) ? word : heardText());
                nextWordAt += WORD_MS;
            } else if (Boolean.TRUE.equals(options.get("asr_auto_stop"))) {
                finishRecognition();
            }
        }
        if (page != null && !paused) {
            played += now - lastTick;
            lastTick = now;
            long length = page.length() * CHAR_MS;
            while (quarters < 4 && played * 4 >= (quarters + 1) * length) {
                post(1407, String.valueOf(++quarters * 25));
            }
            if (played >= length) {
                page = null;
                post(1402, "");
            }
        }
    }

    private void startRecording() {
        recording = true;
        heard = 0;
        words = null;
        nextWordAt = now() + WORD_MS;
        String file = System.getProperty("speechengine.microphone");
        if (file == null) return;
        try {
            String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            words = Pattern.compile("\\s+").splitAsStream(text).filter(w -> !w.isEmpty())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            post(1003, "microphone: " + e);
        }
    }

    private void finishRecognition() {
        String text = heardText();
        endRound();
        post(1204, text);
        post(1002, "");
    }

    private void endRound() {
        started = false;
        recording = false;
        page = null;
        paused = false;
    }

    private String heardText() {
        return words == null ? "" : String.join(" ", words.subList(0, heard));
    }

    /** One 16-bit little-endian sample a character: raw audio bytes, mostly no valid UTF-8. */
    private static byte[] audio(String text) {
        byte[] audio = new byte[2 * text.length()];
        for (int i = 0; i < text.length(); i++) {
            int sample = text.charAt(i) * 40503;
            audio[2 * i] = (byte) sample;
            audio[2 * i + 1] = (byte) (sample >> 8);
        }
        return audio;
    }

    private String option(String key) {
        Object value = options.get(key);
        return value == null ? "" : value.toString();
    }

    private void post(int type, String data) {
        post(type, data.getBytes(StandardCharsets.UTF_8));
    }

    private void post(int type, byte[] data) {
        outbox.add(new Object[] {type, data});
        notifyAll();
    }

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }
}
