package app.resources;

/**
 * Holds a resource id as its raw value.
 */
public final class ResourceIds {
	/**
	 * Kept as a literal, so it does not follow regenerated resource ids.
	 */
	public static final int resourceId = 2131362423;
}
