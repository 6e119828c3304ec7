/*
 * wwprobe: the native probe library of NativeLoaderSmoke.
 *
 * Loaded by System.loadLibrary("wwprobe") (mode wwprobe), or on HotSpot as a JVMTI agent
 * library through -agentpath (mode direct, HotSpot's stand-in for CheerpJ's direct natives).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_mimevex_cheerpj_NativeLoaderSmoke_ping(JNIEnv *env, jclass type)
{
    return 42;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    return JNI_OK;
}
