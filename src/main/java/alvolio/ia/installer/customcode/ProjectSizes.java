/*
 * Works out, for each product group, how many bytes the installer still has to download, and
 * publishes the results as megabyte strings in public static fields. install reads the track
 * number, build number and cache directory through InstallerVariables and asks checkServer whether
 * the repository can be reached; only then does calculateDownloadSizes run. That method opens a
 * repository, gathers install items per project through collectProjectItems and addLocalItems, and
 * has calculateDownloadSize filter and sum them. The static sizes are shared by all instances, and
 * several are computed by subtracting earlier ones, so the order of the project steps matters.
 */
package alvolio.ia.installer.customcode;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;
import hcss.common.Installation;
import hcss.common.Module;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.filter.InstallDocItem;
import hcss.filter.InstallSourceItem;
import hcss.filter.InstallTestItem;
import hcss.filter.UnpackSourceItem;
import hcss.installer.RepositoryImpl;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ProjectSizes extends CustomCodeAction {

  /**
   * Byte totals that persist across instances. Apart from the core total, each one is a
   * difference: the dp totals subtract the core total, and the ICC totals subtract the matching dp
   * total.
   */
  private static long DOWNLOAD_SIZE_COMMON = 0L;
  private static long DOWNLOAD_SIZE_HIFI_DP = 0L;
  private static long DOWNLOAD_SIZE_PACS_DP = 0L;
  private static long DOWNLOAD_SIZE_PACS_ICC = 0L;
  private static long DOWNLOAD_SIZE_SPIRE_DP = 0L;
  private static long DOWNLOAD_SIZE_SPIRE_ICC = 0L;
  /**
   * These stay at "0.00 MBs", or keep an earlier run's value, when the server check fails or the
   * repository cannot be created.
   */
  public static String DOWNLOAD_SIZE_COMMON_MBs = "0.00 MBs";
  public static String DOWNLOAD_SIZE_HIFI_DP_MBs = "0.00 MBs";
  public static String DOWNLOAD_SIZE_PACS_DP_MBs = "0.00 MBs";
  public static String DOWNLOAD_SIZE_PACS_ICC_MBs = "0.00 MBs";
  public static String DOWNLOAD_SIZE_SPIRE_DP_MBs = "0.00 MBs";
  public static String DOWNLOAD_SIZE_SPIRE_ICC_MBs = "0.00 MBs";


  private InstallerVariables installerVariables;
  
  public void install(InstallerProxy ip) throws InstallException {
	  try {
	    installerVariables = new InstallerVariables(ip);
	    String trackNr = installerVariables.getTrackNr();
        String buildNr = installerVariables.getBuildNr();
	    // Strips one leading and one trailing double quote, so "\"/tmp/cache\"" becomes
	    // /tmp/cache.
	    String cacheDir = stripQuotes(installerVariables.getRepositoryCacheDir());
	    // Sizes are computed only when the server answered; otherwise the MB strings are left as
	    // they were.
	    if (this.checkServer(trackNr, buildNr)) {
		  calculateDownloadSizes(cacheDir,trackNr,buildNr);
        }
	  } catch (IOException e) {
		// An IOException from reading the repository is printed to standard output rather than
		// rethrown, so the install step still completes.
		e.printStackTrace(System.out);
	  }
  }
  
  private boolean checkServer(String trackNr, String buildNr) {
	// Only opening the connection matters here; the response status is never read, so any HTTP
	// reply counts as reachable.
	String servletURL = "http://repository.example/hcss/repository.php?item=projects/hcss.dp.core/" + trackNr + "/" + buildNr + "/project.xml";
	try {
		URL url = new URL(servletURL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.connect();
		connection.disconnect();
		return true;
	} catch (IOException e) {
		(new ZGStandardDialog("Error while connecting to the server", "This installer requires an active connection to a server. " +
			"There was an error while trying to connect to that server. You might not have an internet connection or " +
			"the server may be experiencing problems. Please check you internet connection first. You may also " +
			"be behind a proxy server. In this case in a later step you could set the proxy configuration. " +
			"If a connection is not possible at the present time, please try again later")).setVisible(true);
		System.err.println("Error trying to connect to the CIB server: " + e.getMessage());
	}
	return false;
  }

  /**
   * Uninstall has nothing to undo, because install only sets static fields.
   */
  public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
  }

  public String getUninstallStatusMessage() {
    return "ProjectSizes";
  }

  public String getInstallStatusMessage() {
    return "ProjectSizes";
  }

  private void calculateDownloadSizes(String cacheDirectory, String trackNr, String buildNr) throws IOException  {  
	Repository repository = null;
	// A missing, empty, literal "NULL" or non-writable cache path is replaced by null before it is
	// handed to RepositoryImpl.
	if (cacheDirectory == null || cacheDirectory.equals("") || cacheDirectory.equalsIgnoreCase("NULL") || !new File(cacheDirectory).canWrite()) {
	  cacheDirectory = null;
	}
	try {
		// If the repository cannot be built, the error is printed and the method returns, leaving
		// every size unchanged.
		repository = new RepositoryImpl (cacheDirectory);
    } catch(Exception e){
		e.printStackTrace(System.out);
		return;
	}
	// One filter array is reused for every project, and each filter is applied to every item
	// before sizing.
	InstallItemFilter[] filters = new InstallItemFilter[6];
    // item filters applied before the sizes are summed up
    filters[0] = new InstallDocItem(true);
    filters[1] = new InstallTestItem(false);
    filters[2] = new InstallSourceItem(true,Installation.Dist.MAIN);
    filters[3] = new InstallSourceItem(false,Installation.Dist.TEST);
    filters[4] = new UnpackSourceItem(true,Installation.Dist.MAIN);
    filters[5] = new UnpackSourceItem(false,Installation.Dist.TEST);
	
	List<InstallItem> items = collectProjectItems("hcss.dp.core", trackNr, buildNr, repository);
	DOWNLOAD_SIZE_COMMON = calculateDownloadSize(items, filters);

	items = collectProjectItems("hcss.dp.hifi", trackNr, buildNr, repository);
	// Example: if the core total is 100 MB and the hifi project totals 120 MB, then HIFI_DP is 20
	// MB.
	DOWNLOAD_SIZE_HIFI_DP = calculateDownloadSize(items, filters) - DOWNLOAD_SIZE_COMMON;

	items = collectProjectItems("hcss.dp.pacs", trackNr, buildNr, repository);
	DOWNLOAD_SIZE_PACS_DP = calculateDownloadSize(items, filters )  - DOWNLOAD_SIZE_COMMON;
			
	items = collectProjectItems("hcss.dp.spire", trackNr, buildNr, repository);
	DOWNLOAD_SIZE_SPIRE_DP = calculateDownloadSize(items, filters)  - DOWNLOAD_SIZE_COMMON ;

	items = collectProjectItems("hcss.icc.pacs", trackNr, buildNr, repository);
	// Example: with core at 100, a PACS dp project at 130 and a PACS icc project at 180, PACS_DP
	// is 30 and PACS_ICC is 180 - 30 = 150.
	DOWNLOAD_SIZE_PACS_ICC = calculateDownloadSize(items, filters) - DOWNLOAD_SIZE_PACS_DP;

	items = collectProjectItems("hcss.icc.spire", trackNr, buildNr, repository);
	DOWNLOAD_SIZE_SPIRE_ICC = calculateDownloadSize(items, filters)  - DOWNLOAD_SIZE_SPIRE_DP;
	// Make the bytes into Megabytes with 2 decimal places.
	BigDecimal common = new BigDecimal(DOWNLOAD_SIZE_COMMON/(1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN);
	// Example: 5,242,880 bytes / 1,048,576 = 5.0, which becomes 5.00 at scale 2 with half-even
	// rounding.
	BigDecimal dp_hifi = new BigDecimal(DOWNLOAD_SIZE_HIFI_DP/(1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN);
	BigDecimal dp_pacs = new BigDecimal(DOWNLOAD_SIZE_PACS_DP/(1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN);
	BigDecimal icc_pacs = new BigDecimal(DOWNLOAD_SIZE_PACS_ICC/(1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN);
	BigDecimal dp_spire = new BigDecimal(DOWNLOAD_SIZE_SPIRE_DP/(1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN);
	BigDecimal icc_spire = new BigDecimal(DOWNLOAD_SIZE_SPIRE_ICC/(1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN);

	// toPlainString avoids exponent notation, so a value reads as "5.00 MBs".
	DOWNLOAD_SIZE_COMMON_MBs = common.toPlainString() + " " + "MBs";
	DOWNLOAD_SIZE_HIFI_DP_MBs = dp_hifi.toPlainString() + " " + "MBs";
	DOWNLOAD_SIZE_PACS_DP_MBs = dp_pacs.toPlainString() + " " + "MBs";
	DOWNLOAD_SIZE_PACS_ICC_MBs = icc_pacs.toPlainString() + " " + "MBs";
	DOWNLOAD_SIZE_SPIRE_DP_MBs = dp_spire.toPlainString() + " " + "MBs";
	DOWNLOAD_SIZE_SPIRE_ICC_MBs = icc_spire.toPlainString() + " " + "MBs";
  }
  
  /**
   * The filters are run only for their effect on each item; their return value is ignored.
   */
  private long calculateDownloadSize(List<InstallItem> items, InstallItemFilter[] filters) {
	  // filter the items
	  for(InstallItem item : items) {
			for(InstallItemFilter filter : filters) {
			    filter.filter(item);
			}
	  }
      long size = 0;
      for(InstallItem item:items) {
        // Example: items of 10, 20 (already downloaded) and 30 (disabled) bytes give a size of 10.
        if(!item.isDownloaded() && item.getEnabled()) {
          size += item.getSize();
        }
      }
	  return size;
  }

  /**
   * Items of the direct subprojects come first, then the project's own. Nothing is deduplicated,
   * so an item reached twice is counted twice.
   */
  private List<InstallItem> collectProjectItems(String projectName, String trackNr, String buildNr, Repository repository) throws IOException {
	  
	  // get the project from the repository
      Project project = repository.getProject(projectName, trackNr, buildNr);
      
      // add subprojects
      List<InstallItem> items = new LinkedList<InstallItem>();
      // Only the subprojects returned by getProjects are visited; addLocalItems does not recurse
      // any deeper.
      Set<Project> subProjects = project.getProjects();
      for(Project subProject : subProjects) {
        addLocalItems(items,subProject);
      }
      
      // add local items
      addLocalItems(items,project);
      return items;
  }

  private void addLocalItems(List<InstallItem> list, Project project) throws IOException {
      Set<Module> modules = project.getModules();
      for(Module module : modules) {
        list.addAll(module.getInstallItems());
      }
  }
  
  private String stripQuotes(String value) {
	  // Strings of two characters or fewer come back unchanged, so "\"\"" keeps both quotes. A
	  // null value throws a NullPointerException here.
	  if (value.length() <= 2) {
		return value;
	  } else {
		// Each end is checked on its own, so "\"abc" becomes abc.
		if (value.charAt(0) == '"') {
	      value = value.substring(1);
		}
		if (value.charAt(value.length() -  1 ) == '"') {
		  value = value.substring(0, value.length() -1);
		}
		return value;
	  }
  }          
}
