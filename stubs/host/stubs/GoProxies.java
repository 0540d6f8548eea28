/*
 * Replaces the native constructor and accessors of the renreNo binding classes: __New takes the
 * next counter value as the refnum and registers an empty field map under it, and every getter and
 * setter reads or writes that map, found through the object's refnum field, while holding the
 * shared table's lock.
 */
package stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import renreNo.AgeDecryptConfig;
import renreNo.ConvertShareLinksToXrayJsonRequest;
import renreNo.DecodeSubscriptionTextRequest;
import renreNo.DecodeSubscriptionTextResponse;
import renreNo.GenerateAgeKeyPairRequest;
import renreNo.GenerateAgeKeyPairResponse;
import renreNo.PingBatchItemRequest;
import renreNo.RunXrayRequest;
import renreNo.TestXrayRequest;

/**
 * Stand-in for the natives of the renreNo request classes (the Xray core's binding): __New makes a
 * native object named by its refnum, and each getter and setter keeps one of its fields.
 */
public final class GoProxies {
    private static final AtomicInteger NEXT = new AtomicInteger();
    /**
     * Maps are never removed from this table, whereas the Go side frees an object once its Java
     * peer is collected.
     */
    private static final Map<Integer, Map<String, Object>> OBJECTS = new ConcurrentHashMap<>();

    private GoProxies() {}

    static int allocate() {
        int refnum = NEXT.incrementAndGet();
        OBJECTS.put(refnum, new HashMap<>());
        return refnum;
    }

    public abstract static class Fields {
        @RealObject Object real;

        private Map<String, Object> fields() {
            int refnum = ReflectionHelpers.getField(real, "refnum");
            return OBJECTS.computeIfAbsent(refnum, r -> new HashMap<>());
        }

        <T> T get(String name) {
            synchronized (OBJECTS) {
                // A field that was never set reads as null here, not as the Go field's zero value.
                @SuppressWarnings("unchecked") T value = (T) fields().get(name);
                return value;
            }
        }

        void set(String name, Object value) {
            synchronized (OBJECTS) {
                fields().put(name, value);
            }
        }
    }

    @Implements(value = AgeDecryptConfig.class, isInAndroidSdk = false)
    public static class AgeDecrypt extends Fields {
        @Implementation protected static int __New() { return allocate(); }
        @Implementation protected String getSecretKey() { return get("SecretKey"); }
        @Implementation protected void setSecretKey(String v) { set("SecretKey", v); }
    }

    @Implements(value = ConvertShareLinksToXrayJsonRequest.class, isInAndroidSdk = false)
    public static class ConvertShareLinks extends Fields {
        @Implementation protected static int __New() { return allocate(); }
        @Implementation protected String getText() { return get("Text"); }
        @Implementation protected void setText(String v) { set("Text", v); }
        @Implementation protected AgeDecryptConfig getAge() { return get("Age"); }
        @Implementation protected void setAge(AgeDecryptConfig v) { set("Age", v); }
    }

    @Implements(value = DecodeSubscriptionTextRequest.class, isInAndroidSdk = false)
    public static class DecodeRequest extends Fields {
        @Implementation protected static int __New() { return allocate(); }
        @Implementation protected String getText() { return get("Text"); }
        @Implementation protected void setText(String v) { set("Text", v); }
        @Implementation protected AgeDecryptConfig getAge() { return get("Age"); }
        @Implementation protected void setAge(AgeDecryptConfig v) { set("Age", v); }
    }

    @Implements(value = DecodeSubscriptionTextResponse.class, isInAndroidSdk = false)
    public static class DecodeResponse extends Fields {
        @Implementation protected static int __New() { return allocate(); }
        @Implementation protected String getText() { return get("Text"); }
        @Implementation protected void setText(String v) { set("Text", v); }
    }

    @Implements(value = GenerateAgeKeyPairRequest.class, isInAndroidSdk = false)
    public static class KeyPairRequest extends Fields {
        @Implementation protected static int __New() { return allocate(); }
    }

    @Implements(value = GenerateAgeKeyPairResponse.class, isInAndroidSdk = false)
    public static class KeyPairResponse extends Fields {
        @Implementation protected static int __New() { return allocate(); }
        @Implementation protected String getSecretKey() { return get("SecretKey"); }
        @Implementation protected void setSecretKey(String v) { set("SecretKey", v); }
        @Implementation protected String getPublicKey() { return get("PublicKey"); }
        @Implementation protected void setPublicKey(String v) { set("PublicKey", v); }
    }

    @Implements(value = PingBatchItemRequest.class, isInAndroidSdk = false)
    public static class PingBatchItem extends Fields {
        @Implementation protected static int __New() { return allocate(); }
        @Implementation protected String getXrayJson() { return get("XrayJson"); }
        @Implementation protected void setXrayJson(String v) { set("XrayJson", v); }
        @Implementation protected String getOutboundTag() { return get("OutboundTag"); }
        @Implementation protected void setOutboundTag(String v) { set("OutboundTag", v); }
    }

    @Implements(value = RunXrayRequest.class, isInAndroidSdk = false)
    public static class RunXray extends Fields {
        @Implementation protected static int __New() { return allocate(); }
        @Implementation protected String getXrayJson() { return get("XrayJson"); }
        @Implementation protected void setXrayJson(String v) { set("XrayJson", v); }
    }

    @Implements(value = TestXrayRequest.class, isInAndroidSdk = false)
    public static class TestXray extends Fields {
        @Implementation protected static int __New() { return allocate(); }
        @Implementation protected String getXrayJson() { return get("XrayJson"); }
        @Implementation protected void setXrayJson(String v) { set("XrayJson", v); }
    }
}
