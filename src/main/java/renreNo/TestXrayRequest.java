/*
 * Request proxy with a single XrayJson string held in the Go object named by refnum and reached
 * through native accessors. A public constructor asks Go for a fresh object, a package-private one
 * wraps an existing refnum, and Seq tracks each proxy.
 */
package renreNo;

import go.Seq;

public final class TestXrayRequest implements Seq.Proxy {
    static {
        RenreNo.touch();
    }

    public TestXrayRequest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    TestXrayRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getXrayJson();
    public final native void setXrayJson(String v);

    /**
     * Any instance of this class with the same XrayJson, or with both values null, is equal;
     * refnum plays no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TestXrayRequest)) {
            return false;
        }
        TestXrayRequest proxy = (TestXrayRequest) o;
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
     * XrayJson {} hashes to 31*1+3938 = 3969, since {} hashes to 123*31+125 = 3938.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{
            getXrayJson()
        });
    }

    /**
     * Prints for example TestXrayRequest{XrayJson:{},} with a trailing comma after the field.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TestXrayRequest").append("{");
        b.append("XrayJson:").append(getXrayJson()).append(",");
        return b.append("}").toString();
    }


    private final int refnum;


    /**
     * Adds a Go reference to refnum and returns the number.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
}
