/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A panel that the installer shows in its window.
 */
public abstract class CustomCodePanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	/** @return whether the panel is to be shown */
	public abstract boolean setupUI(CustomCodePanelProxy proxy);

	public void panelIsDisplayed() {
	}

	public boolean okToContinue() {
		return true;
	}

	public boolean okToGoPrevious() {
		return true;
	}

	public String getTitle() {
		return "";
	}

	public void actionPerformed(ActionEvent e) {
	}
}
