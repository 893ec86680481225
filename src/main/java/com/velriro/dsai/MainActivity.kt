/*
 * Connects a Flutter app to a native speech engine for speech recognition and for text-to-speech.
 * Dart calls arrive on one MethodChannel and go to private methods that configure, initialise and
 * drive a single shared engine instance by sending it numbered directives. Engine callbacks are
 * posted to the main thread and forwarded as maps through an EventChannel sink, which exists only
 * while Dart is listening. The engine is created by the first start call and reused until
 * destroyEngine clears it. Speaking splits the text into pages and synthesises them one at a time,
 * moving on when each synthesis ends and ending when every page has played. The expected order is
 * initVolcEngine, then a start call, then stop, pause, resume or cancel, and destroyEngine last.
 */
package com.velriro.dsai

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.speech.speechengine.SpeechEngine
import com.bytedance.speech.speechengine.SpeechEngineGenerator
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Set by onListen and cleared by onCancel. Every callback reads it at send time, so events
     * that arrive while Dart has no listener are dropped without error.
     */
    private var eventSink: EventChannel.EventSink? = null // 事件接收器
    /**
     * Created by whichever start method runs first, then shared by recognition and both speaking
     * modes. Only destroyEngine sets it back to null. Every directive call uses ?., so calls made
     * while it is null do nothing and still report success to Dart.
     */
    private var engine : SpeechEngine? = null
    /**
     * Bound to the main looper. Engine callbacks are posted through it, so sink calls and the
     * per-call counters in the speaking methods are only touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fetched the first time a speaking method runs and kept afterwards. The stop and destroy
     * paths release focus through it, so those paths do nothing when no speaking call has happened
     * yet.
     */
    private var mAudioManager: AudioManager? = null

    /**
     * Both channels are registered after super.onCreate, because that call sets up the Flutter
     * engine whose messenger they use. If flutterEngine is still null, the !! throws and the
     * activity fails to start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 配置 EventChannel
        EventChannel(
            flutterEngine?.dartExecutor!!.binaryMessenger,
            "speech_event"
        ).setStreamHandler(object : EventChannel.StreamHandler {
            // Dart subscribing to "speech_event" hands over the sink. A later subscription
            // replaces the earlier one, so only the most recent listener gets events.
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
                Log.d("EventChannel", "onListen")
                eventSink = sink
            }

            // Clearing the sink here stops callbacks from sending to a stream that Dart has
            // closed.
            override fun onCancel(arguments: Any?) {
                Log.d("EventChannel", "onCancel")
                eventSink = null // 清理事件接收器
            }
        })
        // 配置 MethodChannel
        MethodChannel(
            flutterEngine?.dartExecutor!!,
            "speech_method"
        ).setMethodCallHandler { call, result ->
            // 拦截所有方法，确保库可用性
            if (!isLibraryAvailable()) {
                // The library check runs before every method, including destroyEngine. If the load
                // fails, no handler runs and Dart receives this error code instead.
                result.error("LIBRARY_UNAVAILABLE", "火山引擎不可用", null)
                return@setMethodCallHandler
            }
            // Dispatch uses the exact method name. Any name not listed here gets notImplemented,
            // which Dart sees as a missing-plugin error.
            when (call.method) {
                "initVolcEngine" -> {
                    initVolcEngine()
                    // Success is reported as soon as the call returns. initVolcEngine gives no
                    // status; a later start call fails at initEngine when it did not run.
                    result.success("Init volcEngine")
                }

                "startListening" -> {
                    // Each !! throws NullPointerException when Dart leaves the argument out or
                    // passes null. The channel turns that exception into an error reply, and
                    // startListening is never reached.
                    val appid = call.argument<String>("appid")!!
                    val token = call.argument<String>("token")!!
                    val cluster = call.argument<String>("cluster")!!
                    val userId = call.argument<String>("userId")!!
                    val deviceId = call.argument<String>("deviceId")!!
                    startListening(appid, token, cluster, userId, deviceId)
                    // Success means only that the directives were sent. An init failure throws
                    // and comes back as an error; directive failures show up as onEngineError
                    // events.
                    result.success("Listening started")
                }

                "stopListening" -> {
                    // Success is returned even when no engine exists, because stopListening does
                    // nothing in that case.
                    stopListening()
                    result.success("Listening stoped")
                }

                "cancelListening" -> {
                    cancelListening()
                    result.success("Listening canceled")
                }

                "startSpeakingPage" -> {
                    // The same five connection arguments as startListening, plus the text to speak
                    // and the online voice name. All of them are required; a missing one throws
                    // before any engine work starts.
                    val appid = call.argument<String>("appid")!!
                    val token = call.argument<String>("token")!!
                    val cluster = call.argument<String>("cluster")!!
                    val userId = call.argument<String>("userId")!!
                    val deviceId = call.argument<String>("deviceId")!!
                    val text = call.argument<String>("text")!!
                    val voiceTypeOnline = call.argument<String>("voiceTypeOnline")!!
                    startSpeakingPage(appid, token, cluster, userId, deviceId, text, voiceTypeOnline)
                    result.success("Speaking startedPage")
                }

                "startSpeakingStream" -> {
                    // Takes the same arguments as startSpeakingPage. The difference is on the
                    // native side: the text is split into sentences only, and long sentences are
                    // not cut further.
                    val appid = call.argument<String>("appid")!!
                    val token = call.argument<String>("token")!!
                    val cluster = call.argument<String>("cluster")!!
                    val userId = call.argument<String>("userId")!!
                    val deviceId = call.argument<String>("deviceId")!!
                    val text = call.argument<String>("text")!!
                    val voiceTypeOnline = call.argument<String>("voiceTypeOnline")!!
                    startSpeakingStream(appid, token, cluster, userId, deviceId, text, voiceTypeOnline)
                    result.success("Speaking startedStream")
                }

                "pauseSpeaking" -> {
                    // Pause and resume only send directives. They do not touch the page counters,
                    // so a resumed session continues with the pages it already holds.
                    pauseSpeaking()
                    result.success("Speaking paused")
                }

                "resumeSpeaking" -> {
                    resumeSpeaking()
                    result.success("Speaking resumed")
                }

                "stopSpeaking" -> {
                    // Success is reported before the engine confirms anything. The stop itself
                    // shows up later as an onEngineStop event, if Dart is listening.
                    stopSpeaking()
                    result.success("Speaking stoped")
                }

                "destroyEngine" -> {
                    // After this call the next start call builds a fresh engine through
                    // getInstance and createEngine.
                    destroyEngine()
                    result.success("Engine destroy")
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * Loads the native library on every channel call. Loading a library that is already loaded is
     * ignored by the runtime, so repeat calls only repeat the check. Any failure is printed and
     * turned into false instead of being thrown.
     */
    fun isLibraryAvailable(): Boolean {
        return try {
            System.loadLibrary("speechengine")
            true
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
            false
        } catch (e: SecurityException) {
            e.printStackTrace()
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // 辅助函数简化Map构造
    private fun createMap(vararg pairs: Pair<String, Any>): Map<String, Any> {
        // mapOf keeps insertion order, and a later pair with the same key replaces an earlier one.
        // Values are typed Any, so a null value cannot be passed.
        return mapOf(*pairs)
    }

    /**
     * Passes both the application context and the Application object to the engine generator. It
     * creates no engine instance and returns no status, so failures only become visible when a
     * later initEngine call fails.
     */
    private fun initVolcEngine(){
        SpeechEngineGenerator.PrepareEnvironment(this.applicationContext, application)
    }

    /**
     * Configures the shared engine for recognition, initialises it, installs a listener that
     * forwards recognition callbacks, then sends the connect and start directives. Each call
     * repeats the whole setup, so a speaking session on the same engine is switched back to
     * recognition here.
     */
    private fun startListening(appid: String, token: String, cluster: String, userId: String, deviceId: String){
        // 引擎实例创建及配置
        if (engine == null){
            // 创建语音引擎实例
            engine = SpeechEngineGenerator.getInstance()
            // Creation and context setup happen only when no engine exists, so they run once per
            // engine lifetime. They are skipped on every later start call, whether recognition or
            // speaking.
            engine?.createEngine()
            engine?.setContext(this.applicationContext) // 设置 context
        }
        // The same engine instance also serves speech synthesis, and engine_name selects the mode.
        // Every option is therefore written again before each initEngine, so no setting left over
        // from the other mode is relied on.
        engine?.setOptionString("engine_name", "asr") // 语音识别
        engine?.setOptionString("uid", userId) // 日志参数 ，用户标识
        engine?.setOptionString("device_id", deviceId) // 日志参数 ，设备标识
        engine?.setOptionString("log_level", "WARN") // 日志级别
        engine?.setOptionString("appid", appid) // 认证参数，appid
        // The token gets a fixed prefix. For example, a token "abc" is sent as "Bearer;abc".
        engine?.setOptionString("token", "Bearer;"+token) // 认证参数，token

        engine?.setOptionString("asr_address", "wss://openspeech.bytedance.com") // 地址
        engine?.setOptionString("asr_uri", "/api/v2/asr") // 地址
        engine?.setOptionString("asr_cluster", cluster) // 业务集群
        engine?.setOptionString("recorder_data_source_type", "Recorder") // 音频参数，使用接口自带音频录制组件
        engine?.setOptionBoolean("enable_get_volume", true) // 打开音量回调
        engine?.setOptionInt("vad_max_speech_duration", -1) // VAD 最长语音时长
        engine?.setOptionBoolean("asr_enable_ddc", true) // 语义顺滑
        engine?.setOptionBoolean("asr_show_nlu_punctuation", true) // 标点符号
        engine?.setOptionBoolean("asr_disable_end_punc", false) // 尾部添加标点
        engine?.setOptionBoolean("asr_auto_stop", true) // 自动结束识别
        engine?.setOptionString("asr_result_type", "full") // 识别结果类型 全量full/增量single

        // ret is null when engine is null. A non-zero result is logged and thrown, so the
        // listener and directives below do not run and Dart gets an error.
        val ret = engine?.initEngine()
        if (ret == null || ret != 0) {
            Log.e("volcEngine", "Init Engine Faile: $ret")
            error("Init Engine Faile: $ret")
        }

        // Event回调部分
        engine?.setListener(object: SpeechEngine.SpeechListener{
            // The engine may call this from its own thread. The posted block copies nothing except
            // the captured array, and len is not used because the whole array is decoded.
            override fun onSpeechMessage(type: Int, data: ByteArray, len: Int) {
                // 消息传递
                handler.post {
                    // Decoded for every message type, including ones that are then ignored, so odd
                    // bytes only affect the text fields sent to Dart.
                    val data_str = String(data, Charsets.UTF_8)
                    // Each handled type becomes a map with fixed channel, platform and type
                    // fields. Dart tells events apart by the "method" value. Unlisted types fall
                    // through to the empty else branch and are dropped.
                    when (type) {
                        // The volume reaches Dart as the decoded string, not as a number, so Dart
                        // has to parse it.
                        1600 // 录音音量
                        -> {
                            Log.d("volcEngine", "Callback: 录音音量")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "RecognizerListener",
                                        "method" to "onVolumeLevel",
                                        "volume" to data_str
                                    )
                                )
                            }
                        }

                        // With asr_result_type set to "full" above, each partial event carries the
                        // text as the engine reports it. Dart gets the string unchanged.
                        1201 // ASR 当前请求的部分结果
                        -> {
                            Log.d("volcEngine", "Callback: ASR 当前请求的部分结果")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "RecognizerListener",
                                        "method" to "onPartialResult",
                                        "text" to data_str
                                    )
                                )
                            }
                        }

                        1204 // ASR 当前请求的最终结果
                        -> {
                            Log.i("volcEngine", "Callback: ASR 当前请求最终结果")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "RecognizerListener",
                                        "method" to "onFinalResult",
                                        "text" to data_str
                                    )
                                )
                            }
                        }

                        // This event carries no payload; the connection data is only written to
                        // the log.
                        2301 -> { // 建连成功
                            Log.i("volcEngine", "Callback: 建连成功: data: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "RecognizerListener",
                                        "method" to "onConnectionConnected",
                                    )
                                )
                            }
                        }

                        1001 -> { // 引擎启动成功
                            Log.i("volcEngine", "Callback: 引擎启动成功: data: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "RecognizerListener",
                                        "method" to "onEngineStart"
                                    )
                                )
                            }
                        }

                        1002 -> { // 引擎关闭
                            Log.i("volcEngine", "Callback: 引擎关闭: data: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "RecognizerListener",
                                        "method" to "onEngineStop"
                                    )
                                )
                            }
                        }

                        // Engine errors are delivered as ordinary success events with method
                        // onEngineError, not through sink.error. A Dart onError handler on the
                        // stream never sees them.
                        1003 -> { // 错误信息
                            Log.e("volcEngine", "Callback: 错误信息: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "RecognizerListener",
                                        "method" to "onEngineError",
                                        "message" to data_str
                                    )
                                )
                            }
                        }

                        else -> {
                        }
                    }
                }
            }
        })

        // The listener is installed before these two directives, so the callbacks they trigger
        // have a handler. Their return codes are ignored; failures only arrive as callback events.
        engine?.sendDirective(2001, ""); // 建联
        engine?.sendDirective(1000, ""); // 开启引擎

    }

    private fun stopListening(){
        // Ends the current recognition round. Results that are still pending can still arrive as
        // onFinalResult events through the existing listener.
        engine?.sendDirective(1100, ""); // 结束本轮识别
    }

    private fun cancelListening(){
        // Unlike stopListening, this stops the engine outright, which Dart sees as an onEngineStop
        // event if it is listening.
        engine?.sendDirective(1001, ""); // 停止引擎
    }

    /**
     * Speaks text page by page. The text is split into pages, the engine is configured for
     * synthesis, and synthesis() sends one page at a time. The listener then chains the next page
     * on each synthesis end and counts playback ends until every page has played.
     */
    private fun startSpeakingPage(appid: String, token: String, cluster: String, userId: String, deviceId: String, text: String, voiceTypeOnline: String){
        // 引擎实例创建及配置
        if (engine == null){
            // 创建语音引擎实例
            engine = SpeechEngineGenerator.getInstance()
            engine?.createEngine()
            engine?.setContext(this.applicationContext) // 设置 context
        }

        // Audio focus is requested for STREAM_MUSIC without a change listener. This matches the
        // audio_stream_type option set below, and the same manager is later used to release focus.
        if (mAudioManager == null) {
            mAudioManager = this.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
        // These locals are captured by synthesis() and by this call's listener, so each speaking
        // call keeps its own progress. mPageIndex is the next page to synthesise, mPlayerIndex
        // counts finished playbacks, and ttsSynthesisIsBusy marks a page that was refused with
        // -902.
        var mPageIndex = 0
        var ttsSynthesisIsBusy = false
        var mPlayerIndex = 0
        val mPageList: MutableList<String> = mutableListOf()
        // Splits at sentence-ending punctuation, drops the marks themselves, and discards blank
        // pieces. For example, "你好。今天天气好！" becomes ["你好", "今天天气好"]. Empty text gives an empty
        // list, and then no synthesis is started.
        val tempContent = text.split("[;|!|?|。|！|？|；|…]".toRegex()).filter { it.isNotBlank() }
        for (contentText in tempContent){
            // Sentences longer than 300 characters are cut further, so one sentence may add
            // several pages.
            mPageList.addAll(splitLongText(contentText))
        }

        // 申请音频焦点
        mAudioManager?.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

        // Audio focus has already been requested at this point. That is why the init failure
        // branch below has to abandon it before throwing.
        engine?.setOptionString("engine_name", "tts") // 语音合成
        engine?.setOptionString("log_level", "WARN") // 日志级别
        engine?.setOptionString("uid", userId) // 日志参数 ，用户标识
        engine?.setOptionString("device_id", deviceId) // 日志参数 ，设备标识
        engine?.setOptionString("appid", appid) // 认证参数，appid
        engine?.setOptionString("token", "Bearer;"+token) // 认证参数，token
        engine?.setOptionString("tts_scenario", "novel")
        engine?.setOptionString("tts_address", "wss://openspeech.bytedance.com") // 地址
        engine?.setOptionString("tts_uri", "/api/v1/tts/ws_binary") // 地址
        engine?.setOptionString("tts_cluster", cluster) // 业务集群
        engine?.setOptionString("tts_voice_type_online", voiceTypeOnline) // 在线发音人
        engine?.setOptionDouble("tts_pitch_ratio", 1.0) // 调整音高
        engine?.setOptionDouble("tts_volume_ratio",1.0) // 调整响度
        engine?.setOptionDouble("tts_speed_ratio",1.0) // 调整语速
        engine?.setOptionInt("tts_with_frontend", 1) // 设置参数 tts_with_frontend
        engine?.setOptionInt("audio_fadeout_duration", 0) // 音频淡出时长
        // Playback uses the music stream, which is the same stream the focus request above names.
        engine?.setOptionInt("audio_stream_type", AudioManager.STREAM_MUSIC) // 音频流类型，媒体音频
        engine?.setOptionBoolean("player_disable_reuse", true) // 禁用播放器复用
        engine?.setOptionInt("tts_data_callback_mode", 2) // 合成数据回调模式

        // A failed init gives up the audio focus and is thrown, so the listener, the directives
        // and the first synthesis do not run and Dart gets an error.
        val ret = engine?.initEngine()
        if (ret == null || ret != 0) {
            Log.e("volcEngine", "Init Engine Faile: $ret")
            mAudioManager?.abandonAudioFocus(null)
            error("Init Engine Faile: $ret")
        }

        // 合成下一段文本，引擎忙（-902）时等待播放结束后重试
        fun synthesis() {
            // Sends the page at mPageIndex as tts_text and asks for synthesis. On a zero return it
            // advances mPageIndex; on -902 it sets the busy flag so that the next playback end
            // retries the same page.
            Log.e("volcEngine - 0", "Synthesis length: ${mPageList.size} mPageIndex: ${mPageIndex}")
            // Callers check mPageIndex < mPageList.size before calling. Without that check this
            // line would throw IndexOutOfBoundsException.
            val content = mPageList[mPageIndex]
            engine?.setOptionString("tts_text", content)
            val synthesisRet = engine?.sendDirective(1400, "")
            // A null result means no engine exists. Any non-zero code other than -902 is only
            // logged, and mPageIndex stays on the same page.
            if (synthesisRet == null || synthesisRet != 0) {
                Log.e("volcEngine - 0", "Synthesis failed: $synthesisRet Synthesis failed: $synthesisRet")
                if (synthesisRet == -902) {
                    ttsSynthesisIsBusy = true
                }
            } else {
                // The index advances only once the engine has accepted the page, so a refused page
                // is the one sent again on retry.
                mPageIndex = mPageIndex + 1
            }
        }

        // Event回调部分
        engine?.setListener(object: SpeechEngine.SpeechListener{
            // Uses the same event map layout as the recognition listener, with type
            // SynthesizerListener. The cases that drive paging are 1404, which synthesises the
            // next page, and 1402, which counts playback and either retries or finishes.
            override fun onSpeechMessage(type: Int, data: ByteArray, len: Int) {
                // 消息传递
                handler.post {
                    val data_str = String(data, Charsets.UTF_8)
                    when (type) {
                        1403 // 合成开始
                        -> {
                            Log.e("volcEngine", "Callback: 合成开始: $data_str")
                            eventSink?.let {
                                it.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsSynthesisBegin"
                                    )
                                )
                            }
                        }

                        1404 // 合成结束
                        -> {
                            Log.e("volcEngine", "Callback: 合成结束: $data_str")
                            eventSink?.let {
                                it.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsSynthesisEnd"
                                    )
                                )
                            }
                            // Pages are chained from synthesis end, not from playback end, so
                            // synthesis can run ahead of playback. With two pages: the first is
                            // sent and the index becomes 1; its end sends the second and the index
                            // becomes 2; the second's end sends nothing more. While busy, chaining
                            // waits for a playback end instead.
                            if (!ttsSynthesisIsBusy && mPageIndex < mPageList.size) {
                                Log.e("volcEngine - 0", "Callback: 合成结束，继续合成下一句")
                                synthesis()
                            }
                        }

                        1400 // TTS 合成的音频数据
                        -> {
                            // The audio bytes are passed to Dart as they come, not as data_str.
                            Log.e("volcEngine", String.format("Callback: 音频数据，长度 %d 字节", data.size))
                            // The raw ByteArray is put into the map. The standard message codec
                            // delivers it to Dart as a Uint8List.
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsAudioData",
                                        "data" to data
                                    )
                                )
                            }
                        }

                        1401 // 播放开始
                        -> {
                            Log.e("volcEngine", "Callback: 播放开始: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsStartPlaying"
                                    )
                                )
                            }
                        }

                        1407 // 播放进度
                        -> {
                            Log.e("volcEngine", "Callback: 播放进度: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsPlayabckProgress"
                                    )
                                )
                            }
                        }

                        1402 // 播放结束
                        -> {
                            Log.e("volcEngine", "Callback: 播放结束: $data_str")
                            Log.e("volcEngine - 0", "mPageList.size: ${mPageList.size} mPageIndex: ${mPageIndex} mPlayerIndex: ${mPlayerIndex}")
                            // Counts one finished playback per page. This count, not mPageIndex,
                            // decides when the whole text is done.
                            mPlayerIndex += 1
                            // After a -902 refusal, the first playback end clears the flag and
                            // sends the same page again. If the second of two pages is refused,
                            // the first 1402 makes mPlayerIndex 1 and synthesises page two; its
                            // 1402 later makes it 2.
                            if (ttsSynthesisIsBusy) {
                                ttsSynthesisIsBusy = false
                                if (mPageIndex < mPageList.size) {
                                    Log.e("volcEngine - 0", "Callback: 播放结束，继续合成下一句")
                                    synthesis()
                                }
                            } else if (mPlayerIndex >= mPageList.size) {
                                Log.e("volcEngine - 0", "Callback: 播放结束，完成回调")
                                mAudioManager?.abandonAudioFocus(null) // 释放音频焦点
                                eventSink?.let { sink ->
                                    sink.success(
                                        createMap(
                                            "channel" to "volcEngine",
                                            "platform" to "android",
                                            "type" to "SynthesizerListener",
                                            "method" to "onTtsFinishPlaying"
                                        )
                                    )
                                }
                            }
                        }

                        // The engine start and stop events here carry the same method names as in
                        // recognition, but type is SynthesizerListener, so Dart can tell the two
                        // modes apart.
                        1001 // 引擎启动成功
                        -> {
                            Log.i("volcEngine", "Callback: 引擎启动成功: data: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onEngineStart"
                                    )
                                )
                            }
                        }

                        1002 // 引擎关闭
                        -> {
                            Log.i("volcEngine", "Callback: 引擎关闭: data: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onEngineStop"
                                    )
                                )
                            }
                        }

                        // As in recognition, errors go out as success events. They do not reset
                        // the page counters or release audio focus.
                        1003 -> // 错误信息
                        {
                            Log.e("volcEngine", "Callback: 错误信息: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onEngineError",
                                        "message" to data_str
                                    )
                                )
                            }
                        }

                        else -> {
                        }
                    }
                }
            }
        })

        // Connect and start are sent before the first page, so the listener installed above is
        // already in place when synthesis callbacks begin.
        engine?.sendDirective(2001, ""); // 建联
        engine?.sendDirective(1000, ""); // 开启引擎

        // Starts the chain with the first page. When the text produced no pages, nothing is
        // synthesised and focus stays held until stopSpeaking or destroyEngine releases it.
        if (mPageIndex < mPageList.size) {
            synthesis()
        }

    }

    /**
     * Works like startSpeakingPage, with the same options, paging counters, busy retry and
     * finishing rule. The only difference is that pages are the sentence pieces themselves,
     * without cutting long sentences.
     */
    private fun startSpeakingStream(appid: String, token: String, cluster: String, userId: String, deviceId: String, text: String, voiceTypeOnline: String){
        // 引擎实例创建及配置
        if (engine == null){
            // 创建语音引擎实例
            engine = SpeechEngineGenerator.getInstance()
            engine?.createEngine()
            engine?.setContext(this.applicationContext) // 设置 context
        }

        if (mAudioManager == null) {
            mAudioManager = this.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
        var mPageIndex = 0
        var ttsSynthesisIsBusy = false
        var mPlayerIndex = 0
        val mPageList: MutableList<String> = mutableListOf()
        val tempContent = text.split("[;|!|?|。|！|？|；|…]".toRegex()).filter { it.isNotBlank() }
        // No splitLongText step here, so a sentence longer than 300 characters is sent to the
        // engine as a single page.
        mPageList.addAll(tempContent)

        // 申请音频焦点
        mAudioManager?.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

        engine?.setOptionString("engine_name", "tts") // 语音合成
        engine?.setOptionString("log_level", "WARN") // 日志级别
        engine?.setOptionString("uid", userId) // 日志参数 ，用户标识
        engine?.setOptionString("device_id", deviceId) // 日志参数 ，设备标识
        engine?.setOptionString("appid", appid) // 认证参数，appid
        engine?.setOptionString("token", "Bearer;"+token) // 认证参数，token
        engine?.setOptionString("tts_scenario", "novel")
        engine?.setOptionString("tts_address", "wss://openspeech.bytedance.com") // 地址
        engine?.setOptionString("tts_uri", "/api/v1/tts/ws_binary") // 地址
        engine?.setOptionString("tts_cluster", cluster) // 业务集群
        engine?.setOptionString("tts_voice_type_online", voiceTypeOnline) // 在线发音人
        engine?.setOptionDouble("tts_pitch_ratio", 1.0) // 调整音高
        engine?.setOptionDouble("tts_volume_ratio",1.0) // 调整响度
        engine?.setOptionDouble("tts_speed_ratio",1.0) // 调整语速
        engine?.setOptionInt("tts_with_frontend", 1) // 设置参数 tts_with_frontend
        engine?.setOptionInt("audio_fadeout_duration", 0) // 音频淡出时长
        engine?.setOptionInt("audio_stream_type", AudioManager.STREAM_MUSIC) // 音频流类型，媒体音频
        engine?.setOptionBoolean("player_disable_reuse", true) // 禁用播放器复用
        engine?.setOptionInt("tts_data_callback_mode", 2) // 合成数据回调模式

        // The same failure handling as startSpeakingPage: focus is released and the thrown error
        // reaches Dart. The listener, directives and first page do not run.
        val ret = engine?.initEngine()
        if (ret == null || ret != 0) {
            Log.e("volcEngine", "Init Engine Faile: $ret")
            mAudioManager?.abandonAudioFocus(null)
            error("Init Engine Faile: $ret")
        }

        // 合成下一段文本，引擎忙（-902）时等待播放结束后重试
        fun synthesis() {
            // A copy of the page-mode synthesis() that works on this call's own captured counters
            // and list.
            Log.e("volcEngine - 0", "Synthesis length: ${mPageList.size} mPageIndex: ${mPageIndex}")
            val content = mPageList[mPageIndex]
            engine?.setOptionString("tts_text", content)
            val synthesisRet = engine?.sendDirective(1400, "")
            if (synthesisRet == null || synthesisRet != 0) {
                Log.e("volcEngine - 0", "Synthesis failed: $synthesisRet Synthesis failed: $synthesisRet")
                if (synthesisRet == -902) {
                    ttsSynthesisIsBusy = true
                }
            } else {
                mPageIndex = mPageIndex + 1
            }
        }

        // Event回调部分
        engine?.setListener(object: SpeechEngine.SpeechListener{
            // Handles the same message types as the page-mode listener, in a different order.
            // Because when matches by value, the order does not change behaviour.
            override fun onSpeechMessage(type: Int, data: ByteArray, len: Int) {
                // 消息传递
                handler.post {
                    val data_str = String(data, Charsets.UTF_8)
                    when (type) {
                        1400 // TTS 合成的音频数据
                        -> {
                            // The audio bytes are passed to Dart as they come, not as data_str.
                            Log.e("volcEngine", String.format("Callback: 音频数据，长度 %d 字节", data.size))
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsAudioData",
                                        "data" to data
                                    )
                                )
                            }
                        }

                        1403 // 合成开始
                        -> {
                            Log.e("volcEngine", "Callback: 合成开始: $data_str")
                            eventSink?.let {
                                it.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsSynthesisBegin"
                                    )
                                )
                            }
                        }

                        1401 // 播放开始
                        -> {
                            Log.e("volcEngine", "Callback: 播放开始: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsStartPlaying"
                                    )
                                )
                            }
                        }

                        1407 // 播放进度
                        -> {
                            Log.e("volcEngine", "Callback: 播放进度: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsPlayabckProgress"
                                    )
                                )
                            }
                        }

                        1402 // 播放结束
                        -> {
                            Log.e("volcEngine", "Callback: 播放结束: $data_str")
                            Log.e("volcEngine - 0", "mPageList.size: ${mPageList.size} mPageIndex: ${mPageIndex} mPlayerIndex: ${mPlayerIndex}")
                            // The finishing rule is counted against the sentence list. For
                            // example, "一。二。三。" gives three pages, and the third playback end
                            // sends onTtsFinishPlaying.
                            mPlayerIndex += 1
                            if (ttsSynthesisIsBusy) {
                                ttsSynthesisIsBusy = false
                                if (mPageIndex < mPageList.size) {
                                    Log.e("volcEngine - 0", "Callback: 播放结束，继续合成下一句")
                                    synthesis()
                                }
                            } else if (mPlayerIndex >= mPageList.size) {
                                Log.e("volcEngine - 0", "Callback: 播放结束，完成回调")
                                mAudioManager?.abandonAudioFocus(null) // 释放音频焦点
                                eventSink?.let { sink ->
                                    sink.success(
                                        createMap(
                                            "channel" to "volcEngine",
                                            "platform" to "android",
                                            "type" to "SynthesizerListener",
                                            "method" to "onTtsFinishPlaying"
                                        )
                                    )
                                }
                            }
                        }

                        1001 // 引擎启动成功
                        -> {
                            Log.i("volcEngine", "Callback: 引擎启动成功: data: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onEngineStart"
                                    )
                                )
                            }
                        }

                        1002 // 引擎关闭
                        -> {
                            Log.i("volcEngine", "Callback: 引擎关闭: data: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onEngineStop"
                                    )
                                )
                            }
                        }

                        1003 -> // 错误信息
                        {
                            Log.e("volcEngine", "Callback: 错误信息: $data_str")
                            eventSink?.let { sink ->
                                sink.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onEngineError",
                                        "message" to data_str
                                    )
                                )
                            }
                        }

                        1404 // 合成结束
                        -> {
                            Log.e("volcEngine", "Callback: 合成结束: $data_str")
                            eventSink?.let {
                                it.success(
                                    createMap(
                                        "channel" to "volcEngine",
                                        "platform" to "android",
                                        "type" to "SynthesizerListener",
                                        "method" to "onTtsSynthesisEnd"
                                    )
                                )
                            }
                            // Chains the next sentence as soon as the previous one has finished
                            // synthesising, unless a -902 refusal is waiting for a playback end.
                            if (!ttsSynthesisIsBusy && mPageIndex < mPageList.size) {
                                Log.e("volcEngine - 0", "Callback: 合成结束，继续合成下一句")
                                synthesis()
                            }
                        }

                        else -> {
                        }
                    }
                }
            }
        })

        engine?.sendDirective(2001, ""); // 建联
        engine?.sendDirective(1000, ""); // 开启引擎

        // The first sentence is sent only after the listener and directives are in place. Empty or
        // all-punctuation text starts nothing.
        if (mPageIndex < mPageList.size) {
            synthesis()
        }

    }

    /**
     * Stops the engine and releases focus at once, without waiting for a playback end. No
     * onTtsFinishPlaying event is sent on this path.
     */
    private fun stopSpeaking() {
        engine?.sendDirective(1001, ""); // 引擎停止
        mAudioManager?.abandonAudioFocus(null) // 释放音频焦点
    }

    /**
     * Only sends the pause directive. Focus stays held and the page counters are unchanged.
     */
    private fun pauseSpeaking() {
        engine?.sendDirective(1500, ""); // 引擎暂停
    }

    /**
     * Resumes from wherever the engine paused. Paging then continues through the same listener
     * callbacks.
     */
    private fun resumeSpeaking() {
        engine?.sendDirective(1501, ""); // 引擎恢复
    }

    /**
     * Destroys the native instance and drops the reference, so pause, resume and stop do nothing
     * until a start call creates a new engine. Audio focus is released here too, in case a
     * speaking session still held it.
     */
    private fun destroyEngine(){
        engine?.destroyEngine();
        engine = null
        mAudioManager?.abandonAudioFocus(null) // 释放音频焦点
    }

    /**
     * Returns text of 300 characters or fewer unchanged as a single page. Longer text is split at
     * punctuation; if any piece is still over 300 characters, every piece is cut into fixed
     * chunks.
     */
    private fun splitLongText(text: String): List<String> {
        val maxLength = 300
        if (text.length <= maxLength) {
            return listOf(text)
        }
        // Includes both full-width and ASCII punctuation, down to comma-level marks, brackets and
        // quotes. The matched marks are dropped from the pieces.
        val pattern = "[;|!|?|。|！|？|；|：|，|、|‘|’|“|”|（|）|《|》|【|】|\\.|,|\\!|\\?|\\;|\\:|\\,|\\||\\'|\\\"|\$|\$|\$|\$|\\{|\\}|\\<|\\>|\\&]"
        val contentList = pattern.toRegex().split(text)

        // Only one over-length piece is needed to send every piece through splitByMaxLength.
        // Pieces that are already short come back from it unchanged.
        val maxCountContent = contentList.find { it.length > maxLength }
        if (maxCountContent != null) {
            val mutableList: MutableList<String> = mutableListOf()
            for(contentChildren in contentList) {
                mutableList.addAll(splitByMaxLength(contentChildren, maxLength))
            }
            return mutableList
        }
        // Used when every piece fits. Blank pieces, such as those between adjacent marks, are
        // removed here.
        return contentList.filter { it.isNotBlank() }
    }

    /**
     * Cuts text into consecutive chunks of maxLength characters, with a shorter last chunk. For
     * example, 700 characters with maxLength 300 give chunks starting at 0, 300 and 600, of
     * lengths 300, 300 and 100. An empty string gives an empty list.
     */
    private fun splitByMaxLength(text: String, maxLength: Int): List<String> {
        val result = mutableListOf<String>()
        for (i in text.indices step maxLength) {
            // minOf keeps the last chunk from going past the end of the string.
            val endIndex = minOf(i + maxLength, text.length)
            result.add(text.substring(i, endIndex))
        }
        return result
    }


}
