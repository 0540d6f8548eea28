/*
 * Holds one SecretKey string that lives in a Go object; this Java proxy keeps only that object's
 * reference number and reads or writes the key through native accessors. The public constructor
 * has Go create a fresh object with __New, the package-private one wraps a number Go already
 * holds, and both register the proxy with Seq.
 */
package renreNo;

import go.Seq;

public final class AgeDecryptConfig implements Seq.Proxy {
    static {
        // Class initialization runs this first, so it precedes every constructor and native call
        // in this class.
        RenreNo.touch();
    }

    public AgeDecryptConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    AgeDecryptConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getSecretKey();
    public final native void setSecretKey(String v);

    /**
     * Equality follows the key values fetched from Go at call time, not the refnum, so proxies of
     * two Go objects with the same key are equal; a null key matches only a null key.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AgeDecryptConfig)) {
            return false;
        }
        AgeDecryptConfig proxy = (AgeDecryptConfig) o;
        String secretKey = this.getSecretKey();
        String otherSecretKey = proxy.getSecretKey();
        if (secretKey == null) {
            if (otherSecretKey != null) {
                return false;
            }
        } else if (!secretKey.equals(otherSecretKey)) {
            return false;
        }
        return true;
    }

    /**
     * Matches equals by hashing only the key; with a null key Arrays.hashCode gives 31*1+0 = 31.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{
            getSecretKey()
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AgeDecryptConfig").append("{");
        b.append("SecretKey:").append(getSecretKey()).append(",");
        return b.append("}").toString();
    }


    /**
     * Go reference number this proxy stands for; final, so every native accessor reaches the same
     * Go object.
     */
    private final int refnum;


    /**
     * Adds a Go-side reference to refnum and returns the number, letting the object be handed into
     * Go.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
}
