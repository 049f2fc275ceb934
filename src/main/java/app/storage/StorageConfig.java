/*
 * Holds whether storage is granted and a numeric limit, both fixed when Builder.build runs. Access
 * is granted when DeviceIdentity reports always granted, when the allowed list holds this device's
 * id, or when allowAll is set.
 */
package app.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.storage.core.DeviceIdentity;

public class StorageConfig {

    private final boolean granted;

    private final int limit;

    /**
     * The token is not read; build passes null for it.
     */
    StorageConfig(boolean granted, Builder builder, StorageConfigToken token) {
        this.granted = granted;
        this.limit = Builder.limitOf(builder);
    }

    public int getLimit() {
        return limit;
    }

    public boolean isGranted() {
        return granted;
    }

    public static class Builder {

        private final Context context;

        private final List allowedTypes = new ArrayList();

        private int limit = 0;

        private boolean allowAll;

        public Builder(Context context) {
            // Keeps the application context, so an Activity passed in is not held by the builder.
            this.context = context.getApplicationContext();
        }

        static int limitOf(Builder builder) {
            return builder.limit;
        }

        public StorageConfig build() {
            Collection types = allowedTypes;
            // This is short-circuit order: idOf(context) runs only when isAlwaysGranted is false,
            // and allowAll is read last.
            boolean granted = DeviceIdentity.isAlwaysGranted() || types.contains(DeviceIdentity.idOf(context)) || allowAll;
            return new StorageConfig(granted, this, null);
        }
    }
}
