/*
 * Stands in for the scan engine, a device, behind the EVL library (EvlManager, EvlCommandManager,
 * EvlResultManager, EvlEventManager). It keeps the engine's properties, the
 * config session, the power and scan-enable states, and the results and events it has read.
 *
 * The labels in front of the engine: the Java system property "scanner.labels" names a text file
 * that every phase on reads. One label a line, fields separated by tabs:
 *     symbology <TAB> subtype <TAB> AIM id <TAB> data [<TAB> multiple [<TAB> inverse]]
 * symbology and subtype are the EVL ids in decimal (e.g. 9906 0 for Code 39), multiple and inverse
 * are 0 or 1 (0 when left out). The line "event <TAB> 14" raises engine event 14 (hardware failure)
 * instead. Each line is reported to the observer on its own, from a thread of the engine; results
 * not handed out by phase off are dropped. No property or a missing file means no label. Phase on
 * is refused while the engine is in low power, powered down or has scanning disabled.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EVL_NO_DATA 0
#define EVL_SUCCESS 1
#define EVL_NOT_INIT (-5)
#define EVL_ALREADY_STARTED (-6)
#define EVL_WRONG_INPUT (-8)
#define EVL_INVALID_FIELD (-10)
#define EVL_BAD_API_CALL (-12)
#define EVL_NOT_SUPPORTED (-18)
#define EVL_NATIVE_PARAM_NULL (-104)

#define PROPERTY_TYPE_INT 1
#define PROPERTY_TYPE_STRING 2

/* Module information: read-only, identifying this stand-in */
static const struct { int id; int ival; const char *sval; } info[] = {
	{ 7018, 0, "EVL scan engine stand-in" }, { 7019, 0, "1.0" }, { 7020, 0, NULL },
	{ 7025, 0, "1.0" }, { 7028, 0, "0" }, { 7032, 0, "EVL-STANDIN" }, { 7033, 0, "none" }, { 7034, 0, "none" },
	{ 7035, 0, "EVL scan engine stand-in 1.0" }, { 7036, 0, "1.0" }, { 7037, 0, "0" },
	{ 7038, 0, "stand-in" }, { 7039, 0, "00000000-0000-0000-0000-000000000000" }, { 7040, 0, "0" },
	{ 152, 0, "1.0" }, { 17011, 0, "1.0" }, { 16062, 0, "1.0" },
};

struct prop { int id; int type; int ival; char *sval; };
struct result { int symbology, subtype, multiple, inverse, length; char *aim; char *data; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
/* Global reference to the observer while EVL is created */
static jobject observer;
static jlong nextId = 1, resultMgrId, eventMgrId;
static int configOpen, lowPower, powerDown, scanEnabled;
static struct prop *props;
static int nprops;
static struct result *results;
static int nresults, firstResult;
static int *events;
static int nevents, firstEvent;

#define CHECK_INIT() if (!observer) return EVL_NOT_INIT

static void throwEvl(JNIEnv *env, const char *msg, int status)
{
	jclass c = (*env)->FindClass(env, "com/belnozo/iptech/evl/utils/EVLException");
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;I)V");
	(*env)->Throw(env, (jthrowable) (*env)->NewObject(env, c, m, (*env)->NewStringUTF(env, msg), status));
}

static void dropResults(void)
{
	for (int i = firstResult; i < nresults; i++) {
		free(results[i].aim);
		free(results[i].data);
	}
	nresults = firstResult = 0;
}

/* Called with lock held */
static void reset(void)
{
	dropResults();
	nevents = firstEvent = 0;
	configOpen = lowPower = powerDown = 0;
	scanEnabled = 1;
}

