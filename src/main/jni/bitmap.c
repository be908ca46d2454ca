/*
 * libbitmap: the native part of effect.BitmapEffect, the blur correction (HIGH_SHARP).
 * effectNative sharpens the bitmap in place: each colour channel goes through a 3x3 kernel
 * (centre 5, the four neighbours -1), clamped to 0-255; alpha is kept, and pixels past the
 * border repeat the edge ones. Pixels go through Bitmap.getPixels/setPixels (not the NDK
 * AndroidBitmap API), so the same code runs on a phone and on any JVM.
 */
#include <jni.h>
#include <stdlib.h>

static unsigned clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : (unsigned) v;
}

JNIEXPORT void JNICALL
Java_jp_qualevel_anywherescannerfree_effect_BitmapEffect_effectNative(JNIEnv *env, jobject thiz, jobject bmp)
{
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jint w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	jmethodID get = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
	jmethodID set = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	jsize n = w * h;
	jintArray arr = (*env)->NewIntArray(env, n);
	if (arr == NULL)
		return; /* OutOfMemoryError pending: EffectAsyncTask retries in RGB_565 */
	unsigned *in = malloc(2 * sizeof(unsigned) * n + 1);
	if (in == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "bitmap");
		return;
	}
	unsigned *out = in + n;

	(*env)->CallVoidMethod(env, bmp, get, arr, 0, w, 0, 0, w, h);
	if (!(*env)->ExceptionCheck(env)) {
		(*env)->GetIntArrayRegion(env, arr, 0, n, (jint *) in);
		for (int y = 0; y < h; y++) {
			const unsigned *row = in + y * w;
			const unsigned *up = y > 0 ? row - w : row;
			const unsigned *down = y < h - 1 ? row + w : row;
			for (int x = 0; x < w; x++) {
				int l = x > 0 ? x - 1 : x, r = x < w - 1 ? x + 1 : x;
				unsigned p = row[x] & 0xff000000u;
				for (int s = 0; s < 24; s += 8)
					p |= clamp(5 * (int) (row[x] >> s & 0xff) - (int) (up[x] >> s & 0xff)
						- (int) (down[x] >> s & 0xff) - (int) (row[l] >> s & 0xff)
						- (int) (row[r] >> s & 0xff)) << s;
				out[y * w + x] = p;
			}
		}
		(*env)->SetIntArrayRegion(env, arr, 0, n, (const jint *) out);
		(*env)->CallVoidMethod(env, bmp, set, arr, 0, w, 0, 0, w, h);
	}
	free(in);
	(*env)->DeleteLocalRef(env, arr);
}
