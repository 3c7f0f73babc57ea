package hcss.common;

import java.io.IOException;

/**
 * A repository does not hold the requested item.
 */
public class ItemNotFoundException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * An IOException, so callers that handle any I/O failure also catch it, while a caller can
	 * still tell an absent item apart.
	 */
	public ItemNotFoundException(String message) {
		super(message);
	}
}
