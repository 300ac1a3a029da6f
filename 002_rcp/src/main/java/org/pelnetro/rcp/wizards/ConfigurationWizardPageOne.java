/*
 * Keystore-choice page that carries only a name, title, description and image; its createControl
 * adds no widgets, so the page shows no content of its own.
 */
package org.pelnetro.rcp.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.pelnetro.rcp.tools.GUIIcons;

public class ConfigurationWizardPageOne extends WizardPage implements IWizardPage {

  protected ConfigurationWizardPageOne() {
    super("Existing User Keystore");
    setTitle("User keystore");
    setDescription("Please select an existing keystore or create a new one.");
    setImageDescriptor(GUIIcons.WIZARD_SIGN_IMG);
  }

  public void createControl(Composite parent) {
  }
}
