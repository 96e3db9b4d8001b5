package app.filepicker;

/**
 * Resource ids for the file list icon size, read once when FileAdapter initialises.
 */
public final class DimenRes {
    public static final int iconHeightRes;
    public static final int iconWidthRes;

    static {
        // FileAdapter reads both through getDimensionPixelSize, so each must name a dimension
        // resource.
        iconHeightRes = 2131165271;
        iconWidthRes = 2131165273;
    }
}
