/*
 * Holds the request data for one permission. The name, message, the two settings actions, the
 * package and the optional flag are fixed at construction. The granted flag is the only state that
 * changes afterwards, and it changes only through setGranted.
 */
package permissions;

/**
 * A permission the app asks for: granted at run time, or on the settings screen that intentAction
 * (else fallbackIntentAction) opens for packageName. The user may leave an optional one refused.
 */
public class PermissionSetupItem {
    private final String permission;
    private final String message;
    private final String intentAction;
    private final String fallbackIntentAction;
    private final String packageName;
    private final boolean optional;
    /**
     * It is neither final nor set by the constructor, so it stays false until setGranted is
     * called; the adapter reads it to choose the row's label.
     */
    private boolean granted;

    /**
     * No argument is checked, so null actions or a null package are stored as given.
     */
    public PermissionSetupItem(String permission, String message, String intentAction, String fallbackIntentAction,
                               String packageName, boolean optional) {
        this.permission = permission;
        this.message = message;
        this.intentAction = intentAction;
        this.fallbackIntentAction = fallbackIntentAction;
        this.packageName = packageName;
        this.optional = optional;
    }

    public String getPermission() {
        return permission;
    }

    public String getMessage() {
        return message;
    }

    public String getIntentAction() {
        return intentAction;
    }

    public String getFallbackIntentAction() {
        return fallbackIntentAction;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }
}
