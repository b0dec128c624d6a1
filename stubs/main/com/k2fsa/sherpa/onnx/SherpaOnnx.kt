// Stand-in for sherpa-onnx (com.k2fsa.sherpa.onnx, not served): a streaming recogniser that needs
// the model files to exist (as the real one does to load) but recognises nothing: it takes the
// audio, reports an endpoint after each second of silence-level input or at the end of input,
// and its text stays empty.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.abs

class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

class OnlineModelConfig(val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(), val tokens: String = "", val numThreads: Int = 1)

class EndpointRule(val mustContainNonSilence: Boolean, val minTrailingSilence: Float, val minUtteranceLength: Float)

class EndpointConfig(val rule1: EndpointRule, val rule2: EndpointRule, val rule3: EndpointRule)

class OnlineRecognizerConfig(
  val featConfig: FeatureConfig,
  val modelConfig: OnlineModelConfig,
  val endpointConfig: EndpointConfig,
  val enableEndpoint: Boolean = true,
  val decodingMethod: String = "greedy_search",
)

class OnlineRecognizerResult(val text: String)

class OnlineStream {
  internal var samples = 0L
  internal var quietSamples = 0L
  internal var finished = false
  internal var pending = false

  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    this.samples += samples.size
    quietSamples = if (samples.all { abs(it) < 0.01f }) quietSamples + samples.size else 0
    pending = true
  }

  fun inputFinished() {
    finished = true
  }

  fun release() = Unit
}

class OnlineRecognizer(assetManager: AssetManager?, private val config: OnlineRecognizerConfig) {
  init {
    val model = config.modelConfig
    for (path in listOf(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner, model.tokens)) {
      require(File(path).isFile) { "model file missing: $path" }
    }
  }

  fun createStream() = OnlineStream()

  fun isReady(stream: OnlineStream) = stream.pending

  fun decode(stream: OnlineStream) {
    stream.pending = false
  }

  fun getResult(stream: OnlineStream) = OnlineRecognizerResult("")

  fun isEndpoint(stream: OnlineStream) =
    config.enableEndpoint && (stream.finished || stream.quietSamples >= config.featConfig.sampleRate)

  fun reset(stream: OnlineStream) {
    stream.quietSamples = 0
  }

  fun release() = Unit
}
