/* Stand-in for the app's missing native library gsm610 (behind org.quavono.android.GSM): JNI glue
 * handing on to Debian's libgsm. The Java byte[] state holds the gsm handle pointer. PCM is 160
 * little-endian 16-bit samples (320 bytes) per 33-byte frame.
 * Build: gcc -shared -fPIC -I$JDK/include -I$JDK/include/linux gsm610.c -lgsm -o libgsm610.so */
#include <jni.h>
#include <gsm.h>

static gsm handle(JNIEnv *env, jbyteArray state) {
	gsm g = NULL;
	(*env)->GetByteArrayRegion(env, state, 0, sizeof g, (jbyte *) &g);
	return g;
}

JNIEXPORT jbyteArray JNICALL Java_org_quavono_android_GSM_create(JNIEnv *env, jobject self) {
	gsm g = gsm_create();
	jbyteArray state = (*env)->NewByteArray(env, sizeof g);
	if (state)
		(*env)->SetByteArrayRegion(env, state, 0, sizeof g, (jbyte *) &g);
	return state;
}

JNIEXPORT void JNICALL Java_org_quavono_android_GSM_encode(JNIEnv *env, jobject self,
		jbyteArray state, jbyteArray signal, jint offset, jbyteArray gsmData) {
	unsigned char pcm[320];
	gsm_signal s[160];
	gsm_frame f;
	int i;
	(*env)->GetByteArrayRegion(env, signal, offset, 320, (jbyte *) pcm);
	for (i = 0; i < 160; i++)
		s[i] = (gsm_signal) (pcm[2 * i] | pcm[2 * i + 1] << 8);
	gsm_encode(handle(env, state), s, f);
	(*env)->SetByteArrayRegion(env, gsmData, 0, 33, (jbyte *) f);
}

JNIEXPORT jint JNICALL Java_org_quavono_android_GSM_decode(JNIEnv *env, jobject self,
		jbyteArray state, jbyteArray gsmData, jint offset, jbyteArray signal) {
	unsigned char pcm[320];
	gsm_signal s[160];
	gsm_frame f;
	int i, rc;
	(*env)->GetByteArrayRegion(env, gsmData, offset, 33, (jbyte *) f);
	rc = gsm_decode(handle(env, state), f, s);
	for (i = 0; i < 160; i++) {
		pcm[2 * i] = s[i] & 0xff;
		pcm[2 * i + 1] = (s[i] >> 8) & 0xff;
	}
	(*env)->SetByteArrayRegion(env, signal, 0, 320, (jbyte *) pcm);
	return rc;
}

JNIEXPORT void JNICALL Java_org_quavono_android_GSM_destroy(JNIEnv *env, jobject self,
		jbyteArray state) {
	gsm g = handle(env, state);
	if (g)
		gsm_destroy(g);
}
