/*
 * Request proxy for Go holding a Text string and an optional AgeDecryptConfig, both kept in the Go
 * object named by refnum and read through native accessors. Construction either makes a new Go
 * object via __New or wraps an existing refnum, and Seq tracks the proxy either way.
 */
package renreNo;

import go.Seq;

public final class DecodeSubscriptionTextRequest implements Seq.Proxy {
    static {
        RenreNo.touch();
    }

    public DecodeSubscriptionTextRequest() {
        // __New returns the refnum of a fresh Go object; trackGoRef then binds that number to this
        // proxy.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    DecodeSubscriptionTextRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getText();
    public final native void setText(String v);

    public final native AgeDecryptConfig getAge();
    public final native void setAge(AgeDecryptConfig v);

    /**
     * Text is checked first and Age second; Age equality defers to AgeDecryptConfig, which
     * compares secret keys rather than identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DecodeSubscriptionTextRequest)) {
            return false;
        }
        DecodeSubscriptionTextRequest proxy = (DecodeSubscriptionTextRequest) o;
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
     * Text x with a null Age hashes as 31*(31*1+120)+0 = 4681, since x hashes to 120.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{
            getText(), getAge()
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DecodeSubscriptionTextRequest").append("{");
        b.append("Text:").append(getText()).append(",");
        b.append("Age:").append(getAge()).append(",");
        return b.append("}").toString();
    }


    /**
     * Identifies the Go object behind every getter and setter here.
     */
    private final int refnum;


    /**
     * Takes a new Go reference on refnum and returns it for the Go call.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
}
