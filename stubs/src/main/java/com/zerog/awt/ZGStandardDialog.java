/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.awt;

/**
 * A message dialog: prints its title and text. Its answer is the default button (1), unless a
 * test chose another with chooseButton.
 */
public class ZGStandardDialog {
	private static int answer = 1;

	private final String title;
	private final String text;
	private int lastButtonPressed = -1;

	public ZGStandardDialog(String title, String text) {
		this(title, null, text);
	}

	public ZGStandardDialog(String title, String header, String text) {
		this.title = title;
		this.text = header == null ? text : header + "\n" + text;
	}

	/** The button that every dialog answers with from now on. */
	public static void chooseButton(int button) {
		answer = button;
	}

	public void setAlertLevel(int level) {
	}

	public void setDefaultButtonLabel(String label) {
	}

	public void setCancelButtonLabel(String label) {
	}

	public void setCancelButtonVisible(boolean visible) {
	}

	public void setModal(boolean modal) {
	}

	public void setVisible(boolean visible) {
		if (visible) {
			System.out.println("[DIALOG] " + title + "\n" + text);
			lastButtonPressed = answer;
		}
	}

	public int getLastButtonPressed() {
		return lastButtonPressed;
	}
}
