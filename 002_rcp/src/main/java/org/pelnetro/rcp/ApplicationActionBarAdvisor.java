/*
 * Builds the window's action bars. The workbench first calls makeActions, which creates and
 * registers the quit, preferences, refresh and signature-verification actions. The fill methods
 * then place the ones kept in fields: quit in File, perspective and view shortlists with
 * preferences in Window, and verification on a flat tool bar. The status line gets the office and
 * token indicators.
 */
package org.pelnetro.rcp;

import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.pelnetro.rcp.actions.SignatureVerificationAction;
import org.pelnetro.rcp.statusline.OpenOfficeStatus;
import org.pelnetro.rcp.statusline.TokenStatus;

/**
 * Menus File and Window, the signature verification on the tool bar, the office and token
 * indicators on the status line. The certificate wizards start from the User Certificates view.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IWorkbenchAction exitAction;
	private IWorkbenchAction preferencesAction;
	private IWorkbenchAction verifyAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * The fill methods read the fields set here, so this must run before them, as the workbench's
	 * order of calls ensures.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		exitAction = ActionFactory.QUIT.create(window);
		// Registering an action ties it to the window's key bindings and disposes it with the
		// window.
		register(exitAction);
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
		// the workbench's refresh (F5), which the documents view handles
		register(ActionFactory.REFRESH.create(window));
		// The same instance is registered here and put on the tool bar in fillCoolBar.
		verifyAction = new SignatureVerificationAction();
		register(verifyAction);
	}

	protected void fillMenuBar(IMenuManager menuBar) {
		IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
		// The standard menu ids let other contributions find these menus by id.
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		fileMenu.add(exitAction);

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
		menuBar.add(windowMenu);
	}

	protected void fillCoolBar(ICoolBarManager coolBar) {
		// RIGHT places any label text to the right of the icon.
		IToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		toolbar.add(verifyAction);
		coolBar.add(toolbar);
	}

	protected void fillStatusLine(IStatusLineManager statusLine) {
		// Neither object is kept; whatever they add to the status line is done in their
		// constructors.
		new OpenOfficeStatus(statusLine);
		new TokenStatus(statusLine);
	}
}
