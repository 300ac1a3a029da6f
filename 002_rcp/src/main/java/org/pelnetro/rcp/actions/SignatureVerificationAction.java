/*
 * Defines a workbench action whose constructor sets its id, label, tooltip and signature icon;
 * running it only shows an information message through the PelneTroManager UI, and dispose() does
 * nothing.
 */
package org.pelnetro.rcp.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.rcp.tools.GUIIcons;

public class SignatureVerificationAction extends Action implements ActionFactory.IWorkbenchAction {


	public SignatureVerificationAction() {
		super();
		setId("SignatureVerificationAction");
		setText("Signature Verification");
		setToolTipText("Verify the document signature");
		setImageDescriptor(GUIIcons.SIGNATURE_ICON);
	}

	public void run() {
		PelneTroManager.getInstance().getUI().infoMessage("launch signature Verification Editor");
	}

	public void dispose() {
	}

}
