package org.pelnetro.rcp;

import java.util.ArrayList;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.KeystoreEntry;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.actions.SignatureVerificationAction;
import org.pelnetro.rcp.perspective.CertificateStorePerspective;
import org.pelnetro.rcp.statusline.OpenOfficeStatus;
import org.pelnetro.rcp.statusline.TokenStatus;
import org.pelnetro.rcp.tools.RCPGUI;
import org.pelnetro.rcp.wizards.ExportKeysCertificatesWizard;
import org.pelnetro.rcp.wizards.ImportKeysCertificatesWizard;
import org.pelnetro.rcp.wizards.NewCertificateWizard;

/**
 * Menus File, Certificates and Window, the signature verification on the tool bar, the office
 * and token indicators on the status line.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IWorkbenchAction exitAction;
	private IWorkbenchAction preferencesAction;
	private IWorkbenchAction verifyAction;
	private Action newCertAction;
	private Action importAction;
	private Action exportAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	protected void makeActions(final IWorkbenchWindow window) {
		exitAction = ActionFactory.QUIT.create(window);
		register(exitAction);
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
		// the workbench's refresh (F5), which the documents view handles
		register(ActionFactory.REFRESH.create(window));
		verifyAction = new SignatureVerificationAction();
		register(verifyAction);
		newCertAction = new WizardAction(window, "New certificate...", () -> new NewCertificateWizard());
		importAction = new WizardAction(window, "Import...", () -> new ImportKeysCertificatesWizard());
		exportAction = new WizardAction(window, "Export...", () -> {
			String[] aliases = selectedAliases(window);
			if (aliases.length == 0) {
				RCPGUI.infoMessage("Export Keys/Certificates", "No certificate to export");
				return null;
			}
			return new ExportKeysCertificatesWizard(aliases);
		});
	}

	protected void fillMenuBar(IMenuManager menuBar) {
		IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		fileMenu.add(exitAction);

		MenuManager certMenu = new MenuManager("&Certificates", "certificates");
		certMenu.add(newCertAction);
		certMenu.add(importAction);
		certMenu.add(exportAction);

		MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
		MenuManager perspectiveMenu = new MenuManager("Open Perspective", "openPerspective");
		perspectiveMenu.add(ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window));
		MenuManager viewMenu = new MenuManager("Show View", "showView");
		viewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
		windowMenu.add(perspectiveMenu);
		windowMenu.add(viewMenu);
		windowMenu.add(new Separator());
		windowMenu.add(preferencesAction);

		menuBar.add(fileMenu);
		menuBar.add(certMenu);
		menuBar.add(windowMenu);
	}

	protected void fillCoolBar(ICoolBarManager coolBar) {
		IToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		toolbar.add(verifyAction);
		coolBar.add(toolbar);
	}

	protected void fillStatusLine(IStatusLineManager statusLine) {
		new OpenOfficeStatus(statusLine);
		new TokenStatus(statusLine);
	}

	/**
	 * @return the aliases of the keystore entries selected in the window (the user certificate
	 *         view), else all aliases of the user keystore
	 */
	static String[] selectedAliases(IWorkbenchWindow window) {
		ArrayList<String> aliases = new ArrayList<String>();
		ISelection selection = window.getSelectionService().getSelection();
		if (selection instanceof IStructuredSelection) {
			for (Object o : ((IStructuredSelection) selection).toList()) {
				if (o instanceof KeystoreEntry)
					aliases.add(((KeystoreEntry) o).getKeystoreAlias());
			}
		}
		IUserKeystore keystore = EPKeystoreManager.getInstance().getUserkeystore();
		if (aliases.isEmpty() && keystore != null) {
			for (KeystoreEntry entry : keystore.getAllEntries())
				aliases.add(entry.getKeystoreAlias());
		}
		return aliases.toArray(new String[aliases.size()]);
	}

	/** Opens a new wizard from the factory (nothing when it gives null). */
	static class WizardAction extends Action {
		private static Logger log = Logger.getLogger(WizardAction.class);
		private final IWorkbenchWindow window;
		private final Supplier<INewWizard> factory;

		WizardAction(IWorkbenchWindow window, String text, Supplier<INewWizard> factory) {
			super(text);
			this.window = window;
			this.factory = factory;
		}

		public void run() {
			INewWizard wizard = factory.get();
			if (wizard == null)
				return;
			try {
				// the certificate wizards refresh the views of the certificate store
				window.getWorkbench().showPerspective(CertificateStorePerspective.ID, window);
			} catch (WorkbenchException e) {
				log.warn("Certificate store perspective not shown", e);
			}
			wizard.init(window.getWorkbench(), StructuredSelection.EMPTY);
			new WizardDialog(window.getShell(), wizard).open();
		}
	}
}
