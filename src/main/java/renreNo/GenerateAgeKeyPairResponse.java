/*
 * Result proxy carrying a SecretKey and a PublicKey string, both stored in the Go object named by
 * refnum and accessed through native getters and setters. The public constructor asks Go for a new
 * object; the package-private one wraps one Go supplies, and Seq tracks both.
 */
package renreNo;

import go.Seq;

public final class GenerateAgeKeyPairResponse implements Seq.Proxy {
    static {
        RenreNo.touch();
    }

    public GenerateAgeKeyPairResponse() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    GenerateAgeKeyPairResponse(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getSecretKey();
    public final native void setSecretKey(String v);

    public final native String getPublicKey();
    public final native void setPublicKey(String v);

    /**
     * SecretKey is compared first and PublicKey second, each fetched from Go on every call; the
     * first mismatch returns false, and a null value equals only null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof GenerateAgeKeyPairResponse)) {
            return false;
        }
        GenerateAgeKeyPairResponse proxy = (GenerateAgeKeyPairResponse) o;
        String secretKey = this.getSecretKey();
        String otherSecretKey = proxy.getSecretKey();
        if (secretKey == null) {
            if (otherSecretKey != null) {
                return false;
            }
        } else if (!secretKey.equals(otherSecretKey)) {
            return false;
        }
        String publicKey = this.getPublicKey();
        String otherPublicKey = proxy.getPublicKey();
        if (publicKey == null) {
            if (otherPublicKey != null) {
                return false;
            }
        } else if (!publicKey.equals(otherPublicKey)) {
            return false;
        }
        return true;
    }

    /**
     * Combines both keys in order; with both null the result is 31*(31*1+0)+0 = 961.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{
            getSecretKey(), getPublicKey()
        });
    }

    /**
     * Prints both keys in order, for example GenerateAgeKeyPairResponse{SecretKey:s,PublicKey:p,}.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("GenerateAgeKeyPairResponse").append("{");
        b.append("SecretKey:").append(getSecretKey()).append(",");
        b.append("PublicKey:").append(getPublicKey()).append(",");
        return b.append("}").toString();
    }


    /**
     * Go reference number shared by both key accessors.
     */
    private final int refnum;


    /**
     * Takes a further Go reference on refnum and returns the number.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
}
