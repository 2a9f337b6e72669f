/*
 * Stand-in for the native library "speex" that com.melravel.encode.Speex loads: the natives the
 * SDK calls (open, getFrameSize, encode, close), doing real Speex encoding with Debian's libspeex
 * in narrowband mode, 160 samples a frame. One encoder for the process; open makes it anew.
 */
#include <jni.h>
#include <speex/speex.h>

static void *enc_state = NULL;
static SpeexBits enc_bits;
static int frame_size = 0;

static void close_encoder(void)
{
    if (enc_state != NULL) {
        speex_bits_destroy(&enc_bits);
        speex_encoder_destroy(enc_state);
        enc_state = NULL;
    }
}

/* compression is the Speex quality, 0 to 10. */
JNIEXPORT jint JNICALL Java_com_melravel_encode_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
    int quality = compression;

    close_encoder();
    speex_bits_init(&enc_bits);
    enc_state = speex_encoder_init(&speex_nb_mode);
    speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melravel_encode_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
    return frame_size;
}

/* Encodes one frame of lin from offset; size is the frame's sample count. Returns the bytes
 * written to encoded. */
JNIEXPORT jint JNICALL Java_com_melravel_encode_Speex_encode(JNIEnv *env, jobject obj,
        jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
    jshort frame[size];
    char out[2048];
    int written;

    (*env)->GetShortArrayRegion(env, lin, offset, size, frame);
    speex_bits_reset(&enc_bits);
    speex_encode_int(enc_state, frame, &enc_bits);
    written = speex_bits_write(&enc_bits, out, sizeof(out));
    (*env)->SetByteArrayRegion(env, encoded, 0, written, (jbyte *) out);
    return written;
}

JNIEXPORT void JNICALL Java_com_melravel_encode_Speex_close(JNIEnv *env, jobject obj)
{
    close_encoder();
}
