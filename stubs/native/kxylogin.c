/*
 * Stand-in for the native sign-in library kxylogin (a sign-in service is not rebuilt here).
 * It implements kxyUIDValidate.doValidate over JNI: a user ID with a non-empty password is
 * accepted; an empty user ID or password is refused, with the reason appended to p_reason.
 */
#include <jni.h>

static jboolean refuse(JNIEnv *env, jobject reason, const char *text)
{
	jclass cls = (*env)->GetObjectClass(env, reason);
	jmethodID append = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	(*env)->CallObjectMethod(env, reason, append, (*env)->NewStringUTF(env, text));
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_rallanix_messages_kxy_kxyUIDValidate_doValidate
	(JNIEnv *env, jobject self, jstring uid, jstring pwd, jobject reason)
{
	if (uid == NULL || (*env)->GetStringLength(env, uid) == 0)
		return refuse(env, reason, "The user ID is empty.");
	if (pwd == NULL || (*env)->GetStringLength(env, pwd) == 0)
		return refuse(env, reason, "The password is empty.");
	return JNI_TRUE;
}
