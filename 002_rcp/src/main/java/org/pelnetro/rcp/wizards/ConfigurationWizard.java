/*
 * Single-page configuration wizard whose finish step only returns true, letting the dialog close.
 * The page field is public for other code to reach, and it stays null until addPages runs.
 */
package org.pelnetro.rcp.wizards;

import org.eclipse.jface.wizard.Wizard;

// -----------------------------------------------------------------------------
// Classes
// -----------------------------------------------------------------------------
public class ConfigurationWizard extends Wizard {

    public ConfigurationWizardPageOne one;

    public boolean performFinish() {

        return true;
    }

    /**
     * Constructor for ConfigurationWizard.
     */
    public ConfigurationWizard() {
        setWindowTitle("pelneTro configuration wizard");
        setNeedsProgressMonitor(true);
    }

    /**
     * Adding the page to the wizard.
     */
    public void addPages() {
        one = new ConfigurationWizardPageOne();
        addPage(one);
    }
}
