/*
 * Publishes the installer's available and required disk space as formatted text in two installer
 * variables, so later screens can show readable sizes instead of raw byte counts.
 */
package alvolio.ia.installer.customcode;

import com.installshield.wizard.service.file.FileService;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.InstallerResources;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Translate from a bytes value to something that is more
 * user friendly.
 * */
public class FormatDiskSpaceUsage extends CustomCodeAction{

	/**
	 * Names of the installer variables this action writes.
	 */
	private static String FREE_DISK_SPACE_VAR = "FREE_DISK_SPACE";
	private static String REQUIRED_DISK_SPACE_VAR = "REQUIRED_DISK_SPACE";
	
	/**
	 * Both sizes go through the file service's byte formatter. Any Throwable is only printed and
	 * does not stop the installer, so a variable not yet written keeps its previous value.
	 */
	public void install(InstallerProxy proxy) throws InstallException {
		try{
			FileService fileService = (FileService)proxy.getService( FileService.class );
			InstallerResources installerResource = (InstallerResources) proxy.getService (InstallerResources.class);
			
			long freeDiskSpace =  installerResource.getAvailableDiskSpace();
			long requiredDiskSpace = installerResource.getRequiredDiskSpace();
			
			String freeDiskSpaceString = fileService.formatSizeAsBytes(freeDiskSpace);
			String requiredDiskSpaceString = fileService.formatSizeAsBytes(requiredDiskSpace);
			
			proxy.setVariable(FREE_DISK_SPACE_VAR, freeDiskSpaceString);
			proxy.setVariable(REQUIRED_DISK_SPACE_VAR, requiredDiskSpaceString);
		}
		catch (Throwable t){
			t.printStackTrace();
		}
	}

	
	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
	}

	@Override
	public String getUninstallStatusMessage() {
		return "FormatDiskSpaceUsage";
	}

	@Override
	public String getInstallStatusMessage() {
		return "FormatDiskSpaceUsage";
	}	

}
