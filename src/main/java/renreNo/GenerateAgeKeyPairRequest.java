/*
 * Request proxy with no fields of its own; it exists only as a Go object tracked by refnum,
 * created fresh or wrapped from Go.
 */
package renreNo;

import go.Seq;

public final class GenerateAgeKeyPairRequest implements Seq.Proxy {
    static {
        RenreNo.touch();
    }

    public GenerateAgeKeyPairRequest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    GenerateAgeKeyPairRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * With no fields to compare, every instance of this class equals every other.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof GenerateAgeKeyPairRequest)) {
            return false;
        }
        return true;
    }

    /**
     * An empty array hashes to 1, so all instances share hash 1, consistent with equals.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("GenerateAgeKeyPairRequest").append("{");
        return b.append("}").toString();
    }


    private final int refnum;


    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __New();
}