/* Used by the scanToEVL library for EVLCmdThread.scanEnable/scanDisable */
int evl_scan_enable(int enable)
{
	CHECK_INIT();
	scanEnabled = enable;
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_EvlManager_nativeInitEvl(JNIEnv *env, jobject self, jobject obs)
{
	if (!obs)
		return EVL_NATIVE_PARAM_NULL;
	(*env)->GetJavaVM(env, &vm);
	pthread_mutex_lock(&lock);
	/* A new create starts a new session for the given observer */
	if (observer)
		(*env)->DeleteGlobalRef(env, observer);
	observer = (*env)->NewGlobalRef(env, obs);
	reset();
	pthread_mutex_unlock(&lock);
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_EvlManager_nativeDestroyEvl(JNIEnv *env, jobject self)
{
	CHECK_INIT();
	pthread_mutex_lock(&lock);
	(*env)->DeleteGlobalRef(env, observer);
	observer = NULL;
	resultMgrId = eventMgrId = 0;
	reset();
	pthread_mutex_unlock(&lock);
	return EVL_SUCCESS;
}

/* Builds a manager object of class c through its private (long) constructor */
static jobject createManager(JNIEnv *env, jclass c, jlong *id)
{
	if (!observer) {
		throwEvl(env, "EVL not created", EVL_NOT_INIT);
		return NULL;
	}
	*id = nextId;
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), nextId++);
}

JNIEXPORT jobject JNICALL Java_com_belnozo_iptech_evl_result_EvlResultManager_nativeCreateResultManager(JNIEnv *env, jclass c, jobject param)
{
	return createManager(env, c, &resultMgrId);
}

JNIEXPORT jobject JNICALL Java_com_belnozo_iptech_evl_event_EvlEventManager_nativeCreateEventManager(JNIEnv *env, jclass c, jobject param)
{
	return createManager(env, c, &eventMgrId);
}

JNIEXPORT jobject JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeGetCommandManager(JNIEnv *env, jclass c)
{
	if (!observer) {
		throwEvl(env, "EVL not created", EVL_NOT_INIT);
		return NULL;
	}
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

JNIEXPORT jobject JNICALL Java_com_belnozo_iptech_evl_result_EvlResultManager_nativeGetResult(JNIEnv *env, jobject self)
{
	struct result r;
	pthread_mutex_lock(&lock);
	if (firstResult == nresults) {
		pthread_mutex_unlock(&lock);
		return NULL;
	}
	r = results[firstResult++];
	pthread_mutex_unlock(&lock);

	jclass c = (*env)->FindClass(env, "com/belnozo/iptech/evl/result/EvlResult");
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	jbyteArray data = (*env)->NewByteArray(env, r.length);
	(*env)->SetByteArrayRegion(env, data, 0, r.length, (const jbyte *) r.data);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "symbology", "I"), r.symbology);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "subtype", "I"), r.subtype);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "stringLength", "I"), r.length);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "stringValue", "[B"), data);
	(*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, c, "partOfMultipleResult", "Z"), r.multiple != 0);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "AimID", "Ljava/lang/String;"), (*env)->NewStringUTF(env, r.aim));
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "inverseCode", "I"), r.inverse);
	free(r.aim);
	free(r.data);
	return o;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_event_EvlEventManager_nativeGetEvent(JNIEnv *env, jobject self)
{
	int e = 0;
	pthread_mutex_lock(&lock);
	if (firstEvent < nevents)
		e = events[firstEvent++];
	pthread_mutex_unlock(&lock);
	return e;
}

/* Tells the observer, from a thread of the engine, which managers have data: one id per line read */
struct notice { int n; jlong ids[]; };

static void *notifyObserver(void *arg)
{
	struct notice *nt = arg;
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "EVL-Notification", NULL };
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &args);
	for (int i = 0; i < nt->n; i++) {
		pthread_mutex_lock(&lock);
		jobject o = observer ? (*env)->NewLocalRef(env, observer) : NULL;
		pthread_mutex_unlock(&lock);
		if (!o)
			break;
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "NotificationCallback", "(J)V");
		(*env)->CallVoidMethod(env, o, m, nt->ids[i]);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, o);
	}
	(*vm)->DetachCurrentThread(vm);
	free(nt);
	return NULL;
}

