/*
 * Stands in for the native core libsigilcore: each native of core/SigilCore.kt is handed to the
 * static method of the same name on the Kotlin stand-in stubs/sigilcore/CoreStandIn.kt. An
 * exception the stand-in throws stays pending and reaches the Kotlin caller.
 */
#include <jni.h>

#define STAND_IN "xyz/raldavex/wallet/stubs/CoreStandIn"
#define PREFIX "Java_xyz_raldavex_wallet_core_SigilCore_"

static jclass standIn;

/* FindClass here resolves in the class loader of the caller of System.loadLibrary (SigilCore's). */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass c = (*env)->FindClass(env, STAND_IN);
    if (c == NULL) return JNI_ERR;
    standIn = (jclass)(*env)->NewGlobalRef(env, c);
    return JNI_VERSION_1_8;
}

/* NATIVE(return type, name, parameters...) opens the JNI function of SigilCore.name. */
#define NATIVE(Ret, name, ...) \
    JNIEXPORT Ret JNICALL Java_xyz_raldavex_wallet_core_SigilCore_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
/* FORWARD(Object|Long|Int|Void, JVM signature, arguments...) calls the stand-in's method of the same name. */
#define FORWARD(Kind, sig, ...) \
    static jmethodID m; \
    if (m == NULL) m = (*env)->GetStaticMethodID(env, standIn, __func__ + sizeof PREFIX - 1, sig); \
    return (*env)->CallStatic##Kind##Method(env, standIn, m, ##__VA_ARGS__)

#define S "Ljava/lang/String;"

NATIVE(jstring, nativeApiVersion) { FORWARD(Object, "()" S); }
NATIVE(jbyteArray, nativePinStretch, jbyteArray pin, jbyteArray salt) { FORWARD(Object, "([B[B)[B", pin, salt); }
NATIVE(jbyteArray, nativeBleEphemeral) { FORWARD(Object, "()[B"); }
NATIVE(jbyteArray, nativeBleLinkMaterial, jint role, jbyteArray mySk, jbyteArray peerEpk) { FORWARD(Object, "(I[B[B)[B", role, mySk, peerEpk); }
NATIVE(jstring, nativeVerifyManifest, jstring manifestJson, jstring sigHex) { FORWARD(Object, "(" S S ")" S, manifestJson, sigHex); }
NATIVE(jstring, nativeGeneratePhrase, jstring wordlistJson) { FORWARD(Object, "(" S ")" S, wordlistJson); }
NATIVE(jstring, nativeMineStart, jstring apiBase, jstring wallet, jint threads, jint duty) { FORWARD(Object, "(" S S "II)" S, apiBase, wallet, threads, duty); }
NATIVE(void, nativeMineStop) { FORWARD(Void, "()V"); }
NATIVE(void, nativeMineSetDuty, jint duty) { FORWARD(Void, "(I)V", duty); }
NATIVE(jstring, nativeMineStats) { FORWARD(Object, "()" S); }
