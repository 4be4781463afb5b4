package app.constants;

/**
 * Holds a resource id as its raw value.
 */
public final class DialogIds {
    /**
     * Kept as a literal, so it does not follow regenerated resource ids.
     */
    public static final int resourceId = 2131362426;
}
