package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.VariableAccess;

import java.awt.Color;
import java.awt.Font;

/**
 * All variable names are declared as private constants.
 * A variable is accessible by a public getter method. Whenever a value
 * is set, there is a correspondent setter method. All setter methods have a
 * signature from 'Object'. In this case there are no assumptions regarding
 * the type. The method that finally calls 'VariableAccess.setVariable(String name,Object value)'
 * should know what value is expected.
 * <p><b>PURPOSE OF THIS CLASS</b>
 * <p>IA vars are - by default - public. That's not a good encapsulation.
 * This class intends to be the IA var provider.
 * <p><b>RESPONSABILITIES OF THIS CLASS</b>
 * <p>This class is able to access all IA vars.
 * <p>This class is able to set the value of a public IA var.
 * 
 * @see VariableAccess
 */
public class InstallerVariables {

  //------------------------------
  // PAL VARIABLE NAMES AND VALUES
  //------------------------------

  private static final String SPIRE_COMPONENT_LOCATIONS = "SPIRE_COMPONENT_LOCATIONS";
  private static final String PACS_COMPONENT_LOCATIONS = "PACS_COMPONENT_LOCATIONS";
  private static final String HIFI_COMPONENT_LOCATIONS = "HIFI_COMPONENT_LOCATIONS";
  private static final String COMMON_COMPONENT_LOCATIONS = "COMMON_COMPONENT_LOCATIONS";
  private static final String USER_HOME = "USER_HOME";
  private static final String PATH_SEPARATOR = "/";

  //---------------------------------
  // PAL INSTALL SETTINGS VARIABLE NAMES
  //---------------------------------

  private static final String REPOSITORY_CACHE_DIR = "ia_installer.cacheDir";
  /**
   * Dotted names like this one are passed to the installer exactly as written; only the "$...$"
   * wrapper is added.
   */
  private static final String LOCAL_STORE_DIR = "hcss.ia.pal.pool.lstore.dir";
  private static final String JAVA_VM_MEMORY_MAX = "java.vm.memory.max";
  private static final String JAVA_VM_VERSION = "JAVA_VM_VERSION";
  private static final String PROXY_HOST = "proxyHost";
  private static final String PROXY_PORT = "proxyPort";
  private static final String PROXY_USER = "proxyUser";
  private static final String PROXY_PASSWORD = "proxyPassword";
  private static final String INSTALL_SOURCE = "installSource";	
  private static final String TRACK_NR="TRACK_NR";
  private static final String BUILD_NR="BUILD_NR";
  private static final String HIPE_VERSION="HIPE_VERSION";
  private static final String CHOSEN_INSTALL_FEATURE_LIST="CHOSEN_INSTALL_FEATURE_LIST";
  private static final String USER_RELEASE_BUILD_NR_NO_SPACE = "USER_RELEASE_BUILD_NR_NO_SPACE";
  private static final String USER_INSTALL_DIR="USER_INSTALL_DIR";

  //--------------------------------------
  // OPTIONS or MANDATORY CONVENTIONS
  //--------------------------------------

  /**
   * This class provides some instances which are used to pre-configure a
   * fininte number of graphical components - as buttons, combo boxes ...
   * </p>
   * <p>
   * Those instances are usally adequate for a Look&Feel - different than the
   * default one - which by default does some limb operation over colors. Dark
   * buttons in a dark background of IA Graphical Editor is an good
   * illustration.
   * </p>
   * <p>
   * Methods creating graphical components in IA Graphical Editor should
   * properly pick those defaults.
   * </p>
   */
  public static final Font STANDARD_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
  /**
   * Colours shared by installer panels so enabled and disabled widgets look alike whatever the
   * Look&Feel does to them.
   */
  public static final Color DISABLED_BACKGROUND_COLOR = Color.LIGHT_GRAY;
  public static final Color DISABLED_FOREGROUND_COLOR = Color.GRAY;
  public static final Color ENABLED_BACKGROUND_COLOR = Color.WHITE;
  public static final Color ENABLED_FOREGROUND_COLOR = Color.BLACK;

