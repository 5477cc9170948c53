/*
 * The app's native library v0: the request hash that the HTTP calls send (v0, a) and the value of
 * a nutrient for a weight from its value per 100 g (v1 as a double rounded to hundredths, v2 as a
 * whole number), for every class that declares these native methods.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdint.h>

/* FNV-1a, 64 bits, of the string's UTF-8 bytes, as 16 hex digits. */
static jstring request_hash(JNIEnv *env, jstring input) {
    char out[17];
    uint64_t hash = 1469598103934665603ULL;
    const char *text = input ? (*env)->GetStringUTFChars(env, input, NULL) : NULL;
    for (const char *p = text; p && *p; p++) {
        hash ^= (unsigned char) *p;
        hash *= 1099511628211ULL;
    }
    if (text) (*env)->ReleaseStringUTFChars(env, input, text);
    snprintf(out, sizeof out, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, out);
}

static jdouble by_weight_double(jint weight, jdouble per100) {
    return round(weight * per100 / 100.0 * 100.0) / 100.0;
}

static jint by_weight_int(jint weight, jdouble per100) {
    return (jint) round(weight * per100 / 100.0);
}

#define HASH(cls, name) \
    JNIEXPORT jstring JNICALL Java_ru_mirelor_calories_##cls##_##name(JNIEnv *env, jobject self, jstring s) { \
        return request_hash(env, s); }
#define WEIGHT(cls) \
    JNIEXPORT jdouble JNICALL Java_ru_mirelor_calories_##cls##_v1(JNIEnv *env, jobject self, jint w, jdouble v) { \
        return by_weight_double(w, v); } \
    JNIEXPORT jint JNICALL Java_ru_mirelor_calories_##cls##_v2(JNIEnv *env, jobject self, jint w, jdouble v) { \
        return by_weight_int(w, v); }

HASH(MainBaseService, v0)
HASH(SyncService, v0)
HASH(activities_SyncActivity, v0)
HASH(drower_fragments_ProfileFragment, v0)
HASH(fragments_OnlineProductsFragment, v0)
HASH(drower_fragments_EatingFragment, a)
WEIGHT(drower_fragments_EatingFragment)
WEIGHT(activities_EditEatingActivity)
WEIGHT(activities_EditMixEatingActivity)
