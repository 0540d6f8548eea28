/*
 * Result proxy holding one Text string in a Go object, read and written through native accessors
 * keyed by refnum. Go can hand an existing object to the package-private constructor, while the
 * public one creates a fresh Go object; both register with Seq.
 */
package renreNo;

import go.Seq;

public final class DecodeSubscriptionTextResponse implements Seq.Proxy {
    static {
        RenreNo.touch();
    }

    public DecodeSubscriptionTextResponse() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    DecodeSubscriptionTextResponse(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getText();
    public final native void setText(String v);

    /**
     * Equal to any instance of this class whose Text, fetched from Go, equals this one's, or when
     * both Text values are null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DecodeSubscriptionTextResponse)) {
            return false;
        }
        DecodeSubscriptionTextResponse proxy = (DecodeSubscriptionTextResponse) o;
        String text = this.getText();
        String otherText = proxy.getText();
        if (text == null) {
            if (otherText != null) {
                return false;
            }
        } else if (!text.equals(otherText)) {
            return false;
        }
        return true;
    }

    /**
     * Hash covers only Text, matching equals; a null Text hashes to 31.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{
            getText()
        });
    }

    /**
     * Text ok prints as DecodeSubscriptionTextResponse{Text:ok,}.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DecodeSubscriptionTextResponse").append("{");
        b.append("Text:").append(getText()).append(",");
        return b.append("}").toString();
    }


    private final int refnum;


    /**
     * Adds a Go reference to refnum before returning it.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
}
