/*
 * Stand-in for native-lib, NativeHelper's JNI library, which is not in the sources. A plain
 * reversible transform, not the car maker's cipher: each byte is XORed with a keystream drawn
 * from the key (the fixed key, or the one set by setDynamicKey) and its position, so the same
 * call undoes it and as many bytes come out as go in.
 */
#include <jni.h>
#include <string.h>

#define KEY_MAX 32

static const unsigned char fixed_key[] = "balance-car-fixed-key";
static unsigned char dynamic_key[KEY_MAX];
static int dynamic_len = 0;

static jbyteArray transform(JNIEnv *env, jbyteArray src, jint len, jint type)
{
    /* type 1 is PL_KEY_TYPE_FIXED; 0, PL_KEY_TYPE_DYNAMIC, falls back to the fixed key until one is set. */
    const unsigned char *key = fixed_key;
    int key_len = (int) sizeof(fixed_key) - 1;
    if (type == 0 && dynamic_len > 0) {
        key = dynamic_key;
        key_len = dynamic_len;
    }
    jsize n = (*env)->GetArrayLength(env, src);
    if (len < 0 || len > n) {
        len = n;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    jbyteArray out = (*env)->NewByteArray(env, len);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    for (jint i = 0; i < len; i++) {
        buf[i] = (jbyte) (in[i] ^ key[i % key_len] ^ (unsigned char) (i * 31 + key_len));
    }
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_lib_NativeHelper_plEncryNoPadding(JNIEnv *env, jobject thiz, jbyteArray src, jint len, jint type)
{
    return transform(env, src, len, type);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_lib_NativeHelper_plDecryNoPadding(JNIEnv *env, jobject thiz, jbyteArray text, jint len, jint type)
{
    return transform(env, text, len, type);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_lib_NativeHelper_setDynamicKey(JNIEnv *env, jobject thiz, jbyteArray key)
{
    jsize n = (*env)->GetArrayLength(env, key);
    dynamic_len = n > KEY_MAX ? KEY_MAX : n;
    (*env)->GetByteArrayRegion(env, key, 0, dynamic_len, (jbyte *) dynamic_key);
}
