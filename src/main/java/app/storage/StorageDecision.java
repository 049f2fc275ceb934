/*
 * An immutable storage decision: a granted flag, a reason text and the StorageConfig it came from.
 * The constructor copies all three from a Builder through its static accessors, and build passes
 * null for the token.
 */
package app.storage;

public class StorageDecision {

    private final boolean granted;

    private final String reason;

    private final StorageConfig config;

    StorageDecision(Builder builder, StorageDecisionToken token) {
        this.granted = Builder.grantedOf(builder);
        this.reason = Builder.reasonOf(builder);
        this.config = Builder.configOf(builder);
    }

    public StorageConfig getConfig() {
        return config;
    }

    public boolean isGranted() {
        return granted;
    }

    public final String getReason() {
        return reason;
    }

    /**
     * The fields start as false, null and null, and build copies whatever they hold at that
     * moment.
     */
    public static final class Builder {

        private boolean granted;

        private String reason;

        private StorageConfig config;

        static StorageConfig configOf(Builder builder) {
            return builder.config;
        }

        static String reasonOf(Builder builder) {
            return builder.reason;
        }

        static boolean grantedOf(Builder builder) {
            return builder.granted;
        }

        public StorageDecision build() {
            return new StorageDecision(this, null);
        }
    }
}
