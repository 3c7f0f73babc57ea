package alvolio.ia.installer.customcode.panels;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import alvolio.ia.installer.customcode.InstallerVariables;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This panel is used to set several I.A. variables holding proxy properties (host, port,
 * user name and password).
 */
public class ProxySettingsPanel extends CustomCodePanel {

	/**
	 * The four text fields are filled from installer variables and write back to them on every
	 * keystroke; "NULL" marks an unused proxy value.
	 */
	private static final long serialVersionUID = 1L;

	private JTextField proxyHostText;
	private JTextField proxyPortText;
	private JTextField proxyUserText;
	private JTextField proxyPassText;
	
	private JLabel proxyHostLabel;
	private JLabel proxyPortLabel;
	private JLabel proxyUserLabel;
	private JLabel proxyPassLabel;
	private JCheckBox checkProxyRequired;
	private JLabel labelProxyInfo;
	
	/**
	 * Static, so it stays true for every instance in the JVM; once set, later setupUI calls only
	 * re-check the Next button and never rebuild the panel.
	 */
	private static boolean INITIALIZED = false;

	private CustomCodePanelProxy customCodePanelProxy;
	
	private GUIAccess guiAccess;
	
	private InstallerVariables installerVariables;
	
	
	/**
	 * This method is responsible for creating all GUI objects which will appear on the panel.
	 * 
	 * @param customCodePanelProxy provides access to CustomCodePanel functionality 
	 * @return <code>TRUE</code>
	 */
	public boolean setupUI(CustomCodePanelProxy customCodePanelProxy) {
		
		// A second call finds the fields already built, so the check below is the only work left
		// to do.
		if(INITIALIZED) {
			this.checkNextButton();
			// the setupUI method can be invoked again if there is a step back; only the
			// next button status needs to be re-considered
			return true;
		}

		this.customCodePanelProxy = customCodePanelProxy;
		this.installerVariables = new InstallerVariables(this.customCodePanelProxy);
		this.guiAccess = (GUIAccess)this.customCodePanelProxy.getService(GUIAccess.class);
		
		// The label stays non-opaque so the installer's panel background shows through.
		labelProxyInfo = new JLabel("<html>This installer needs access to the Internet to download "
				+ "and install the selected packages. If you are behind a proxy server you might "
				+ "need to set up proxy related properties. If you are not sure contact your "
				+ "system administrator. If you are a home user you probably do not need to do "
				+ "this step.</html>");
		labelProxyInfo.setOpaque(false);
		labelProxyInfo.setFont(InstallerVariables.STANDARD_FONT);
		proxyHostLabel = this.createLabel("Host:");
		proxyHostText = this.createTextField(this.installerVariables.getProxyHostVariableName());
		proxyPortLabel = this.createLabel("Port:");
		proxyPortText = this.createTextField(this.installerVariables.getProxyPortVariableName());
		proxyUserLabel = this.createLabel("Username:");
		proxyUserText = this.createTextField(this.installerVariables.getProxyUserVariableName());
		proxyPassLabel = this.createLabel("Password:");
		proxyPassText = this.createTextField(this.installerVariables.getProxyPasswordVariableName());
		
		checkProxyRequired = new JCheckBox("Define proxy properties", false);
		checkProxyRequired.setFont(InstallerVariables.STANDARD_FONT);
		checkProxyRequired.setOpaque(false);
		checkProxyRequired.setHorizontalAlignment(SwingConstants.LEFT);
		
		// select the checkbox only if all the proxy properties already have values
		if(!proxyHostText.getText().equals("") && !proxyPortText.getText().equals("")
				&& !proxyUserText.getText().equals("") && !proxyPassText.getText().equals("")) {
			checkProxyRequired.setSelected(true);
		}
		
		// Unticking enables Next and clears the variables to "NULL". Ticking disables Next until a
		// keystroke finds all four fields filled.
		checkProxyRequired.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if(!checkProxyRequired.isSelected()) {
					guiAccess.setNextButtonEnabled(true);
					disableInputFields();
				} else if(checkProxyRequired.isSelected()){
					guiAccess.setNextButtonEnabled(false);
					enableInputFields();
				}
			}
		});
		
		// The 30-pixel bottom inset separates the info text and the checkbox from the field grid
		// below.
		Insets topInsets = new Insets(0, 0, 30, 0);
		Insets normalInsets = new Insets(0, 0, 10, 0);
		// host and user text fields have a bigger right inset
		Insets bigRightInsets = new Insets(0, 0, 10, 30); 
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		
		// The info text and the checkbox span all four columns; the rows below hold label/field
		// pairs, with host and port sharing one row and user and password sharing the next.
		panel.add(labelProxyInfo, new GridBagConstraints(0, 0, 4, 1, 1.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.BOTH, topInsets, 0, 0));
		
		panel.add(checkProxyRequired, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.BOTH, topInsets, 0, 0));
		
		panel.add(proxyHostLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.BOTH, normalInsets, 0, 0));
		
		panel.add(proxyHostText, new GridBagConstraints(1, 2, 1, 1, 2.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, bigRightInsets, 0, 0));
		
		panel.add(proxyPortLabel, new GridBagConstraints(2, 2, 1, 1, 1.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.BOTH, normalInsets, 0, 0));
		
		panel.add(proxyPortText, new GridBagConstraints(3, 2, 1, 1, 2.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, normalInsets, 0, 0));
		
		panel.add(proxyUserLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.BOTH, normalInsets, 0, 0));
		
		panel.add(proxyUserText, new GridBagConstraints(1, 3, 1, 1, 2.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, bigRightInsets, 0, 0));
		
		panel.add(proxyPassLabel, new GridBagConstraints(2, 3, 1, 1, 1.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.BOTH, normalInsets, 0, 0));
		
		panel.add(proxyPassText, new GridBagConstraints(3, 3, 1, 1, 2.0, 1.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, normalInsets, 0, 0));

		// This empty label takes a vertical weight of 4.0, so the extra height goes to it and the
		// fields stay near the top.
		panel.add(new JLabel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 4.0, 
	      		  GridBagConstraints.WEST, GridBagConstraints.BOTH, normalInsets, 0, 0));
		
		this.add(panel);
		
		// enable the input fields if all the proxy variables already have values
		this.checkInputFields();
		this.checkNextButton();
		
		// This is set last, so an exception thrown earlier leaves it false and the next call
		// builds the panel again.
		INITIALIZED = true;

		return true;
	}

	/**
	 * This method is used to determine if the Next button must be enabled or disabled. The method
	 * really matters only when the user does not wish to set the network properties. 
	 */
	private void checkNextButton() {
		
		// Next is enabled when the proxy is not wanted or when all four fields are filled. The
		// call is queued on the event thread, so it runs after setupUI returns.
		if( (!proxyHostText.getText().equals("") && !proxyPortText.getText().equals("")
				&& !proxyUserText.getText().equals("") && !proxyPassText.getText().equals("")
			 ) || 
			checkProxyRequired.isSelected() == false ) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					guiAccess.setNextButtonEnabled(true);
				}});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					guiAccess.setNextButtonEnabled(false);
				}});
		}
	}
	
	/**
	 * This method is used to create a (input) text field and to initialize it with the value of
	 * an I.A. installer variables.
	 * 
	 * @param iaVariable the I.A. variable name whose (value) will initialize the input text
	 * @return the text field
	 */
	private JTextField createTextField(final String iaVariable) {
		
		// The field is 20 columns wide. It is cleared and disabled first, and the stored value is
		// applied only at the end, after the listener is attached.
		final JTextField text = new JTextField(20);
		text.setFont(InstallerVariables.STANDARD_FONT);
		this.disableTextField(text); // by default the field is disabled; it will be re-enabled only if the respective check box is selected
		
		// Every field shares the same all-four-filled test for Next, so typing in any one field
		// re-evaluates the whole form.
		text.addKeyListener(new KeyListener() {
			@Override public void keyPressed(KeyEvent ke) { }
			@Override public void keyReleased(KeyEvent ke) { }
			@Override
			public void keyTyped(KeyEvent ke) {
				// need to invoke it in this way because the keytype event might fire too early
				// in which case the string in the input box is not yet set when the handler executes
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Each keystroke stores the current text, even partial or emptied text, in
						// that field's variable.
						installerVariables.setVariable(iaVariable, text.getText());
						// if none of the text fields are empty enable the NEXT button 
						// otherwise disable it. 
						if(!proxyHostText.getText().equals("") && !proxyPortText.getText().equals("")
								&& !proxyUserText.getText().equals("") && !proxyPassText.getText().equals("")) {
							guiAccess.setNextButtonEnabled(true);
						} else {
							guiAccess.setNextButtonEnabled(false);
						}
					}});
			}
		});
		
		String variable = this.installerVariables.getVariable(iaVariable);
		// The text "NULL" (in any case) counts as unset, matching the marker written by
		// disableInputFields.
		if(variable != null && !variable.equals("") && !variable.equalsIgnoreCase("NULL")) {
			text.setText(variable);
		}
		
		return text;
	}

	/**
	 * This method enables the input fields if all the proxy properties have values.
	 */
	private void checkInputFields() {
		
		// Any null, empty or "NULL" proxy value turns this false.
		boolean allValuesSet = true;
		
		String[] fields = { 
				this.installerVariables.getProxyHost(),
				this.installerVariables.getProxyPort(),
				this.installerVariables.getProxyUser(),
				this.installerVariables.getProxyPassword()
		};
		
		for(String field : fields) {
			if(field == null || field.equals("") || field.equalsIgnoreCase("NULL")) {
				allValuesSet = false;
			}
		}
		
		if(allValuesSet) {
			this.enableInputFields();
		}
	}

	/**
	 * This is a helper method to create a label object.
	 * @param text the text of the label
	 * @return a label object
	 */
	private JLabel createLabel(String text) {
		
		JLabel label = new JLabel(text);
		label.setFont(InstallerVariables.STANDARD_FONT);
		this.disableLabel(label); // by default the field is disabled; it will be re-enabled only if the respective check box is selected
		
		return label;
	}
	
	/**
	 * This method enables the labels and input fields related to proxy properties.
	 */
	private void enableInputFields() {
		
		this.enableLabel(proxyHostLabel);
		this.enableTextField(proxyHostText);
		this.enableLabel(proxyPortLabel);
		this.enableTextField(proxyPortText);
		this.enableLabel(proxyUserLabel);
		this.enableTextField(proxyUserText);
		this.enableLabel(proxyPassLabel);
		this.enableTextField(proxyPassText);
	}
	
	/**
	 * This method disables the labels and input fields related to proxy properties. 
	 */
	private void disableInputFields() { 
		
		// Each field is cleared, and its variable is reset to "NULL" rather than "", so later
		// reads treat the proxy as unset.
		this.disableLabel(proxyHostLabel);
		this.disableTextField(proxyHostText);
		this.installerVariables.setProxyHost("NULL");// clean up this field because it won't be used during installation

		this.disableLabel(proxyPortLabel);
		this.disableTextField(proxyPortText);
		this.installerVariables.setProxyPort("NULL");// clean up this field because it won't be used during installation

		this.disableLabel(proxyUserLabel);
		this.disableTextField(proxyUserText);
		this.installerVariables.setProxyUser("NULL");// clean up this field because it won't be used during installation

		this.disableLabel(proxyPassLabel);
		this.disableTextField(proxyPassText);
		this.installerVariables.setProxyPassword("NULL");// clean up this field because it won't be used during installation
	}
	
	/**
	 * Disabling also erases the text, so re-enabling later shows empty fields, not the earlier
	 * values.
	 */
	private void disableTextField(JTextField field) {
		// by default the field is cleared, disabled and has a certain color; 
		// it will be re-enabled only if the respective check box is selected
		field.setText("");
		field.setEnabled(false);
		field.setBackground(InstallerVariables.DISABLED_BACKGROUND_COLOR);
	}
	
	private void enableTextField(JTextField field) {
		field.setEnabled(true);
		field.setBackground(InstallerVariables.ENABLED_BACKGROUND_COLOR);
	}
	
	private void disableLabel(JLabel label) {
		label.setForeground(InstallerVariables.DISABLED_FOREGROUND_COLOR);
	}
	
	private void enableLabel(JLabel label) {
		label.setForeground(InstallerVariables.ENABLED_FOREGROUND_COLOR);
	}
	
	/**
	 * This method is an implementation of the parent class abstract method. It is not doing anything
	 * right now. 
	 */
	public void panelIsDisplayed() { }

	/** 
	 * This method is an implementation of the of the parent class abstract method. It is currently
	 * always returning <code>TRUE</code>.
	 */
	public boolean okToContinue() {
		
		return true;
	}
	
	/** 
	 * This method is an implementation of the parent class abstract method. It returns the title
	 * of the panel.
	 */	
	public String getTitle() {	
		
		return "Proxy Settings" ;
	}

}
