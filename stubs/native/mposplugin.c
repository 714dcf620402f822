/* Stand-in for the plugin's native library libmposplugin (net.MpospluginLib natives), on OpenSSL's libcrypto.
 * Session keys: SHA-256 of the nonce, first half the work key, second half the MAC key (2-key 3DES).
 * encrypt/decrypt: 3DES-CBC, zero IV, no padding (the caller pads to 8 bytes).
 * mac: 3DES CBC-MAC (last cipher block), 8 bytes.
 * rsa_encrypt: RSA PKCS#1 v1.5 with the hex modulus and exponent; type is the modulus length in bits. */
#include <jni.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/sha.h>

static void throw_ex(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "java/lang/Exception");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *buf, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
    return out;
}

static jbyteArray derive(JNIEnv *env, jstring nonce, int offset) {
    unsigned char digest[SHA256_DIGEST_LENGTH];
    const char *s;
    if (nonce == NULL) { throw_ex(env, "nonce is null"); return NULL; }
    s = (*env)->GetStringUTFChars(env, nonce, NULL);
    SHA256((const unsigned char *) s, strlen(s), digest);
    (*env)->ReleaseStringUTFChars(env, nonce, s);
    return to_array(env, digest + offset, 16);
}

JNIEXPORT jbyteArray JNICALL Java_com_chinaums_mposplugin_net_MpospluginLib__1genWKey(JNIEnv *env, jclass c, jstring nonce) {
    return derive(env, nonce, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_chinaums_mposplugin_net_MpospluginLib__1genMKey(JNIEnv *env, jclass c, jstring nonce) {
    return derive(env, nonce, 16);
}

/* 3DES-CBC over data (length a multiple of 8) into out; returns 0 on success. */
static int des3_cbc(JNIEnv *env, jbyteArray data, jbyteArray key, int enc, unsigned char **out, int *len) {
    unsigned char iv[8] = {0};
    unsigned char k[16];
    EVP_CIPHER_CTX *ctx;
    jbyte *in;
    int n, fin = 0, ok;
    if (data == NULL || key == NULL || (*env)->GetArrayLength(env, key) != 16) { throw_ex(env, "bad data or key"); return -1; }
    *len = (*env)->GetArrayLength(env, data);
    if (*len % 8 != 0) { throw_ex(env, "data length is not a multiple of 8"); return -1; }
    (*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *) k);
    *out = OPENSSL_malloc(*len + 8);
    in = (*env)->GetByteArrayElements(env, data, NULL);
    ctx = EVP_CIPHER_CTX_new();
    ok = EVP_CipherInit_ex(ctx, EVP_des_ede_cbc(), NULL, k, iv, enc)
         && EVP_CIPHER_CTX_set_padding(ctx, 0)
         && EVP_CipherUpdate(ctx, *out, &n, (unsigned char *) in, *len)
         && EVP_CipherFinal_ex(ctx, *out + n, &fin);
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    if (!ok) { OPENSSL_free(*out); throw_ex(env, "3DES failed"); return -1; }
    *len = n + fin;
    return 0;
}

static jbyteArray crypt(JNIEnv *env, jbyteArray data, jbyteArray key, int enc) {
    unsigned char *out;
    int len;
    jbyteArray result;
    if (des3_cbc(env, data, key, enc, &out, &len) != 0) return NULL;
    result = to_array(env, out, len);
    OPENSSL_free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_chinaums_mposplugin_net_MpospluginLib__1encrypt(JNIEnv *env, jclass c, jbyteArray data, jbyteArray key) {
    return crypt(env, data, key, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_chinaums_mposplugin_net_MpospluginLib__1decrypt(JNIEnv *env, jclass c, jbyteArray data, jbyteArray key) {
    return crypt(env, data, key, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_chinaums_mposplugin_net_MpospluginLib__1mac(JNIEnv *env, jclass c, jbyteArray data, jbyteArray key) {
    unsigned char *out;
    int len;
    jbyteArray result;
    if (des3_cbc(env, data, key, 1, &out, &len) != 0) return NULL;
    if (len < 8) { OPENSSL_free(out); throw_ex(env, "no data to MAC"); return NULL; }
    result = to_array(env, out + len - 8, 8);
    OPENSSL_free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_chinaums_mposplugin_net_MpospluginLib__1rsa_1encrypt(JNIEnv *env, jclass c, jbyteArray data, jstring modulus, jstring exponent, jint type) {
    BIGNUM *n = NULL, *e = NULL;
    RSA *rsa = RSA_new();
    const char *ns, *es;
    unsigned char in[512], out[512];
    int len, outLen;
    if (data == NULL || modulus == NULL || exponent == NULL) { RSA_free(rsa); throw_ex(env, "bad RSA arguments"); return NULL; }
    len = (*env)->GetArrayLength(env, data);
    if (len > (int) sizeof(in)) { RSA_free(rsa); throw_ex(env, "RSA block too long"); return NULL; }
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) in);
    ns = (*env)->GetStringUTFChars(env, modulus, NULL);
    es = (*env)->GetStringUTFChars(env, exponent, NULL);
    BN_hex2bn(&n, ns);
    BN_hex2bn(&e, es);
    (*env)->ReleaseStringUTFChars(env, modulus, ns);
    (*env)->ReleaseStringUTFChars(env, exponent, es);
    if (n == NULL || e == NULL || BN_num_bits(n) != type || !RSA_set0_key(rsa, n, e, NULL)) {
        BN_free(n); BN_free(e); RSA_free(rsa);
        throw_ex(env, "bad RSA key");
        return NULL;
    }
    outLen = RSA_public_encrypt(len, in, out, rsa, RSA_PKCS1_PADDING);
    RSA_free(rsa);
    if (outLen <= 0) { throw_ex(env, "RSA encryption failed"); return NULL; }
    return to_array(env, out, outLen);
}
