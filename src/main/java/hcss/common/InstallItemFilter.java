package hcss.common;

/**
 * Enables or disables the install items that it applies to.
 */
public interface InstallItemFilter {
	/**
	 * May enable or disable the item, according to the class comment.
	 */
	void filter(InstallItem part);

	void setEnabled(boolean enable);
}
