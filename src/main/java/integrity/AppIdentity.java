package integrity;

public abstract class AppIdentity {

    /**
     * The package the app is built as; its data directory path contains it.
     */
    public static String expectedPackage() {
        return "vault.timerlock";
    }
}