/* Reads the label file into the queues; called with lock held. Returns the ids to notify. */
static struct notice *readLabels(FILE *f)
{
	struct notice *nt = calloc(1, sizeof(struct notice));
	char *line = NULL;
	size_t cap = 0;
	ssize_t len;
	while ((len = getline(&line, &cap, f)) > 0) {
		char *field[6] = { 0 }, *p = line;
		int n = 0;
		line[strcspn(line, "\r\n")] = 0;
		while (n < 6 && p)
			field[n++] = strsep(&p, "\t");
		jlong id;
		if (n >= 2 && strcmp(field[0], "event") == 0 && eventMgrId) {
			events = realloc(events, (nevents + 1) * sizeof(int));
			events[nevents++] = atoi(field[1]);
			id = eventMgrId;
		} else if (n >= 4 && resultMgrId) {
			results = realloc(results, (nresults + 1) * sizeof(struct result));
			struct result *r = &results[nresults++];
			r->symbology = atoi(field[0]);
			r->subtype = atoi(field[1]);
			r->aim = strdup(field[2]);
			r->data = strdup(field[3]);
			r->length = strlen(field[3]);
			r->multiple = field[4] ? atoi(field[4]) : 0;
			r->inverse = field[5] ? atoi(field[5]) : 0;
			id = resultMgrId;
		} else {
			continue;
		}
		nt = realloc(nt, sizeof(struct notice) + (nt->n + 1) * sizeof(jlong));
		nt->ids[nt->n++] = id;
	}
	free(line);
	return nt;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativePhaseOn(JNIEnv *env, jclass c, jint mode)
{
	CHECK_INIT();
	if (lowPower || powerDown || !scanEnabled)
		return EVL_BAD_API_CALL;
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring name = (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "scanner.labels"));
	if (!name)
		return EVL_SUCCESS;
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (!f)
		return EVL_SUCCESS;
	pthread_mutex_lock(&lock);
	struct notice *nt = readLabels(f);
	pthread_mutex_unlock(&lock);
	fclose(f);
	pthread_t t;
	if (nt->n == 0)
		free(nt);
	else if (pthread_create(&t, NULL, notifyObserver, nt) == 0)
		pthread_detach(t);
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativePhaseOff(JNIEnv *env, jclass c, jint mode)
{
	CHECK_INIT();
	pthread_mutex_lock(&lock);
	dropResults();
	pthread_mutex_unlock(&lock);
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeOpenConfig(JNIEnv *env, jclass c)
{
	CHECK_INIT();
	if (configOpen)
		return EVL_ALREADY_STARTED;
	configOpen = 1;
	return EVL_SUCCESS;
}

static int closeConfig(void)
{
	CHECK_INIT();
	if (!configOpen)
		return EVL_BAD_API_CALL;
	configOpen = 0;
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeCloseConfig(JNIEnv *env, jclass c)
{
	return closeConfig();
}

static int infoIndex(int id)
{
	for (int i = 0; i < (int) (sizeof(info) / sizeof(info[0])); i++)
		if (info[i].id == id)
			return i;
	return -1;
}

static struct prop *findProp(int id)
{
	for (int i = 0; i < nprops; i++)
		if (props[i].id == id)
			return &props[i];
	return NULL;
}

static jint callInt(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "()I"));
}

static int setProperty(JNIEnv *env, jobject prop)
{
	CHECK_INIT();
	if (!prop)
		return EVL_NATIVE_PARAM_NULL;
	int id = callInt(env, prop, "GetId"), type = callInt(env, prop, "GetType");
	if (type != PROPERTY_TYPE_INT && type != PROPERTY_TYPE_STRING)
		return EVL_WRONG_INPUT;
	if (infoIndex(id) >= 0)
		return EVL_NOT_SUPPORTED;
	struct prop *p = findProp(id);
	if (!p) {
		props = realloc(props, (nprops + 1) * sizeof(struct prop));
		p = &props[nprops++];
		p->id = id;
		p->sval = NULL;
	}
	free(p->sval);
	p->sval = NULL;
	p->type = type;
	p->ival = callInt(env, prop, "GetIntVal");
	if (type == PROPERTY_TYPE_STRING) {
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, prop), "GetStringVal", "()Ljava/lang/String;");
		jstring s = (jstring) (*env)->CallObjectMethod(env, prop, m);
		const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
		p->sval = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
	return EVL_SUCCESS;
}

