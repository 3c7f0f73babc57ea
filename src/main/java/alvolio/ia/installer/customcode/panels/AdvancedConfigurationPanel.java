/*
 * Builds an installer panel where the user picks two writable directories, a maximum Java heap
 * size and whether source code is installed, and writes each choice into installer variables as
 * soon as it changes. The first call to setupUI reads any stored values and falls back to defaults
 * under the user home. It then measures physical RAM, fills the heap list from it, wires the
 * listeners and lays out the widgets; later calls only recheck the heap entry. Progress is gated
 * by enabling or disabling the Next button, since okToContinue always allows continuing. Operating
 * system and JVM bitness are detected once when the class loads and steer the file dialogs, path
 * encoding and heap limits.
 */
package alvolio.ia.installer.customcode.panels;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import alvolio.ia.installer.customcode.InstallerVariables;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Installer panel to configure the repository and local store locations, the java heap size
 * and whether the source code is installed.
 * A hint is shown for the heap size, based on the 32/64 bit architecture and the amount of ram.
 * Values up to 1024 MB are proposed for 32 bit and values up to 1.5 x ram are proposed for 64 bit.
 * The user can enter a custom value, which must lie between 512 MB and the largest proposed value.
 */
public class AdvancedConfigurationPanel extends CustomCodePanel {
  /** long serialVersionUID */
  private static final long serialVersionUID = 1L;
  /**
   * Read-only display of the chosen repository path; it changes only through setRepositoryDir, so
   * the field and the installer variable stay in step.
   */
  private JTextField repositoryText;
  private JTextField localStoreText;
  private JLabel repositoryLabel1;
  private JLabel repositoryLabel2;
  private JLabel localStoreLabel1;
  private JLabel localStoreLabel2;
  private JLabel maxHeapLabel;
  private JLabel mbsLabel;
  private JCheckBox sourceCodeCheckbox;
  /**
   * Holds the "Custom Size" string at index 0, followed by JavaHeapSizeItem entries in ascending
   * order; the last entry is read back as the upper bound for typed values.
   */
  private JComboBox maxHeapComboBox;
  private JButton buttonChooseRepositoryDir;
  private JButton buttonSetDefaultRepositoryDir;
  private JButton buttonChooseLocalStoreDir;
  private JButton buttonSetDefaultLocalStoreDir;
  
  /** Set once the UI has been built */
  private static boolean INITIALIZED = false;
  
  /** Minimum java heap size in MB */
  private static final int MIN_JAVA_HEAP_SIZE = 512;

  /** Maximum Java memory allowed for 32 bit JVM */
  private static final int MAX_JAVA_HEAP_SIZE_32_BIT = 1024;
  
  private CustomCodePanelProxy customCodePanelProxy;
  private GUIAccess guiAccess;
  /**
   * Created from the proxy in setupUI before any setter below runs; every listener writes the
   * user's choices through it.
   */
  private InstallerVariables installerVariables;
  
  private enum OperatingSystem {
      WIN, MAC, LINUX
  };
  private enum SystemArchitecture {
      BIT32, BIT64
  };
  
  /**
   * Set in the static block: "mac" in os.name gives MAC, "windows" gives WIN, and any other name
   * falls through to LINUX.
   */
  static OperatingSystem OS;
  
  static SystemArchitecture ARCH;
  
  static {
      // Substring tests on the lower-cased name, so "Mac OS X" or "Windows 10" both match; the mac
      // test runs first.
      final String operatingSystem = System.getProperty("os.name");
      if (operatingSystem.toLowerCase().contains("mac")) {
          OS = OperatingSystem.MAC;
      } else if (operatingSystem.toLowerCase().contains("windows")) {
          OS = OperatingSystem.WIN;
      } else {
          OS = OperatingSystem.LINUX;
      }
      // os.arch describes the running JVM, so a 32-bit JVM on a 64-bit machine gives BIT32; any
      // value containing "64", such as "amd64" or "x86_64", gives BIT64.
      final String osArch = System.getProperty("os.arch");
      if (osArch.indexOf("64") >= 0) {
          ARCH = SystemArchitecture.BIT64;
      } else {
          ARCH = SystemArchitecture.BIT32;
      }
  }
  