  /**
   * Every read and write goes through this instance, and no method checks it for null, so the
   * constructor must be given a non-null VariableAccess.
   */
  private VariableAccess va; // The single source IAvariable program

  /**
   * Constructor sets the arguments to class variables.
   *
   * @param va VariableAccess class that provides access to installer variables.
   */
  public InstallerVariables(VariableAccess va) {
    this.va = va;
  }

  /**
   * Builds the "$NAME$" form that VariableAccess.substitute resolves; every getter and setVariable
   * pass names through here, so callers give bare names without dollar signs.
   */
  private static String wrapIAVariable(String variableName) {
    return "$" + variableName + "$";
  }

  //----------------------------------------------
  // MANDATORY CONVENTIONS
  //----------------------------------------------

  // PAL VARS
  
  public String getUserInstallDir() {
    return va.substitute(wrapIAVariable(USER_INSTALL_DIR));
  }
  
  /**
   * These PAL getters are read-only, with no setter or name accessor, so the values can only be
   * changed through setVariable with the bare name.
   */
  public String getTrackNr() {
    return va.substitute(wrapIAVariable(TRACK_NR));
  }
  public String getBuildNr() {
    return va.substitute(wrapIAVariable(BUILD_NR));
  }
  public String getChosenInstallFeatureList() {
    return va.substitute(wrapIAVariable(CHOSEN_INSTALL_FEATURE_LIST));
  }
  public String getHipeVersion() {
    return va.substitute(wrapIAVariable(HIPE_VERSION));
  }
  public String getUserReleaseBuildNrNoSpace() {
    return va.substitute(wrapIAVariable(USER_RELEASE_BUILD_NR_NO_SPACE));
  }
  // PAL INSTALL SETTINGS - VARS

  /**
   * Returns the value of the install setting variable.
   *
   * @see VariableAccess for more details.
   */
  public String getRepositoryCacheDir() {
    return va.substitute(wrapIAVariable(REPOSITORY_CACHE_DIR));
  }
  /**
   * Sets the value of the install setting variable.
   *
   * @see VariableAccess for more details.
   */
  public Object setRepositoryCacheDir(Object argument) {
    return setVariable(REPOSITORY_CACHE_DIR, argument);
  }
  /**
   * Returns the name of the install setting variable.
   *
   * @see VariableAccess for more details.
   */
  public String getRepositoryCacheDirVariableName() {
    return REPOSITORY_CACHE_DIR;
  }

  /**
   * Returns the value of the install setting variable.
   *
   * @see VariableAccess for more details.
   */
  public String getLocalStoreDir() {
    return va.substitute(wrapIAVariable(LOCAL_STORE_DIR));
  }
  /**
   * Sets the value of the install setting variable.
   *
   * @see VariableAccess for more details.
   */
  public Object setLocalStoreDir(Object argument) {
    return setVariable(LOCAL_STORE_DIR, argument);
  }
  /**
   * Returns the name of the install setting variable.
   *
   * @see VariableAccess for more details.
   */
  public String getLocalStoreDirVariableName() {
    return LOCAL_STORE_DIR;
  }

  /**
   * Returns the value of the install setting variable.
   *
   * @see VariableAccess for more details.
   */
  public String getJavaVmMemoryMax() {
    return va.substitute(wrapIAVariable(JAVA_VM_MEMORY_MAX));
  }
  /**
   * Sets/modifies the value of the install setting variable.
   *
   * @see VariableAccess for more details.
   */
  public Object setJavaVmMemoryMax(Object argument) {
    return setVariable(JAVA_VM_MEMORY_MAX, argument);
  }

  /**
   * Returns the name of the install setting variable.
   *
   * @see VariableAccess for more details.
   */
  public String getJavaVmMemoryMaxVariableName() {
    return JAVA_VM_MEMORY_MAX;
  }

