/*
 * Stand-in for the game's native SDK library (libsakasho): keeps the common key handed over at
 * start, hands the start on to the Java SDK, and signs requests with a keyed digest.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static char *common_key = NULL;

JNIEXPORT void JNICALL Java_com_obtarel_indy_Indy_initializeSakasho(JNIEnv *env, jobject activity,
		jint mode, jstring gameId, jstring commonKey) {
	const char *key = (*env)->GetStringUTFChars(env, commonKey, NULL);
	free(common_key);
	common_key = strdup(key);
	(*env)->ReleaseStringUTFChars(env, commonKey, key);

	jclass system = (*env)->FindClass(env, "jp/obtarel/sakasho/core/SakashoSystem");
	if (system == NULL) {
		return;
	}
	jmethodID init = (*env)->GetStaticMethodID(env, system, "initialize", "(Landroid/app/Activity;ILjava/lang/String;)V");
	if (init == NULL) {
		return;
	}
	(*env)->CallStaticVoidMethod(env, system, init, activity, mode, gameId);
}

/* FNV-1a over the bytes, continuing from the given state. */
static uint64_t fnv(uint64_t h, const unsigned char *p, size_t n) {
	for (size_t i = 0; i < n; i++) {
		h ^= p[i];
		h *= 0x100000001b3ULL;
	}
	return h;
}

/* 32 bytes: four FNV-1a lanes, each seeded differently, over key, method, path and body. */
JNIEXPORT jbyteArray JNICALL Java_jp_obtarel_sakasho_core_network_SakashoRequest_generateRequestSignature(
		JNIEnv *env, jobject request, jstring method, jstring apiPath, jbyteArray body) {
	const char *m = (*env)->GetStringUTFChars(env, method, NULL);
	const char *p = (*env)->GetStringUTFChars(env, apiPath, NULL);
	jsize len = body == NULL ? 0 : (*env)->GetArrayLength(env, body);
	jbyte *b = body == NULL ? NULL : (*env)->GetByteArrayElements(env, body, NULL);
	const char *key = common_key == NULL ? "" : common_key;
	unsigned char out[32];
	for (int lane = 0; lane < 4; lane++) {
		uint64_t h = 0xcbf29ce484222325ULL ^ (uint64_t) (lane + 1) * 0x9e3779b97f4a7c15ULL;
		h = fnv(h, (const unsigned char *) key, strlen(key) + 1);
		h = fnv(h, (const unsigned char *) m, strlen(m) + 1);
		h = fnv(h, (const unsigned char *) p, strlen(p) + 1);
		h = fnv(h, (const unsigned char *) b, (size_t) len);
		h = fnv(h, (const unsigned char *) key, strlen(key));
		for (int i = 0; i < 8; i++) {
			out[lane * 8 + i] = (unsigned char) (h >> (56 - 8 * i));
		}
	}
	(*env)->ReleaseStringUTFChars(env, method, m);
	(*env)->ReleaseStringUTFChars(env, apiPath, p);
	if (b != NULL) {
		(*env)->ReleaseByteArrayElements(env, body, b, JNI_ABORT);
	}
	jbyteArray result = (*env)->NewByteArray(env, 32);
	(*env)->SetByteArrayRegion(env, result, 0, 32, (const jbyte *) out);
	return result;
}
