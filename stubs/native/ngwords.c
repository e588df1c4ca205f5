/* Stand-in for the game's native NG-word validator (part of libsakasho): keeps the NG words and
 * tokens handed to initializeValidator and rejects a text that contains any of them. The
 * dictionaries are not read (the Java side has checked their paths). SakashoNgWords holds its
 * class lock around every call, so no locking is needed here.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char **entries = NULL;
static int entry_count = 0;
static int initialized = 0;

static void clear(void) {
	for (int i = 0; i < entry_count; i++) {
		free(entries[i]);
	}
	free(entries);
	entries = NULL;
	entry_count = 0;
	initialized = 0;
}

/* Appends the non-empty strings of the array to the entries. */
static void keep(JNIEnv *env, jobjectArray array) {
	jsize n = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
	entries = realloc(entries, sizeof(char *) * (entry_count + n + 1));
	for (jsize i = 0; i < n; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
		if (s == NULL) {
			continue;
		}
		const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
		if (chars[0] != '\0') {
			entries[entry_count++] = strdup(chars);
		}
		(*env)->ReleaseStringUTFChars(env, s, chars);
		(*env)->DeleteLocalRef(env, s);
	}
}

JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_initializeValidator(
		JNIEnv *env, jclass cls, jstring systemDic, jstring userDic, jobjectArray ngWords, jobjectArray ngTokens) {
	clear();
	keep(env, ngWords);
	keep(env, ngTokens);
	initialized = 1;
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_isInitialized(
		JNIEnv *env, jclass cls) {
	return initialized ? JNI_TRUE : JNI_FALSE;
}

/* True when the text contains none of the entries; throws when the validator is not initialized. */
JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_validateWithValidator(
		JNIEnv *env, jclass cls, jstring targetStr) {
	if (!initialized) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "validator is not initialized");
		return JNI_FALSE;
	}
	const char *text = (*env)->GetStringUTFChars(env, targetStr, NULL);
	jboolean ok = JNI_TRUE;
	for (int i = 0; i < entry_count && ok; i++) {
		if (strstr(text, entries[i]) != NULL) {
			ok = JNI_FALSE;
		}
	}
	(*env)->ReleaseStringUTFChars(env, targetStr, text);
	return ok;
}

JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_finishValidator(
		JNIEnv *env, jclass cls) {
	clear();
}
