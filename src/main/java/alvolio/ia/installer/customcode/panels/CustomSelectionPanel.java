/*
 * Builds an installer panel of checkboxes for choosing which feature packages to install, and
 * keeps the installer variable $CHOSEN_INSTALL_FEATURE_LIST$ in step with them. setupUI builds the
 * checkboxes once, attaches listeners that keep each ICC box tied to its DP box, and writes the
 * first list. After that, every listener rebuilds the whole list through setInstallSet. The common
 * package is always in the list, and the panel always lets the user continue.
 */
package alvolio.ia.installer.customcode.panels;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import alvolio.ia.installer.customcode.InstallerVariables;
import alvolio.ia.installer.customcode.ProjectSizes;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CustomSelectionPanel extends CustomCodePanel {

	private static final long serialVersionUID = 1L;

	private JCheckBox checkCommonDp;
	private JCheckBox checkDpHifi;
	private JCheckBox checkDpPacs;
	private JCheckBox checkIccPacs;
	private JCheckBox checkDpSpire;
	private JCheckBox checkIccSpire;

	/**
	 * Installer variable that receives the comma-separated feature list built by setInstallSet.
	 */
	private final String installSetVariableName = "$CHOSEN_INSTALL_FEATURE_LIST$";

	// this variable prevents the panel from being set up more than once.
	private static boolean INITIALIZED = false;

	public CustomSelectionPanel() {
		super();
	}

	@Override
	public boolean setupUI( final CustomCodePanelProxy ccpp) {

		// INITIALIZED is static, so it is shared by all instances. Once any instance has built its
		// UI, later calls on this or any other instance return at once, without adding components
		// or rewriting the variable.
		if (INITIALIZED) {
			return true;
		}
		String builtHipeTrackNr = ccpp.substitute("$TRACK_NR$");
		String builtHipeBuildNr = ccpp.substitute("$BUILD_NR$");
		// Labels show the track and build numbers joined by a dot, so track 14 and build 2 show as
		// "14.2".
		String builtHipeVersion = builtHipeTrackNr + "." + builtHipeBuildNr;
		Font fontDescriptionLabel = InstallerVariables.STANDARD_FONT;
		JLabel lblIntroDesc = new JLabel("<html>By choosing the installation packages marked as <B>DP</B> "
				+ "you will get all the general data processing software, applications and documentation for"
				+ " the corresponding instrument. These packages are intended for <B>general astronomers</B>.</html>");
		lblIntroDesc.setOpaque(false);
		lblIntroDesc.setFont(fontDescriptionLabel);
		JLabel lblIntroDesc2 = new JLabel("<html>By choosing the installation packages marked as <B>ICC</B> "
				+ "you will also get instrument-specific software. These packages are intended for "
				+ "expert users such as <B>calibration scientists</B>.</html>");
		lblIntroDesc2.setOpaque(false);
		lblIntroDesc2.setFont(fontDescriptionLabel);

		/* CheckBoxes */
		String label = "<html><B>Common DP</B> " + "Version: <B>" + builtHipeVersion + "</B>"
				+ " (Requires " + ProjectSizes.DOWNLOAD_SIZE_COMMON_MBs + " to be downloaded)" + "</html>";
		checkCommonDp = new JCheckBox(label);
		checkCommonDp.setFont(fontDescriptionLabel);
		checkCommonDp.setOpaque(false);
		// this checkbox is selected by default and unmodifiable in order to impose installation of
		// the common.
		checkCommonDp.setSelected(true);
		checkCommonDp.setEnabled(false);
		checkCommonDp.setHorizontalAlignment(SwingConstants.LEFT);

		label = "<html><B>HIFI (DP)</B>" + " Version: <B>" + builtHipeVersion + "</B>"
				+ " (Requires " + ProjectSizes.DOWNLOAD_SIZE_HIFI_DP_MBs + " extra to be downloaded)</html>";
		checkDpHifi = new JCheckBox(label);
		checkDpHifi.setFont(fontDescriptionLabel);
		checkDpHifi.setOpaque(false);
		checkDpHifi.setSelected(true);
		checkDpHifi.setHorizontalAlignment(SwingConstants.LEFT);
		checkDpHifi.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed( final ActionEvent ae) {
				// HIFI has no ICC partner, so its listener only rebuilds the list.
				setInstallSet(ccpp);
			}
		});
		label = "<html><B>PACS (DP)</B>" + " Version: <B>" + builtHipeVersion + "</B>"
				+ " (Requires " + ProjectSizes.DOWNLOAD_SIZE_PACS_DP_MBs + " extra)</html>";
		checkDpPacs = new JCheckBox(label);
		checkDpPacs.setFont(fontDescriptionLabel);
		checkDpPacs.setOpaque(false);
		checkDpPacs.setSelected(true);
		checkDpPacs.setHorizontalAlignment(SwingConstants.LEFT);
		checkDpPacs.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed( final ActionEvent ae) {
				// Clearing PACS DP also clears PACS ICC, because ICC is only offered on top of DP.
				// setSelected does not fire the ICC box's ActionListener, so the list is rebuilt
				// here.
				if ( !checkDpPacs.isSelected()) {
					checkIccPacs.setSelected(false);
				}
				setInstallSet(ccpp);
			}
		});

		label = "<html><B>PACS (ICC):</B> Intended for calibration scientists"
				+ " (Requires " + ProjectSizes.DOWNLOAD_SIZE_PACS_ICC_MBs + " extra to be downloaded)";
		checkIccPacs = new JCheckBox(label);
		checkIccPacs.setFont(fontDescriptionLabel);
		checkIccPacs.setOpaque(false);
		checkIccPacs.setHorizontalAlignment(SwingConstants.LEFT);
		checkIccPacs.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed( final ActionEvent ae) {
				// Selecting ICC forces DP on, the reverse of the rule in the DP listener, so
				// PACS_ICC never enters the list without PACS.
				if (checkIccPacs.isSelected()) {
					checkDpPacs.setSelected(true);
				}
				setInstallSet(ccpp);
			}
		});

		label = "<html><B>SPIRE (DP)</B>" + " Version: <B>" + builtHipeVersion + "</B>"
				+ " (Requires " + ProjectSizes.DOWNLOAD_SIZE_SPIRE_DP_MBs + " extra to be downloaded)</html>";
		checkDpSpire = new JCheckBox(label);
		checkDpSpire.setFont(fontDescriptionLabel);
		checkDpSpire.setOpaque(false);
		checkDpSpire.setSelected(true);
		checkDpSpire.setHorizontalAlignment(SwingConstants.LEFT);
		checkDpSpire.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed( final ActionEvent ae) {
				// This follows the same DP and ICC pairing as the PACS boxes.
				if ( !checkDpSpire.isSelected()) {
					checkIccSpire.setSelected(false);
				}
				setInstallSet(ccpp);
			}
		});

		label = "<html><B>SPIRE (ICC):</B> Intended for calibration scientists"
				+ " (Requires " + ProjectSizes.DOWNLOAD_SIZE_SPIRE_ICC_MBs + " extra to be downloaded)";
		checkIccSpire = new JCheckBox(label);
		checkIccSpire.setFont(fontDescriptionLabel);
		checkIccSpire.setOpaque(false);
		checkIccSpire.setHorizontalAlignment(SwingConstants.LEFT);
		checkIccSpire.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed( final ActionEvent ae) {
				if (checkIccSpire.isSelected()) {
					checkDpSpire.setSelected(true);
				}
				setInstallSet(ccpp);
			}
		});

		// This runs after every checkbox exists because setInstallSet reads them all. With DP
		// boxes selected and ICC boxes cleared, the first value is COMMON,HIFI,PACS,SPIRE.
		setInstallSet(ccpp);

		/* compose content panel */

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setOpaque(false);

		// Everything sits in one column, and the intro labels get twice the vertical weight of the
		// checkboxes. Row 4 is unused, and an empty GridBag row takes no space. Bottom insets of
		// 15 separate the groups, and a left inset of 20 indents each ICC box under its DP box.
		contentPanel.add(lblIntroDesc, new GridBagConstraints(0, 0, 1, 1, 1.0, 2.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(lblIntroDesc2, new GridBagConstraints(0, 1, 1, 1, 1.0, 2.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 15, 0), 0, 0));

		contentPanel.add(checkCommonDp, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 15, 0), 0, 0));

		contentPanel.add(checkDpHifi, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		contentPanel.add(checkDpPacs, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(checkIccPacs, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 20, 15, 0), 0, 0));

		contentPanel.add(checkDpSpire, new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(checkIccSpire, new GridBagConstraints(0, 8, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 20, 0, 0), 0, 0));

		this.add(contentPanel);

		INITIALIZED = true;

		return true;
	}

	/**
	 * Sets the chosen install feature list in accordance with the checkbox states.
	 * 
	 * @param ccp
	 */
	private void setInstallSet( final CustomCodePanelProxy ccp) {
		String select = "COMMON";

		if (checkDpHifi.isSelected()) {
			select += ",HIFI";
		}
		if (checkDpPacs.isSelected()) {
			select += ",PACS";
		}
		if (checkIccPacs.isSelected()) {
			select += ",PACS_ICC";
		}
		if (checkDpSpire.isSelected()) {
			select += ",SPIRE";
		}
		if (checkIccSpire.isSelected()) {
			select += ",SPIRE_ICC";
		}

		ccp.setVariable(installSetVariableName, select);
	}

	@Override
	public void panelIsDisplayed() {

	}

	/**
	 * There is nothing to validate, because the listeners keep the variable current while the user
	 * clicks.
	 */
	@Override
	public boolean okToContinue() {
		return true;
	}

	@Override
	public String getTitle() {
		return "Choose Installation Features";
	}
}
