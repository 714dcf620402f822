// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a CA public key (RID entry).
package com.newland.mtype.module.common.emv;

public class CAPublicKey {

    private final int index;
    private final int encryptMethod;
    private final int hashAlgorithm;
    private final byte[] modulus;
    private final byte[] exponent;
    private final byte[] hash;
    private final String expDate;

    public CAPublicKey(int index, int encryptMethod, int hashAlgorithm, byte[] modulus, byte[] exponent,
                       byte[] hash, String expDate) {
        this.index = index;
        this.encryptMethod = encryptMethod;
        this.hashAlgorithm = hashAlgorithm;
        this.modulus = modulus;
        this.exponent = exponent;
        this.hash = hash;
        this.expDate = expDate;
    }

    public int getIndex() {
        return index;
    }
}
