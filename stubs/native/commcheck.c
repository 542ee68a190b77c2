/*
 * Stand-in for the CMCC feedback library's native libcommcheck (not served by any registry), which
 * cmcc.js.rdc.libuserrequest.CommCheck loads. getCheck signs a feedback / NPS / satisfaction post:
 * the check value is the lowercase hex MD5 of the UTF-8 bytes of
 *     appKey + appName + appVer + userPhone + content + checkTime
 * (joined as they are, a null string counting as empty). The context argument is not used.
 * The MD5 is taken with the JVM's java.security.MessageDigest; on any failure a Java exception is
 * left pending and null is returned.
 */
#include <jni.h>
#include <stddef.h>

static const char HEX[] = "0123456789abcdef";

JNIEXPORT jstring JNICALL
Java_cmcc_js_rdc_libuserrequest_CommCheck_getCheck(JNIEnv *env, jclass cls, jobject context,
		jstring appId, jstring appName, jstring appVer, jstring userPhone, jstring content,
		jstring checkTime)
{
	jstring parts[6] = { appId, appName, appVer, userPhone, content, checkTime };
	jclass sbClass, strClass, mdClass;
	jmethodID sbInit, sbAppend, sbToString, getBytes, getInstance, digestId;
	jobject sb, joined, md, utf8, md5Name;
	jbyteArray bytes, digest;
	jbyte *d;
	jsize n, i;
	char hex[2 * 64 + 1];

	(void) cls;
	(void) context;

	sbClass = (*env)->FindClass(env, "java/lang/StringBuilder");
	strClass = (*env)->FindClass(env, "java/lang/String");
	mdClass = (*env)->FindClass(env, "java/security/MessageDigest");
	if (sbClass == NULL || strClass == NULL || mdClass == NULL)
		return NULL;
	sbInit = (*env)->GetMethodID(env, sbClass, "<init>", "()V");
	sbAppend = (*env)->GetMethodID(env, sbClass, "append",
			"(Ljava/lang/String;)Ljava/lang/StringBuilder;");
	sbToString = (*env)->GetMethodID(env, sbClass, "toString", "()Ljava/lang/String;");
	getBytes = (*env)->GetMethodID(env, strClass, "getBytes", "(Ljava/lang/String;)[B");
	getInstance = (*env)->GetStaticMethodID(env, mdClass, "getInstance",
			"(Ljava/lang/String;)Ljava/security/MessageDigest;");
	digestId = (*env)->GetMethodID(env, mdClass, "digest", "([B)[B");
	if (sbInit == NULL || sbAppend == NULL || sbToString == NULL || getBytes == NULL
			|| getInstance == NULL || digestId == NULL)
		return NULL;

	sb = (*env)->NewObject(env, sbClass, sbInit);
	if (sb == NULL)
		return NULL;
	for (i = 0; i < 6; i++) {
		if (parts[i] == NULL)
			continue;
		(*env)->CallObjectMethod(env, sb, sbAppend, parts[i]);
		if ((*env)->ExceptionCheck(env))
			return NULL;
	}
	joined = (*env)->CallObjectMethod(env, sb, sbToString);
	if ((*env)->ExceptionCheck(env))
		return NULL;

	utf8 = (*env)->NewStringUTF(env, "UTF-8");
	md5Name = (*env)->NewStringUTF(env, "MD5");
	if (utf8 == NULL || md5Name == NULL)
		return NULL;
	bytes = (jbyteArray) (*env)->CallObjectMethod(env, joined, getBytes, utf8);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	md = (*env)->CallStaticObjectMethod(env, mdClass, getInstance, md5Name);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	digest = (jbyteArray) (*env)->CallObjectMethod(env, md, digestId, bytes);
	if ((*env)->ExceptionCheck(env) || digest == NULL)
		return NULL;

	n = (*env)->GetArrayLength(env, digest);
	if (n > 64)
		n = 64;
	d = (*env)->GetByteArrayElements(env, digest, NULL);
	if (d == NULL)
		return NULL;
	for (i = 0; i < n; i++) {
		unsigned char b = (unsigned char) d[i];
		hex[2 * i] = HEX[b >> 4];
		hex[2 * i + 1] = HEX[b & 0x0f];
	}
	hex[2 * n] = '\0';
	(*env)->ReleaseByteArrayElements(env, digest, d, JNI_ABORT);
	return (*env)->NewStringUTF(env, hex);
}
