package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the binding runtime of the Xray core (gomobile's go.Seq), which can't be had here:
 * it keeps the reference counts of the proxies that name a native object by refnum.
 */
public final class Seq {
    private static final Map<Integer, Integer> REFERENCES = new ConcurrentHashMap<>();

    private Seq() {}

    public interface Proxy {
        int incRefnum();
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
        REFERENCES.merge(refnum, 1, Integer::sum);
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        REFERENCES.merge(refnum, 1, Integer::sum);
    }
}
