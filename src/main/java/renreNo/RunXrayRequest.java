/*
 * Request proxy holding one XrayJson string in a Go object that refnum names, accessed through a
 * native getter and setter. The public constructor creates a new Go object via __New; the
 * package-private one wraps a refnum Go supplies, and both register the proxy with Seq.
 */
package renreNo;

import go.Seq;

public final class RunXrayRequest implements Seq.Proxy {
    static {
        RenreNo.touch();
    }

    public RunXrayRequest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    RunXrayRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getXrayJson();
    public final native void setXrayJson(String v);

    /**
     * Compares only XrayJson as read from Go; two proxies over different Go objects with equal
     * text are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof RunXrayRequest)) {
            return false;
        }
        RunXrayRequest proxy = (RunXrayRequest) o;
        String xrayJson = this.getXrayJson();
        String otherXrayJson = proxy.getXrayJson();
        if (xrayJson == null) {
            if (otherXrayJson != null) {
                return false;
            }
        } else if (!xrayJson.equals(otherXrayJson)) {
            return false;
        }
        return true;
    }

    /**
     * Hash from XrayJson alone; a null value gives 31.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{
            getXrayJson()
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RunXrayRequest").append("{");
        b.append("XrayJson:").append(getXrayJson()).append(",");
        return b.append("}").toString();
    }


    private final int refnum;


    /**
     * Adds a Go reference for refnum and returns it for the native call.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
}
