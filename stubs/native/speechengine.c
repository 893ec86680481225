/* Stand-in for the SpeechEngine SDK's native library, libspeechengine.so. MainActivity only
 * checks that it loads (System.loadLibrary("speechengine")); the stand-in engine itself is the
 * plain Java in stubs/java/com/bytedance/speech/speechengine. */
int speechengine_stand_in_version(void) { return 1; }
