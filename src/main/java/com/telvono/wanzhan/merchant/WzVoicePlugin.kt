/*
 * Speaks text through Android's TextToSpeech engine for the Capacitor web layer. The first speak()
 * call creates the engine. Until the engine's init callback reports success, requests wait in
 * pendingQueue, and the callback then plays them in order. The flags ttsReady and ttsInitFailed
 * are shared between the JS call path and that callback. handleOnDestroy stops and releases the
 * engine.
 */
package com.telvono.wanzhan.merchant

import android.content.Context
import android.speech.tts.TextToSpeech
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 原生 TTS 播报插件。
 * 引擎就绪前的 speak() 请求先入队，初始化成功后依次播报。
 */
@CapacitorPlugin(name = "WzVoice")
class WzVoicePlugin : Plugin() {

  @Volatile
  private var tts: TextToSpeech? = null
  private val ttsInitFailed = AtomicBoolean(false)
  private val ttsReady = AtomicBoolean(false)
  private val pendingQueue = ConcurrentLinkedQueue<PendingSpeech>()

  private data class PendingSpeech(
    val text: String,
    val rate: Float,
    val localeTag: String?,
  )

  override fun load() {
    super.load()
  }

  @Synchronized
  private fun initTtsIfNeeded() {
    // At most one engine is built, and if the constructor throws or init fails, later calls do not
    // try again.
    if (tts != null || ttsInitFailed.get()) return
    try {
      val app = context?.applicationContext ?: return
      // The init callback runs later, so speak() may queue requests while the engine is still
      // starting.
      tts = TextToSpeech(app) { status ->
        try {
          if (status == TextToSpeech.SUCCESS) {
            configureDefaultLocale()
            ttsReady.set(true)
            // ttsReady is set before the queue is drained, so new speak() calls go straight to the
            // engine.
            flushPendingQueue()
          } else {
            ttsReady.set(false)
            ttsInitFailed.set(true)
            // If init fails, queued requests are dropped and nothing of theirs is spoken.
            pendingQueue.clear()
          }
        } catch (_: Throwable) {
          ttsReady.set(false)
          pendingQueue.clear()
        }
      }
    } catch (_: Throwable) {
      tts = null
      ttsReady.set(false)
      ttsInitFailed.set(true)
      pendingQueue.clear()
    }
  }

  private fun configureDefaultLocale() {
    val engine = tts ?: return
    val candidates = listOf(
      Locale.SIMPLIFIED_CHINESE,
      Locale.CHINESE,
      Locale.getDefault()
    )
    // Each locale is tried in order, and the loop stops at the first one the engine neither lacks
    // data for nor rejects.
    for (loc in candidates) {
      try {
        val result = engine.setLanguage(loc)
        if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
          return
        }
      } catch (_: Throwable) {
      }
    }
  }

  private fun applyLocaleIfNeeded(localeTag: String?) {
    val engine = tts ?: return
    // A null or blank tag keeps whatever language the engine already has.
    if (localeTag.isNullOrBlank()) return
    try {
      val result = engine.setLanguage(Locale.forLanguageTag(localeTag))
      if (result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA) {
        configureDefaultLocale()
      }
    } catch (_: Throwable) {
      configureDefaultLocale()
    }
  }

  private fun flushPendingQueue() {
    val engine = tts ?: return
    while (true) {
      val item = pendingQueue.poll() ?: break
      // Each item is guarded on its own, so one failing utterance does not stop the rest of the
      // queue.
      try {
        applyLocaleIfNeeded(item.localeTag)
        engine.setSpeechRate(item.rate)
        val utteranceId = "wz-${UUID.randomUUID()}"
        engine.speak(item.text, TextToSpeech.QUEUE_ADD, null, utteranceId)
      } catch (_: Throwable) {
      }
    }
  }

  @PluginMethod
  fun speak(call: PluginCall) {
    val text = call.getString("text")?.trim()
    if (text.isNullOrEmpty()) {
      call.resolve(JSObject().put("ok", false))
      return
    }
    // A missing rate becomes 1.0, 3.0 is clamped to 2.0, and 0.1 is raised to 0.5.
    val rate = (call.getFloat("rate") ?: 1f).coerceIn(0.5f, 2.0f)
    val locale = call.getString("locale")?.trim()

    initTtsIfNeeded()
    if (ttsInitFailed.get()) {
      call.resolve(JSObject().put("ok", false).put("reason", "tts_unavailable"))
      return
    }

    if (ttsReady.get()) {
      val engine = tts ?: run {
        call.resolve(JSObject().put("ok", true))
        return
      }
      try {
        applyLocaleIfNeeded(locale)
        engine.setSpeechRate(rate)
        val utteranceId = "wz-${UUID.randomUUID()}"
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId)
      } catch (_: Throwable) {
        call.resolve(JSObject().put("ok", false))
        return
      }
    } else {
      // A queued request still resolves ok=true, so ok means the request was accepted, not that it
      // was spoken.
      pendingQueue.add(PendingSpeech(text, rate, locale))
      // The init callback may have drained the queue between the check above and the add.
      if (ttsReady.get()) flushPendingQueue()
    }
    call.resolve(JSObject().put("ok", true))
  }

  override fun handleOnDestroy() {
    // Clearing the flag and the queue first means nothing is flushed while the engine shuts down.
    ttsReady.set(false)
    pendingQueue.clear()
    try {
      tts?.stop()
      tts?.shutdown()
    } catch (_: Throwable) {
    }
    tts = null
    super.handleOnDestroy()
  }
}
