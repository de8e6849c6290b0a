/*
 * Stand-in for the game's native library (libmain.so, loaded by the SDL stand-in): the game is
 * not here. Its initStorageMetrics reads the `length` bytes at `offset` from the fd that it is
 * handed, closes the fd, and reports what it read through android.util.Log (tag "qngame").
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_com_pelretia_qnlauncher_qnlauncher_initStorageMetrics(
	JNIEnv *env, jobject self, jint fd, jlong offset, jlong length)
{
	unsigned char *data = malloc(length > 0 ? length : 1);
	long got = 0;
	while (got < length) {
		ssize_t n = pread(fd, data + got, length - got, offset + got);
		if (n <= 0)
			break;
		got += n;
	}
	close(fd);

	char message[160];
	snprintf(message, sizeof message,
		"initStorageMetrics: read %ld of %lld bytes at offset %lld, first bytes %02x %02x",
		got, (long long) length, (long long) offset,
		got > 0 ? data[0] : 0, got > 1 ? data[1] : 0);
	free(data);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info,
		(*env)->NewStringUTF(env, "qngame"), (*env)->NewStringUTF(env, message));
}
