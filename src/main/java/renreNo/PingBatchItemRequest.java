/*
 * One batch entry sent to Go, pairing an XrayJson string with an OutboundTag string; both live in
 * the Go object that refnum names and are read through native accessors. The public constructor
 * allocates a new Go object with __New, the package-private one wraps an existing refnum, and Seq
 * tracks the proxy in both cases.
 */
package renreNo;

import go.Seq;

public final class PingBatchItemRequest implements Seq.Proxy {
    static {
        RenreNo.touch();
    }

    public PingBatchItemRequest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    PingBatchItemRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getXrayJson();
    public final native void setXrayJson(String v);

    public final native String getOutboundTag();
    public final native void setOutboundTag(String v);

    /**
     * Equal when XrayJson and then OutboundTag match as fetched from Go; null matches only null,
     * and the refnum itself is never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PingBatchItemRequest)) {
            return false;
        }
        PingBatchItemRequest proxy = (PingBatchItemRequest) o;
        String xrayJson = this.getXrayJson();
        String otherXrayJson = proxy.getXrayJson();
        if (xrayJson == null) {
            if (otherXrayJson != null) {
                return false;
            }
        } else if (!xrayJson.equals(otherXrayJson)) {
            return false;
        }
        String outboundTag = this.getOutboundTag();
        String otherOutboundTag = proxy.getOutboundTag();
        if (outboundTag == null) {
            if (otherOutboundTag != null) {
                return false;
            }
        } else if (!outboundTag.equals(otherOutboundTag)) {
            return false;
        }
        return true;
    }

    /**
     * Hash follows field order; XrayJson j with a null tag gives 31*(31*1+106)+0 = 4247.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{
            getXrayJson(), getOutboundTag()
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PingBatchItemRequest").append("{");
        b.append("XrayJson:").append(getXrayJson()).append(",");
        b.append("OutboundTag:").append(getOutboundTag()).append(",");
        return b.append("}").toString();
    }


    /**
     * Final Go reference number behind both fields.
     */
    private final int refnum;


    /**
     * Adds a Go-side reference to refnum and returns it.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
}
