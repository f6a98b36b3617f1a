// JNI side of com.example.dictation.plugins.WhisperEngine: loads a whisper.cpp model and
// transcribes raw 16-bit little-endian mono PCM at 16 kHz, answering JSON text.
#include <jni.h>

#include <cstdio>
#include <fstream>
#include <iterator>
#include <string>
#include <vector>

#include "whisper.h"

namespace {

struct Engine {
  whisper_context *ctx;
  int threads;
};

void throwJava(JNIEnv *env, const std::string &message) {
  env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), message.c_str());
}

std::string fromJava(JNIEnv *env, jstring value) {
  const char *chars = env->GetStringUTFChars(value, nullptr);
  std::string result(chars);
  env->ReleaseStringUTFChars(value, chars);
  return result;
}

std::string jsonString(const std::string &value) {
  std::string out = "\"";
  for (unsigned char c : value) {
    if (c == '"' || c == '\\') {
      out += '\\';
      out += static_cast<char>(c);
    } else if (c < 0x20) {
      char escaped[8];
      std::snprintf(escaped, sizeof escaped, "\\u%04x", c);
      out += escaped;
    } else {
      out += static_cast<char>(c);
    }
  }
  return out + "\"";
}

// Decodes as UTF-8 in Java, so a character split between tokens becomes U+FFFD, not bad JNI input.
jstring toJava(JNIEnv *env, const std::string &utf8) {
  jbyteArray bytes = env->NewByteArray(static_cast<jsize>(utf8.size()));
  env->SetByteArrayRegion(bytes, 0, static_cast<jsize>(utf8.size()), reinterpret_cast<const jbyte *>(utf8.data()));
  jclass stringClass = env->FindClass("java/lang/String");
  jmethodID init = env->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
  return static_cast<jstring>(env->NewObject(stringClass, init, bytes, env->NewStringUTF("UTF-8")));
}

}  // namespace

extern "C" JNIEXPORT jlong JNICALL
Java_com_example_dictation_plugins_WhisperEngine_nativeInit(JNIEnv *env, jobject, jstring modelPath, jint threads) {
  std::string path = fromJava(env, modelPath);
  whisper_context *ctx = whisper_init_from_file_with_params(path.c_str(), whisper_context_default_params());
  if (ctx == nullptr) {
    throwJava(env, "Failed to load model: " + path);
    return 0;
  }
  return reinterpret_cast<jlong>(new Engine{ctx, threads});
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_example_dictation_plugins_WhisperEngine_nativeTranscribe(
    JNIEnv *env, jobject, jlong engineHandle, jstring pcmPath, jstring language, jboolean returnSegments) {
  auto *engine = reinterpret_cast<Engine *>(engineHandle);
  std::string path = fromJava(env, pcmPath);
  std::string lang = fromJava(env, language);

  std::ifstream in(path, std::ios::binary);
  if (!in) {
    throwJava(env, "Cannot read audio: " + path);
    return nullptr;
  }
  std::vector<unsigned char> bytes((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
  std::vector<float> samples(bytes.size() / 2);
  for (size_t i = 0; i < samples.size(); i++) {
    samples[i] = static_cast<int16_t>(bytes[2 * i] | (bytes[2 * i + 1] << 8)) / 32768.0f;
  }

  if (whisper_lang_id(lang.c_str()) < 0) {
    throwJava(env, "Unknown language: " + lang);
    return nullptr;
  }
  whisper_full_params params = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
  params.language = lang.c_str();
  params.n_threads = engine->threads;
  params.print_progress = false;
  if (whisper_full(engine->ctx, params, samples.data(), static_cast<int>(samples.size())) != 0) {
    throwJava(env, "whisper_full failed");
    return nullptr;
  }

  std::string text;
  std::string segments;
  for (int i = 0; i < whisper_full_n_segments(engine->ctx); i++) {
    std::string segment = whisper_full_get_segment_text(engine->ctx, i);
    text += segment;
    segments += (i > 0 ? "," : "") + std::string("{\"start\":") +
                std::to_string(whisper_full_get_segment_t0(engine->ctx, i) * 10) +
                ",\"end\":" + std::to_string(whisper_full_get_segment_t1(engine->ctx, i) * 10) +
                ",\"text\":" + jsonString(segment) + "}";
  }
  std::string json = "{\"text\":" + jsonString(text);
  if (returnSegments) json += ",\"segments\":[" + segments + "]";
  return toJava(env, json + "}");
}

extern "C" JNIEXPORT void JNICALL
Java_com_example_dictation_plugins_WhisperEngine_nativeFree(JNIEnv *, jobject, jlong engineHandle) {
  auto *engine = reinterpret_cast<Engine *>(engineHandle);
  whisper_free(engine->ctx);
  delete engine;
}
