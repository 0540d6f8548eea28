/*
 * Carries a Text string and an optional AgeDecryptConfig into Go, both stored in a Go object that
 * this proxy reaches by its reference number. Build it with the public constructor, which asks Go
 * for a fresh object, then set the fields; the package-private constructor wraps an object Go
 * already made. Seq tracks the proxy in both cases.
 */
package renreNo;

import go.Seq;

public final class ConvertShareLinksToXrayJsonRequest implements Seq.Proxy {
    static {
        RenreNo.touch();
    }

    public ConvertShareLinksToXrayJsonRequest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    ConvertShareLinksToXrayJsonRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getText();
    public final native void setText(String v);

    public final native AgeDecryptConfig getAge();
    public final native void setAge(AgeDecryptConfig v);

    /**
     * Compares Text, then Age through AgeDecryptConfig.equals, so two distinct Age proxies count
     * as equal when their secret keys match; null fields equal only null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ConvertShareLinksToXrayJsonRequest)) {
            return false;
        }
        ConvertShareLinksToXrayJsonRequest proxy = (ConvertShareLinksToXrayJsonRequest) o;
        String text = this.getText();
        String otherText = proxy.getText();
        if (text == null) {
            if (otherText != null) {
                return false;
            }
        } else if (!text.equals(otherText)) {
            return false;
        }
        AgeDecryptConfig age = this.getAge();
        AgeDecryptConfig otherAge = proxy.getAge();
        if (age == null) {
            if (otherAge != null) {
                return false;
            }
        } else if (!age.equals(otherAge)) {
            return false;
        }
        return true;
    }

    /**
     * Consistent with equals because Age hashes by its key; with both fields null, Arrays.hashCode
     * yields 31*(31*1+0)+0 = 961.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{
            getText(), getAge()
        });
    }

    /**
     * Nests Age's own text, so Text a with key k prints
     * ConvertShareLinksToXrayJsonRequest{Text:a,Age:AgeDecryptConfig{SecretKey:k,},}.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ConvertShareLinksToXrayJsonRequest").append("{");
        b.append("Text:").append(getText()).append(",");
        b.append("Age:").append(getAge()).append(",");
        return b.append("}").toString();
    }


    private final int refnum;


    /**
     * Takes an extra Go reference on refnum before the proxy is passed across to Go.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
}
