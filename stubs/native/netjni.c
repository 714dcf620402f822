/* Stand-in for the agent's native socket/DNS hook library libnetjni (com.welvilio.net.format.NetJniUtil).
 * The real library hooks the process's socket and DNS calls and reports them to
 * NetDataCollector.handleDnsEvent/handleSocketEvent; this stand-in installs no hooks and reports nothing.
 * It binds the natives the agent's start and stop need: the hook install (both overloads) answers 0 (in
 * place), the capture clear and the queue clears do nothing. getSoVersion and getDNSCNAME are not bound,
 * so the Java side's own fallback runs for them. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_welvilio_net_format_NetJniUtil_DB559E062E10D35448AC161EE6542097__Landroid_content_Context_2I(
        JNIEnv *env, jobject self, jobject context, jint mode) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welvilio_net_format_NetJniUtil_DB559E062E10D35448AC161EE6542097__Landroid_content_Context_2(
        JNIEnv *env, jobject self, jobject context) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_welvilio_net_format_NetJniUtil_A73B6E14A665E8A0757D352AB7D5CD06(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_welvilio_net_format_NetJniUtil_clearDnsMsg(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_welvilio_net_format_NetJniUtil_clearSocketMsg(JNIEnv *env, jobject self) {
}
