/*
 * Action that disables the installer's exit button through the handle stored by
 * DisableCancelButton, so that panel's setupUI must have run first; uninstall does nothing.
 */
package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class DisableCancelButtonAction extends CustomCodeAction {      

	public void install(InstallerProxy installerProxy) {
		System.out.println("Disabling cancel button");
		DisableCancelButton.gui.setExitButtonEnabled(false);
	}

	public String getUninstallStatusMessage(){
		return "Uninstalling testAction...";
	}

	public String getInstallStatusMessage(){
		return "Instaling testAction....";
	}

	public void uninstall(UninstallerProxy uninstallerProxy) {
	}
}
