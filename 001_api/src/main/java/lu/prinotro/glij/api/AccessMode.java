package lu.prinotro.glij.api;

/**
 * Access modes usable with {@link Access @Access}.
 */
public enum AccessMode {

	/** Read-only access. */
	READ_ONLY,
	/** Write-only access. */
	WRITE_ONLY,
	/** Read-write access. */
	READ_WRITE

}
