/*
 * Installer panel whose only real work is storing the installer's GUI access service in a static
 * field during setupUI, so that custom actions can disable the exit button later; its other
 * callbacks do nothing or allow navigation.
 */
package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.event.ActionEvent;

public class DisableCancelButton extends CustomCodePanel {
	
	private static final long serialVersionUID = 1L;
	CustomCodePanelProxy panelProxy = null;
	
	// Set by setupUI during panel initialization
	public static GUIAccess gui = null;
	
	@Override
	public boolean setupUI(CustomCodePanelProxy proxy) {
		gui = (GUIAccess) proxy.getService(GUIAccess.class);
		
		return false;
	}

	
	@Override
	public void panelIsDisplayed() {		
	}


	@Override
	public boolean okToContinue() {
		return true;
	}

	@Override
	public boolean okToGoPrevious() {
		return true;
	}

	@Override
	public String getTitle() {
		return "Installing...";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {	
	}

}