  public String getJavaVmVersion() {
    return va.substitute(wrapIAVariable(JAVA_VM_VERSION));
  }
  public String getProxyHost() {
    return va.substitute(wrapIAVariable(PROXY_HOST));
  }
  public Object setProxyHost(Object argument) {
	return setVariable(PROXY_HOST, argument);
  }
  public String getProxyHostVariableName() {
    return PROXY_HOST;
  }

  public String getProxyUser() {
	return va.substitute(wrapIAVariable(PROXY_USER));
  }
  public Object setProxyUser(Object argument) {
	return setVariable(PROXY_USER, argument);
  }
  public String getProxyUserVariableName() {
    return PROXY_USER;
  }
  public String getProxyPort() {
    return va.substitute(wrapIAVariable(PROXY_PORT));
  }  
  public Object setProxyPort(Object argument) {
	return setVariable(PROXY_PORT, argument);
  }
  public String getProxyPortVariableName() {
    return PROXY_PORT;
  }

  /**
   * Returns the substituted value as plain text, so anything that logs this result exposes the
   * password.
   */
  public String getProxyPassword() {
	return va.substitute(wrapIAVariable(PROXY_PASSWORD));
  }
  public Object setProxyPassword(Object argument) {
	return setVariable(PROXY_PASSWORD, argument);
  }
  public String getProxyPasswordVariableName() {
    return PROXY_PASSWORD;
  }

  public String getInstallSource() {
    return va.substitute(wrapIAVariable(INSTALL_SOURCE));
  }
  public Object setInstallSource(Object argument) {
    return setVariable(INSTALL_SOURCE, argument);
  }
  public String getInstallSourceVariableName() {
    return INSTALL_SOURCE;
  }
  
  // PAL VARS
  public String getSpireComponentLocations() {
    return va.substitute(wrapIAVariable(SPIRE_COMPONENT_LOCATIONS));
  }   
  public String getPacsComponentLocations() {
    return va.substitute(wrapIAVariable(PACS_COMPONENT_LOCATIONS));
  }   
  public String getHifiComponentLocations() {
    return va.substitute(wrapIAVariable(HIFI_COMPONENT_LOCATIONS));
  }   
  public String getCommonComponentLocations() {
    return va.substitute(wrapIAVariable(COMMON_COMPONENT_LOCATIONS));
  } 
  public String getUserHomeHcss() {
    // Substitutes a composite string, so both USER_HOME and the "/" entry are wrapped as variables
    // and then ".hcss" is appended. For a USER_HOME of /home/u this gives /home/u/.hcss, assuming
    // the "/" variable resolves to a slash.
    return va.substitute(wrapIAVariable(USER_HOME) + wrapIAVariable(PATH_SEPARATOR) + ".hcss");
  } 
  
  /**
   * The name is wrapped before setting, so the installer variable is stored under "$NAME$". The
   * value goes through untyped, and the caller must pass the type the installer expects.
   */
  public Object setVariable(String variableName, Object argument) {
    return va.setVariable(wrapIAVariable(variableName), argument);
  }

  /**
   * We guarantee a non-null, non-empty, not 'NULL' value.
   *
   * @param  variableName  A String gate to IA var value
   * @return  The verification result 
   */
  public boolean isVariableDefined(String variableName) {
	  variableName = wrapIAVariable(variableName);
	  // Calls substitute three times on the same wrapped name; null is checked first so the equals
	  // calls that follow never run on null. Empty text and any casing of "NULL" both count as
	  // undefined.
	  return (va.substitute(variableName) != null && !va.substitute(variableName).equals("") && !va.substitute(variableName).equalsIgnoreCase("NULL"));
  }

  /**
   * Gives the same result as the typed getters for any bare variable name, for names that have no
   * dedicated accessor.
   */
  public String getVariable(String variableName) {
    return va.substitute(wrapIAVariable(variableName));
  }
}