static int setProperties(JNIEnv *env, jobjectArray list)
{
	if (!list)
		return EVL_NATIVE_PARAM_NULL;
	for (int i = 0; i < (*env)->GetArrayLength(env, list); i++) {
		int r = setProperty(env, (*env)->GetObjectArrayElement(env, list, i));
		if (r != EVL_SUCCESS)
			return r;
	}
	return EVL_SUCCESS;
}

/* Fills prop through its setters with the value kept for its id */
static int getProperty(JNIEnv *env, jobject prop)
{
	CHECK_INIT();
	if (!prop)
		return EVL_NATIVE_PARAM_NULL;
	jclass c = (*env)->GetObjectClass(env, prop);
	int id = callInt(env, prop, "GetId"), i = infoIndex(id), ival;
	const char *sval;
	struct prop *p = findProp(id);
	if (i >= 0) {
		ival = info[i].ival;
		sval = info[i].sval;
	} else if (p) {
		ival = p->ival;
		sval = p->type == PROPERTY_TYPE_STRING ? p->sval : NULL;
	} else {
		return EVL_INVALID_FIELD;
	}
	if (sval)
		(*env)->CallVoidMethod(env, prop, (*env)->GetMethodID(env, c, "SetStringVal", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, sval));
	else
		(*env)->CallVoidMethod(env, prop, (*env)->GetMethodID(env, c, "SetIntVal", "(I)V"), ival);
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeSetProperty(JNIEnv *env, jclass c, jobject prop)
{
	return setProperty(env, prop);
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeSetProperties(JNIEnv *env, jclass c, jobjectArray list)
{
	return setProperties(env, list);
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeGetProperty(JNIEnv *env, jclass c, jobject prop)
{
	return getProperty(env, prop);
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeGetProperties(JNIEnv *env, jclass c, jobjectArray list)
{
	if (!list)
		return EVL_NATIVE_PARAM_NULL;
	for (int i = 0; i < (*env)->GetArrayLength(env, list); i++) {
		int r = getProperty(env, (*env)->GetObjectArrayElement(env, list, i));
		if (r != EVL_SUCCESS)
			return r;
	}
	return EVL_SUCCESS;
}

/* Forgets every property written */
JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeRestoreDefault(JNIEnv *env, jclass c)
{
	CHECK_INIT();
	for (int i = 0; i < nprops; i++)
		free(props[i].sval);
	nprops = 0;
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeGoLowPower(JNIEnv *env, jclass c)
{
	CHECK_INIT();
	lowPower = 1;
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeResumeFromLowPower(JNIEnv *env, jclass c)
{
	CHECK_INIT();
	lowPower = 0;
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeGoToPowerDown(JNIEnv *env, jclass c)
{
	CHECK_INIT();
	powerDown = 1;
	return EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeResumeFromPowerDown(JNIEnv *env, jclass c)
{
	CHECK_INIT();
	powerDown = 0;
	return EVL_SUCCESS;
}

/* The aimer works only while the engine is awake */
JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeAimStart(JNIEnv *env, jclass c)
{
	CHECK_INIT();
	return lowPower || powerDown ? EVL_BAD_API_CALL : EVL_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnozo_iptech_evl_command_EvlCommandManager_nativeAimStop(JNIEnv *env, jclass c)
{
	CHECK_INIT();
	return EVL_SUCCESS;
}