  /**
   * The first call builds all widgets and returns true. Any later call leaves the widgets and
   * stored values as they are and only disables Next when the heap entry cannot be used.
   */
  public boolean setupUI(CustomCodePanelProxy customCodePanelProxy) {
      if (INITIALIZED) {
          boolean maxHeapIsValid = true;
          // Index 0 is the placeholder, picked but not yet filled in. A negative index means the
          // editor holds typed text that matches no list entry, which is rejected when it is empty
          // or under 512.
          if (maxHeapComboBox.getSelectedIndex() == 0) {
              maxHeapIsValid = false;
        } else if (maxHeapComboBox.getSelectedIndex() < 0 && maxHeapComboBox.getEditor().getItem().toString().length() == 0) {
            // Invalid selection
            maxHeapIsValid = false;
        } else if (maxHeapComboBox.getSelectedIndex() < 0 && Integer.parseInt((String) maxHeapComboBox.getEditor().getItem()) < MIN_JAVA_HEAP_SIZE) {
            // Invalid selection
            maxHeapIsValid = false;
        }
        if (!maxHeapIsValid) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    guiAccess.setNextButtonEnabled(false);
                }
            });
        }
        return true;
    }
    this.customCodePanelProxy = customCodePanelProxy;
    installerVariables = new InstallerVariables(this.customCodePanelProxy);
    guiAccess = (GUIAccess)customCodePanelProxy.getService(GUIAccess.class);
    
    // "$/$" is the separator token in the installer's substitution, so the default resolves to a
    // folder under the user home on each platform; setRepositoryDir encodes chosen paths with the
    // same token.
    final String defaultRepositoryLocation = customCodePanelProxy.substitute("$USER_HOME$$/$.hcss.d$/$repository");
    String storedRepositoryDir = null;
    // A stored value is read only when the variable exists, and it is used below only if that
    // directory is writable; otherwise the default applies.
    if (installerVariables.isVariableDefined(installerVariables.getRepositoryCacheDirVariableName())) {
        storedRepositoryDir = installerVariables.getRepositoryCacheDir();
    }
    
    final String defaultLocalStoreLocation = customCodePanelProxy.substitute("$USER_HOME$$/$.hcss$/$lstore");
    String storedLocalStoreDir = null;
    if (installerVariables.isVariableDefined(installerVariables.getLocalStoreDirVariableName())) {
        storedLocalStoreDir = installerVariables.getLocalStoreDir();
    }
    
    // Measured once and used for both the list and the hint text; -1 means the size could not be
    // read.
    final int ram = getRAM();
    repositoryLabel1 = createLabel("Specify the local repository location. This is a common software and "
            + "documentation repository among all local HIPE installations that is used for installing common components.");
    repositoryLabel2 = createLabel("Local repository location: ");
    repositoryText = new JTextField(50);
    repositoryText.setFont(InstallerVariables.STANDARD_FONT);
    repositoryText.setEditable(false);
    // canWrite is false for a directory that does not exist, so a stored path that has since been
    // removed falls back to the default.
    if (storedRepositoryDir != null && new File(storedRepositoryDir).canWrite()) {
        setRepositoryDir(storedRepositoryDir);
    } else {
        setRepositoryDir(defaultRepositoryLocation);
    }
    buttonSetDefaultRepositoryDir = createButton("Restore Default", new ActionListener() {
        public void actionPerformed(ActionEvent arg0) {
            setRepositoryDir(defaultRepositoryLocation);
        }
    });
    buttonChooseRepositoryDir = createButton("Choose...", new ActionListener() {
        public void actionPerformed(ActionEvent arg0) {
            if (OS == OperatingSystem.MAC) {
                // On macOS this property makes the native FileDialog pick folders instead of
                // files; it is a JVM-wide setting and stays set after the dialog closes.
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
                final FileDialog fd = new FileDialog((Frame) null, "Select a directory", FileDialog.LOAD);
                fd.setDirectory(customCodePanelProxy.substitute("$USER_HOME$"));
                fd.setFilenameFilter(new FilenameFilter() {
                    public boolean accept(final File dir, final String name) {
                        return new File(dir, name).isDirectory();
                    }
                });
                fd.setVisible(true);
                // getFile returns null when the user cancels, in which case nothing is changed.
                final String filename = fd.getFile();
                final String dir = fd.getDirectory();
                final String path = dir + filename;
                if (filename != null) {
                    if (canWriteToDirectory(path)) {
                        setRepositoryDir(path);
                    } else {
                        final ZGStandardDialog alert = new ZGStandardDialog(
                                "Error selecting a directory",
                                "You do not have write permissions in this directory. Please select a different directory or use the default.");
                        alert.setAlertLevel(1);
                        alert.setDefaultButtonLabel("Accept");
                        alert.setCancelButtonVisible(false);
                        alert.setModal(true);
                        alert.setVisible(true);
                    }
                }
            } else {
                // Other platforms use Swing's chooser limited to directories, with hidden files
                // shown so that dot-named folders can be picked.
                final JFileChooser chooser = new JFileChooser(customCodePanelProxy.substitute("$USER_HOME$"));
                chooser.setDialogTitle("Select a directory");
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setFileHidingEnabled(false);
                if (chooser.showOpenDialog(AdvancedConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
                    final String path = chooser.getSelectedFile().getAbsolutePath();
                    if (canWriteToDirectory(path)) {
                        setRepositoryDir(path);
                    } else {
                        final ZGStandardDialog alert = new ZGStandardDialog(
                                "Error selecting a directory",
                                "You do not have write permissions in this directory. Please select a different directory or use the default.");
                        alert.setAlertLevel(1);
                        alert.setDefaultButtonLabel("Accept");
                        alert.setCancelButtonVisible(false);
                        alert.setModal(true);
                        alert.setVisible(true);
                    }
                }
            }
        }
        // Walks up to the nearest existing ancestor and tests that one, so a path not yet created
        // is accepted when its parent is writable; for "/home/u/new/sub" with only "/home/u"
        // present, "/home/u" is tested.
        private boolean canWriteToDirectory(final String path) {
            File file = new File(path);
            while (!file.exists()) {
                file = file.getParentFile();
            }
            return file.canWrite();
        }
    });
    // Local store
    localStoreLabel1 = createLabel("The local store is the main repository for data retrieved from the Alvolio Science Archive"
            + " and/or reprocessed with HIPE. It typically contains several GBs of data after some usage so you might want to"
            + " choose a proper location for it:");
    localStoreLabel2 = createLabel("Local store location: ");
    localStoreText = new JTextField(50);
    localStoreText.setFont(InstallerVariables.STANDARD_FONT);
    localStoreText.setEditable(false);
    // Same fallback as for the repository: a missing or unwritable stored path yields the default.
    if (storedLocalStoreDir != null && new File(storedLocalStoreDir).canWrite()) {
        setLocalStoreDir(storedLocalStoreDir);
    } else {
        setLocalStoreDir(defaultLocalStoreLocation);
    }
    buttonSetDefaultLocalStoreDir = createButton("Restore Default", new ActionListener() {
        public void actionPerformed(ActionEvent arg0) {
            setLocalStoreDir(defaultLocalStoreLocation);
        }
    });
    // Same dialog flow as the repository chooser, but the result goes to setLocalStoreDir.
    buttonChooseLocalStoreDir = createButton("Choose...", new ActionListener() {
        public void actionPerformed(ActionEvent arg0) {
            if (OS == OperatingSystem.MAC) {
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
                final FileDialog fd = new FileDialog((Frame) null, "Select a directory", FileDialog.LOAD);
                fd.setDirectory(customCodePanelProxy.substitute("$USER_HOME$"));
                fd.setFilenameFilter(new FilenameFilter() {
                    public boolean accept(final File dir, final String name) {
                        return new File(dir, name).isDirectory();
                    }
                });
                fd.setVisible(true);
                final String filename = fd.getFile();
                final String dir = fd.getDirectory();
                final String path = dir + filename;
                if (filename != null) {
                    if (canWriteToDirectory(path)) {
                        setLocalStoreDir(path);
                    } else {
                        final ZGStandardDialog alert = new ZGStandardDialog(
                                "Error selecting a directory",
                                "You do not have write permissions in this directory. Please select a different directory or use the default.");
                        alert.setAlertLevel(1);
                        alert.setDefaultButtonLabel("Accept");
                        alert.setCancelButtonVisible(false);
                        alert.setModal(true);
                        alert.setVisible(true);
                    }
                }
            } else {
                final JFileChooser chooser = new JFileChooser(customCodePanelProxy.substitute("$USER_HOME$"));
                chooser.setDialogTitle("Select a directory");
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setFileHidingEnabled(false);
                if (chooser.showOpenDialog(AdvancedConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
                    final String path = chooser.getSelectedFile().getAbsolutePath();
                    if (canWriteToDirectory(path)) {
                        setLocalStoreDir(path);
                    } else {
                        final ZGStandardDialog alert = new ZGStandardDialog(
                                "Error selecting a directory",
                                "You do not have write permissions in this directory. Please select a different directory or use the default.");
                        alert.setAlertLevel(1);
                        alert.setDefaultButtonLabel("Accept");
                        alert.setCancelButtonVisible(false);
                        alert.setModal(true);
                        alert.setVisible(true);
                    }
                }
            }
        }
        // Same nearest-existing-ancestor check as in the repository chooser.
        private boolean canWriteToDirectory(final String path) {
            File file = new File(path);
            while (!file.exists()) {
                file = file.getParentFile();
            }
            return file.canWrite();
        }
    });
    maxHeapComboBox = new JComboBox();
    maxHeapComboBox.setFont(InstallerVariables.STANDARD_FONT);
    // Not editable at first; selectMemory and the action listener enable editing only for a value
    // outside the list or when Custom Size is picked.
    maxHeapComboBox.setEditable(false);
    fillHeapSizeCombobox(maxHeapComboBox, ram);
    // The last item is always a JavaHeapSizeItem, because fillHeapSizeCombobox adds at least the
    // 512 entry after the placeholder. This bound is quoted in the hint and enforced on typed
    // input.
    final int maxRecommendedValue = ((JavaHeapSizeItem) maxHeapComboBox.getItemAt(maxHeapComboBox.getItemCount() - 1)).getMemory();
    mbsLabel = createLabel("MBs");
    String maxHeapLabelCustomMessage = "<html><P>A default java maximum heap size for the various HCSS applications (i.e. HIPE, etc.) should be specified.";
    // Proposed default: 512 when RAM is unknown, 1024 for a 32-bit JVM with 1536 MB or more, and
    // RAM minus 512 otherwise. For example, 8192 MB on 64 bit gives 7680.
    int valueToSet = MIN_JAVA_HEAP_SIZE;
    if (ram > -1) {
        if (ARCH == SystemArchitecture.BIT32 && ram >= 1536) {
            valueToSet = MAX_JAVA_HEAP_SIZE_32_BIT;
            maxHeapLabelCustomMessage += " Your computer has "
                    + ram
                    + " MBs of RAM but you are using a 32 bit Java version. "
                    + " You should not set more than "
                    + valueToSet
                    + " MBs. Higher values are not possible. ";
        } else if (ARCH == SystemArchitecture.BIT32 && ram < 1536) {
            // For example, 1024 MB on 32 bit proposes 512, while the list still reaches 1024.
            valueToSet = ram - MIN_JAVA_HEAP_SIZE;
            maxHeapLabelCustomMessage += " Your computer has " + ram
                    + " MBs of RAM, so you should not set more than " + valueToSet + " MBs."
                    + " Although values up to " + maxRecommendedValue
                    + " MBs are possible, they will" + " strongly reduce system performance due to memory swapping. ";
        } else {
            valueToSet = ram - MIN_JAVA_HEAP_SIZE;
            maxHeapLabelCustomMessage += " Your computer has " + ram
                    + " MBs of RAM, so you should not set more than " + valueToSet + " MB." + " Although higher values"
                    + " are possible, they will strongly reduce system performance due to memory swapping. ";
        }
    }
    maxHeapLabelCustomMessage += " Choose a value from the drop-down list or type your <B>Custom Size</B>"
            + " in units of MB (allowed values range from " + MIN_JAVA_HEAP_SIZE + " to "
            + maxRecommendedValue + ")</html>";
    maxHeapLabel = createLabel(maxHeapLabelCustomMessage);
    
    // A stored value replaces the proposal, except on 32 bit when it exceeds 1024; a stored 2048
    // on 32 bit is ignored and the proposal kept.
    if (installerVariables.isVariableDefined(installerVariables.getJavaVmMemoryMaxVariableName())) {
        final int memoryCache = Integer.parseInt(installerVariables.getJavaVmMemoryMax());
        if (ARCH == SystemArchitecture.BIT64 || memoryCache <= MAX_JAVA_HEAP_SIZE_32_BIT) {
            valueToSet = memoryCache;
        }
    }
    // Written at once so the variable is defined even if the list is never touched; a value such
    // as 7680 that matches no entry is shown as editable text.
    selectMemory(valueToSet);
    installerVariables.setJavaVmMemoryMax(valueToSet);
    // Picking a list entry locks the editor and stores its size. Picking the placeholder opens the
    // editor with empty text and blocks Next until digits are typed. The empty item matches no
    // index, so any event it fires falls through both branches.
    maxHeapComboBox.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent event) {
            if (maxHeapComboBox.getSelectedIndex() > 0) {
                maxHeapComboBox.setEditable(false);
                guiAccess.setNextButtonEnabled(true);
                installerVariables.setJavaVmMemoryMax(((JavaHeapSizeItem) maxHeapComboBox.getSelectedItem()).getMemory());
            } else if (maxHeapComboBox.getSelectedIndex() == 0) {
                maxHeapComboBox.setEditable(true);
                maxHeapComboBox.setSelectedItem("");
                guiAccess.setNextButtonEnabled(false);
            }
        }
    });
    // Attached to the editor's text component so each keystroke is checked, not only a committed
    // entry.
    maxHeapComboBox.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
        public void keyTyped(KeyEvent e) {
            char keyChar = e.getKeyChar();
            // Consuming non-digit characters keeps typed text to digits; pasted text is checked
            // below.
            if (!Character.isDigit(keyChar)) {
                e.consume();
            }
            // Deferred so the text read below already contains the key just typed, which keyTyped
            // sees before it is inserted.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    final String item = (String) maxHeapComboBox.getEditor().getItem();
                    if (item.length() > 0) {
                        final int value;
                        try {
                            value = Integer.parseInt(item);
                        } catch (NumberFormatException e) {
                            // Pasted text can hold other characters or too many digits.
                            guiAccess.setNextButtonEnabled(false);
                            return;
                        }
                        // Reads the bound again from the list's last entry.
                        final int maxRecommendedValue = ((JavaHeapSizeItem) maxHeapComboBox.getItemAt(maxHeapComboBox.getItemCount() - 1)).getMemory();
                        // A value above the bound is clamped: typing 20000 with a bound of 12288
                        // shows an alert, puts "12288" in the editor and stores 12288.
                        if (value > maxRecommendedValue) {
                            final String warning = "You have entered a value greater than " + maxRecommendedValue
                                    + ". Please enter a value between " + MIN_JAVA_HEAP_SIZE + " and " + maxRecommendedValue;
                            final ZGStandardDialog alert = new ZGStandardDialog("Error entering the java heap size",
                                    warning);
                            alert.setAlertLevel(1);
                            alert.setDefaultButtonLabel("Accept");
                            alert.setCancelButtonVisible(false);
                            alert.setModal(true);
                            alert.setVisible(true);
                            maxHeapComboBox.setSelectedItem(String.valueOf(maxRecommendedValue));
                            installerVariables.setJavaVmMemoryMax(maxRecommendedValue);
                            guiAccess.setNextButtonEnabled(true);
                        } else {
                            // Stored even when below 512, but Next stays disabled until the value
                            // reaches 512.
                            installerVariables.setJavaVmMemoryMax(value);
                            if (value >= MIN_JAVA_HEAP_SIZE) {
                                guiAccess.setNextButtonEnabled(true);
                            } else {
                                guiAccess.setNextButtonEnabled(false);
                            }
                        }
                    } else {
                        guiAccess.setNextButtonEnabled(false);
                    }
                }
            });
        }
        public void keyPressed(KeyEvent arg0) { }
        public void keyReleased(KeyEvent arg0) { }
    });
    // Checked by default, and the variable is written now so it holds true even if the box is
    // never clicked.
    sourceCodeCheckbox = new JCheckBox("<html>Would you like to have the source code installed?</html>", true);
    installerVariables.setInstallSource(sourceCodeCheckbox.isSelected());
    sourceCodeCheckbox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            installerVariables.setInstallSource(sourceCodeCheckbox.isSelected());
        }
    });
    sourceCodeCheckbox.setOpaque(false);
    sourceCodeCheckbox.setHorizontalAlignment(SwingConstants.LEFT);
    sourceCodeCheckbox.setFont(InstallerVariables.STANDARD_FONT);
    // Four-column grid. Each directory block has a full-width description, a label with its path
    // field, and a row where spacer labels in columns 0 and 1 push the two buttons into columns 2
    // and 3. The heap text, list with unit label and checkbox follow in rows 6 to 8.
    final JPanel p = new JPanel(new GridBagLayout());
    p.setOpaque(false);
    p.add(repositoryLabel1, new GridBagConstraints(0, 0, 4, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
    p.add(repositoryLabel2, new GridBagConstraints(0, 1, 1, 1, 0.5D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 4, 10), 0, 0));
    p.add(repositoryText, new GridBagConstraints(1, 1, 3, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
    p.add(new JLabel(" "), new GridBagConstraints(0, 2, 1, 1, 0.5D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 8, 0), 0, 0));
    p.add(new JLabel("                 "), new GridBagConstraints(1, 2, 1, 1, 2.0D, 1.0D,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 8, 0), 0, 0));
    p.add(buttonSetDefaultRepositoryDir, new GridBagConstraints(2, 2, 1, 1, 1.0D, 1.0D,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 10), 0, 0));
    p.add(buttonChooseRepositoryDir, new GridBagConstraints(3, 2, 1, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));
    p.add(localStoreLabel1, new GridBagConstraints(0, 3, 4, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
    p.add(localStoreLabel2, new GridBagConstraints(0, 4, 1, 1, 0.5D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 4, 10), 0, 0));
    p.add(localStoreText, new GridBagConstraints(1, 4, 3, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
    p.add(new JLabel(" "), new GridBagConstraints(0, 5, 1, 1, 0.5D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 8, 0), 0, 0));
    p.add(new JLabel("                 "), new GridBagConstraints(1, 5, 1, 1, 2.0D, 1.0D,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 8, 0), 0, 0));
    p.add(buttonSetDefaultLocalStoreDir, new GridBagConstraints(2, 5, 1, 1, 1.0D, 1.0D,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 10), 0, 0));
    p.add(buttonChooseLocalStoreDir, new GridBagConstraints(3, 5, 1, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));
    p.add(maxHeapLabel, new GridBagConstraints(0, 6, 4, 1, 0.5D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
    p.add(maxHeapComboBox, new GridBagConstraints(0, 7, 1, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 10), 0, 0));
    p.add(mbsLabel, new GridBagConstraints(1, 7, 3, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));
    p.add(sourceCodeCheckbox, new GridBagConstraints(0, 8, 4, 1, 1.0D, 1.0D, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
    add(p);
    // Set only after the panel is built, so later calls take the recheck path instead of building
    // a second set of widgets. The flag is static, so it is shared by every instance in the JVM.
    INITIALIZED = true;
    return true;
  }

  /**
   * Shows the raw path but stores it with the native separator replaced by "$/$": "/home/u/repo"
   * becomes "$/$home$/$u$/$repo", and on Windows "C:\data" becomes "C:$/$data".
   */
  private void setRepositoryDir(final String dir) {
      repositoryText.setText(dir);
      String variableValue;
      if (OS == OperatingSystem.WIN) {
          variableValue = dir.replace("\\", "$/$");
      } else {
          variableValue = dir.replace("/", "$/$");
      }
      installerVariables.setRepositoryCacheDir(variableValue);
  }
  
  /**
   * Same display and encoding as setRepositoryDir, stored in the local store variable.
   */
  private void setLocalStoreDir(final String dir) {
      localStoreText.setText(dir);
      String variableValue;
      if (OS == OperatingSystem.WIN) {
          variableValue = dir.replace("\\", "$/$");
      } else {
          variableValue = dir.replace("/", "$/$");
      }
      installerVariables.setLocalStoreDir(variableValue);
  }
  
  /**
   * Upper bound: 1.5 x RAM on 64 bit, and RAM capped at 1024 on 32 bit. When RAM is unknown it is
   * 8192 or 1024; a bound under 512 is raised to 2048.
   */
  private void fillHeapSizeCombobox(final JComboBox maxHeapComboBox, final int ram) {
      maxHeapComboBox.addItem("Custom Size");
      int maxRecommendedValue;
      if (ram > -1) {
          if (ARCH == SystemArchitecture.BIT64) {
              maxRecommendedValue = (int) (ram * 1.5);
          } else {
              if (ram <= MAX_JAVA_HEAP_SIZE_32_BIT) {
                  maxRecommendedValue = ram;
              } else {
                  maxRecommendedValue = MAX_JAVA_HEAP_SIZE_32_BIT;
              }
          }
      } else {
          // total physical memory is missing, choose some default values
          if (ARCH == SystemArchitecture.BIT64) {
              maxRecommendedValue = MIN_JAVA_HEAP_SIZE * 16;
          } else {
              maxRecommendedValue = MAX_JAVA_HEAP_SIZE_32_BIT;
          }
      }
      if (maxRecommendedValue < MIN_JAVA_HEAP_SIZE) {
          maxRecommendedValue = MIN_JAVA_HEAP_SIZE * 4;
      }
      // The step is 256 times counter, which is raised after each item is added. Steps are
      // therefore 256 up to 1536, 512 up to 3072, then 1024. A bound of 12288 gives 512, 768,
      // 1024, 1280, 1536, 2048, 2560, 3072, 4096, 5120 and so on up to 12288. The last entry is
      // the largest step value not above the bound.
      int counter = 1;
      for (int value = MIN_JAVA_HEAP_SIZE; value <= maxRecommendedValue; value+=MIN_JAVA_HEAP_SIZE / 2 * counter) {
          maxHeapComboBox.addItem(new JavaHeapSizeItem(value));
          if (value >= MIN_JAVA_HEAP_SIZE * 3) {
              counter = 2;
          }
          if (value >= MIN_JAVA_HEAP_SIZE * 6) {
              counter = 4;
          }
      }
  }
  
  /**
   * Index 0 is skipped because it is the placeholder string, not a JavaHeapSizeItem. An exact
   * match selects that entry; any other value opens the editor and shows the number as text,
   * leaving the index at -1.
   */
  private void selectMemory(int valueToSet) {
      boolean selected = false;
      for (int i = 1; i < maxHeapComboBox.getItemCount(); i++) {
          int memory = ((JavaHeapSizeItem)maxHeapComboBox.getItemAt(i)).getMemory();
          if (valueToSet == memory) {
              maxHeapComboBox.setSelectedIndex(i);
              maxHeapComboBox.setEditable(false);
              selected = true;
              break;
          }
      }
      if (!selected) {
          maxHeapComboBox.setEditable(true);
          maxHeapComboBox.setSelectedItem(String.valueOf(valueToSet));
      }
  }
  
  /**
   * Inner class containing the information of each heap size.
   */
  private class JavaHeapSizeItem {
    /**
     * Size in MB; toString renders it as shown in the list, for example "1536 MBs".
     */
    private int mem;

    JavaHeapSizeItem(int val) {
      mem = val;
    }

    public String toString() {
      return mem +" MBs";
    }

    public int getMemory() {
      return mem;
    }
  }

  /**
   * Returns total physical memory in whole MB, or -1 when no public getTotalPhysicalMemorySize is
   * declared on the runtime's bean class or invoking it fails.
   */
  private int getRAM() {
      OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
      // The lookup goes by name on the runtime's implementing class. setAccessible lets a public
      // method be invoked even when that class itself is not public; it is called on that method
      // alone, since from Java 9 on it throws for the class's private methods.
      for (Method method : operatingSystemMXBean.getClass().getDeclaredMethods()) {
          if (method.getName().equals("getTotalPhysicalMemorySize") && Modifier.isPublic(method.getModifiers())) {
              try {
                  method.setAccessible(true);
                  Object value = method.invoke(operatingSystemMXBean);
                  // Converts bytes to MB by integer division: 8589934592 bytes gives 8192.
                  return (int) (Long.valueOf(value.toString()) / 1048576);
              } catch (Exception e) {
                  // A failure is only logged; the loop goes on and the method ends with -1 unless
                  // another match succeeds.
                  System.out.println("Could not derive the amount of total physical memory because of: " + e.getMessage());
                  System.out.println("Could not derive the amount of total physical memory because the getTotalPhysicalMemorySize is not present or public");
              }
          }
      }
      return -1;
  }
  
  private JLabel createLabel(String text) {
      // Wrapping the text in html lets long descriptions wrap across lines inside the label.
      JLabel label = new JLabel("<html>" + text + "</html>");
      label.setOpaque(false);
      label.setFont(InstallerVariables.STANDARD_FONT);
      return label;
  }
  
  private JButton createButton(String text, ActionListener actionListener) {
      // The html wrapper lets the button text wrap, matching the labels.
      JButton button = new JButton("<html>" + text + "</html>");
      button.setFont(InstallerVariables.STANDARD_FONT);
      button.addActionListener(actionListener);
      return button;
  }

  public void panelIsDisplayed() { }

  /**
   * Always true; invalid heap input is blocked by the disabled Next button instead.
   */
  public boolean okToContinue() { return true; }

  public String getTitle() { return "Advanced Settings"; }
}
