package app.filepicker;

/**
 * Holds a string resource id that is fixed when the class initialises.
 */
public final class StringRes {
    public static final int stringId;

    static {
        // Assigned once here; the field is final, so nothing can change it later.
        stringId = 2131689475;
    }
}
