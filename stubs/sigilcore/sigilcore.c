/*
 * Stands in for the native core libsigilcore: each native of core/SigilCore.kt is handed to the
 * static method of the same name on the Kotlin stand-in stubs/sigilcore/CoreStandIn.kt, or, for the
 * wallet's keys, notes and sends, stubs/sigilcore/CoreWallet.kt. An exception the stand-in throws
 * stays pending and reaches the Kotlin caller.
 */
#include <jni.h>

#define STAND_IN "xyz/raldavex/wallet/stubs/CoreStandIn"
#define WALLET "xyz/raldavex/wallet/stubs/CoreWallet"
#define PREFIX "Java_xyz_raldavex_wallet_core_SigilCore_"

static jclass standIn, wallet;

/* FindClass here resolves in the class loader of the caller of System.loadLibrary (SigilCore's). */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass c = (*env)->FindClass(env, STAND_IN);
    jclass w = (*env)->FindClass(env, WALLET);
    if (c == NULL || w == NULL) return JNI_ERR;
    standIn = (jclass)(*env)->NewGlobalRef(env, c);
    wallet = (jclass)(*env)->NewGlobalRef(env, w);
    return JNI_VERSION_1_8;
}

/* NATIVE(return type, name, parameters...) opens the JNI function of SigilCore.name. */
#define NATIVE(Ret, name, ...) \
    JNIEXPORT Ret JNICALL Java_xyz_raldavex_wallet_core_SigilCore_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
/* FORWARD_TO(class, Object|Long|Int|Void, JVM signature, arguments...) calls the class's method of the same name. */
#define FORWARD_TO(cls, Kind, sig, ...) \
    static jmethodID m; \
    if (m == NULL) m = (*env)->GetStaticMethodID(env, cls, __func__ + sizeof PREFIX - 1, sig); \
    return (*env)->CallStatic##Kind##Method(env, cls, m, ##__VA_ARGS__)
#define FORWARD(Kind, sig, ...) FORWARD_TO(standIn, Kind, sig, ##__VA_ARGS__)
#define WALLET_FORWARD(Kind, sig, ...) FORWARD_TO(wallet, Kind, sig, ##__VA_ARGS__)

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

NATIVE(jstring, nativeAddressFor, jstring phrase) { WALLET_FORWARD(Object, "(" S ")" S, phrase); }
NATIVE(jlong, nativeUnlock, jstring phrase) { WALLET_FORWARD(Long, "(" S ")J", phrase); }
NATIVE(void, nativeLock, jlong h) { WALLET_FORWARD(Void, "(J)V", h); }
NATIVE(void, nativeLockAll) { WALLET_FORWARD(Void, "()V"); }
NATIVE(jstring, nativeAddress, jlong h) { WALLET_FORWARD(Object, "(J)" S, h); }
NATIVE(jstring, nativeScheme, jlong h) { WALLET_FORWARD(Object, "(J)" S, h); }
NATIVE(jstring, nativeSignRpc, jlong h, jstring action, jstring fieldsJson, jlong nonce) {
    WALLET_FORWARD(Object, "(J" S S "J)" S, h, action, fieldsJson, nonce);
}
NATIVE(jstring, nativeShieldKeysV7, jlong h) { WALLET_FORWARD(Object, "(J)" S, h); }
NATIVE(jstring, nativeNoteBlindingV7, jlong h, jlong index) { WALLET_FORWARD(Object, "(JJ)" S, h, index); }
NATIVE(jstring, nativeNoteCommitmentV7, jlong h, jlong index, jstring value) { WALLET_FORWARD(Object, "(JJ" S ")" S, h, index, value); }
NATIVE(jstring, nativeSealNoteToSelfV7, jlong h, jlong index, jstring value) { WALLET_FORWARD(Object, "(JJ" S ")" S, h, index, value); }
NATIVE(jstring, nativeNoteNullifierV7, jlong h, jlong position) { WALLET_FORWARD(Object, "(JJ)" S, h, position); }
NATIVE(jstring, nativePoolRootV7, jstring leavesJson, jint capacity) { WALLET_FORWARD(Object, "(" S "I)" S, leavesJson, capacity); }
NATIVE(jstring, nativeShieldedFee) { WALLET_FORWARD(Object, "()" S); }
NATIVE(jstring, nativeScanPoolV7, jlong h, jstring knownJson, jstring ciphertextsJson, jstring leavesJson) {
    WALLET_FORWARD(Object, "(J" S S S ")" S, h, knownJson, ciphertextsJson, leavesJson);
}
NATIVE(jstring, nativeBuildPrivateSendV7, jlong h, jstring noteValue, jstring noteBlinding, jlong notePosition,
       jstring leavesJson, jint capacity, jstring pkShield, jstring pkEnc, jstring amount, jstring memo) {
    WALLET_FORWARD(Object, "(J" S S "J" S "I" S S S S ")" S,
                   h, noteValue, noteBlinding, notePosition, leavesJson, capacity, pkShield, pkEnc, amount, memo);
}
NATIVE(jstring, nativeBuildPrivateSend2V7, jlong h, jstring valueA, jstring blindingA, jlong positionA,
       jstring valueB, jstring blindingB, jlong positionB,
       jstring leavesJson, jint capacity, jstring pkShield, jstring pkEnc, jstring amount, jstring memo) {
    WALLET_FORWARD(Object, "(J" S S "J" S S "J" S "I" S S S S ")" S, h, valueA, blindingA, positionA,
                   valueB, blindingB, positionB, leavesJson, capacity, pkShield, pkEnc, amount, memo);
}
