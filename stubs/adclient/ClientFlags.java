// Stand-in for the Google Mobile Ads SDK's client flag store: a flag answers its default unless an
// override was set.
package adclient;

import com.google.android.gms.internal.ads.uy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientFlags {

    private static final Store STORE = new Store();

    private ClientFlags() {
    }

    public static Store getStore() {
        return STORE;
    }

    public static final class Store {
        private final Map<uy, Object> overrides = new ConcurrentHashMap<>();

        private Store() {
        }

        /** The flag's override if one is set, else its default. */
        public Object b(uy flag) {
            Object value = overrides.get(flag);
            return value != null ? value : flag.getDefaultValue();
        }

        /** Overrides the flag; null removes the override. */
        public void set(uy flag, Object value) {
            if (value == null) {
                overrides.remove(flag);
            } else {
                overrides.put(flag, value);
            }
        }
    }
}
