/*
 * Stand-in for the native SIP engine libgsip and the provider's server, which can't be had here.
 * Every native of com.draredex.service.DraredexVoip is handed, with its arguments unchanged, to the
 * static method of the same name in gsip.Engine (stubs/gsip/Engine.java), whose result is returned.
 * FindClass runs inside the native call, so it uses the class loader of DraredexVoip (under
 * Robolectric the sandbox loader that holds the app).
 */
#include <jni.h>

#define S "Ljava/lang/String;"

static jclass engine(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
	jclass c = (*env)->FindClass(env, "gsip/Engine");
	if (c != NULL)
		*m = (*env)->GetStaticMethodID(env, c, name, sig);
	return (c != NULL && *m != NULL) ? c : NULL;
}

#define PREFIX(name) Java_com_draredex_service_DraredexVoip_##name

JNIEXPORT jint JNICALL PREFIX(sendNatPing)(JNIEnv *env, jclass k, jint isPBX)
{
	jmethodID m; jclass c = engine(env, "sendNatPing", "(I)I", &m);
	return c ? (*env)->CallStaticIntMethod(env, c, m, isPBX) : 0;
}

JNIEXPORT jboolean JNICALL PREFIX(InitCoreEngine)(JNIEnv *env, jclass k, jobject service,
	jstring tri1, jstring tri2, jstring ti, jstring tp, jstring pti, jstring ptp, jstring brand_code,
	jstring brand_name, jstring brand_url, jstring brand_ivr, jint tresolver_ip_indx, jstring tresolver_ts,
	jstring app_version, jint last_reg_stat, jint master_ip_indx, jstring senderID)
{
	jmethodID m; jclass c = engine(env, "InitCoreEngine",
		"(Ljava/lang/Object;" S S S S S S S S S S "I" S S "II" S ")Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m, service, tri1, tri2, ti, tp, pti, ptp,
		brand_code, brand_name, brand_url, brand_ivr, tresolver_ip_indx, tresolver_ts, app_version,
		last_reg_stat, master_ip_indx, senderID) : JNI_FALSE;
}

JNIEXPORT jstring JNICALL PREFIX(sendInvite)(JNIEnv *env, jclass k, jstring user, jstring ppin,
	jstring ppass, jstring puid, jstring vnumber, jstring cname, jstring ip, jstring rtp_port,
	jstring mcc, jint isPBX)
{
	jmethodID m; jclass c = engine(env, "sendInvite", "(" S S S S S S S S S "I)" S, &m);
	return c ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, user, ppin, ppass, puid, vnumber,
		cname, ip, rtp_port, mcc, isPBX) : NULL;
}

JNIEXPORT jstring JNICALL PREFIX(sendRegister)(JNIEnv *env, jclass k, jstring user, jstring pin,
	jstring pass, jstring localip, jstring imsi, jstring mcc, jint isPBX)
{
	jmethodID m; jclass c = engine(env, "sendRegister", "(" S S S S S S "I)" S, &m);
	return c ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, user, pin, pass, localip, imsi, mcc,
		isPBX) : NULL;
}

JNIEXPORT jboolean JNICALL PREFIX(getBalance)(JNIEnv *env, jclass k, jstring user, jint isPBX)
{
	jmethodID m; jclass c = engine(env, "getBalance", "(" S "I)Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m, user, isPBX) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PREFIX(sendGUIMessage)(JNIEnv *env, jclass k, jstring user, jstring msgbody,
	jint isPBX)
{
	jmethodID m; jclass c = engine(env, "sendGUIMessage", "(" S S "I)Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m, user, msgbody, isPBX) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PREFIX(sendBye)(JNIEnv *env, jclass k, jstring user, jstring cid, jint isPBX)
{
	jmethodID m; jclass c = engine(env, "sendBye", "(" S S "I)Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m, user, cid, isPBX) : JNI_FALSE;
}

JNIEXPORT jint JNICALL PREFIX(SendTEXTData)(JNIEnv *env, jclass k, jstring vnumber, jstring msg, jint count)
{
	jmethodID m; jclass c = engine(env, "SendTEXTData", "(" S S "I)I", &m);
	return c ? (*env)->CallStaticIntMethod(env, c, m, vnumber, msg, count) : 0;
}

JNIEXPORT jboolean JNICALL PREFIX(sendAnswer)(JNIEnv *env, jclass k, jstring user, jstring cid,
	jstring rtp_port, jint isPBX)
{
	jmethodID m; jclass c = engine(env, "sendAnswer", "(" S S S "I)Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m, user, cid, rtp_port, isPBX) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PREFIX(sendDTMF)(JNIEnv *env, jclass k, jstring user, jstring cid, jint key,
	jint isPBX)
{
	jmethodID m; jclass c = engine(env, "sendDTMF", "(" S S "II)Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m, user, cid, key, isPBX) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PREFIX(sendRinging)(JNIEnv *env, jclass k, jstring user, jstring cid,
	jstring port, jstring mediaip, jint sig_port, jint media_port, jstring apptype, jstring codec,
	jint vbr, jint isPBX)
{
	jmethodID m; jclass c = engine(env, "sendRinging", "(" S S S S "II" S S "II)Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m, user, cid, port, mediaip, sig_port,
		media_port, apptype, codec, vbr, isPBX) : JNI_FALSE;
}

JNIEXPORT void JNICALL PREFIX(RefreshTurboInfo)(JNIEnv *env, jclass k)
{
	jmethodID m; jclass c = engine(env, "RefreshTurboInfo", "()V", &m);
	if (c)
		(*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT void JNICALL PREFIX(ReleaseCoreEngine)(JNIEnv *env, jclass k)
{
	jmethodID m; jclass c = engine(env, "ReleaseCoreEngine", "()V", &m);
	if (c)
		(*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL PREFIX(SyncCallId)(JNIEnv *env, jclass k, jstring user, jstring cid, jint isPBX)
{
	jmethodID m; jclass c = engine(env, "SyncCallId", "(" S S "I)Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m, user, cid, isPBX) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PREFIX(setMicMute)(JNIEnv *env, jclass k, jint isMute)
{
	jmethodID m; jclass c = engine(env, "setMicMute", "(I)Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m, isMute) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PREFIX(getMicMute)(JNIEnv *env, jclass k)
{
	jmethodID m; jclass c = engine(env, "getMicMute", "()Z", &m);
	return c ? (*env)->CallStaticBooleanMethod(env, c, m) : JNI_FALSE;
}
