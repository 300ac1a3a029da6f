/*
 * Lists in a tree the providers returned by EPCryptoProviderManager.getSecurityProviders as roots,
 * each expanding into its services, and publishes the tree's selection to the workbench. The
 * content provider asks for a provider's services each time its children are needed, so nothing is
 * kept between expansions.
 */
package org.pelnetro.rcp.views;

import java.security.Provider;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.pelnetro.core.crypto.EPCryptoProviderManager;

/**
 * The installed security providers, in their priority order, each with its services
 * ("type : algorithm").
 */
public class CryptoProvidersView extends ViewPart {

	public static final String ID = "org.pelnetro.rcp.views.CryptoProvidersView";

	private TreeViewer viewer;

	class ProvidersContentProvider implements ITreeContentProvider {

		public Object[] getElements(Object input) {
			return EPCryptoProviderManager.getSecurityProviders();
		}

		/**
		 * Only providers have children; the service strings are leaves, which matches hasChildren.
		 */
		public Object[] getChildren(Object parent) {
			if (!(parent instanceof Provider)) {
				return new Object[0];
			}
			// The TreeSet sorts the "type : algorithm" strings and merges duplicates, so two
			// services both giving "Signature : SHA256withRSA" show as one line.
			TreeSet<String> services = new TreeSet<String>();
			for (Provider.Service s : EPCryptoProviderManager.getProvidersServices((Provider) parent)) {
				services.add(s.getType() + " : " + s.getAlgorithm());
			}
			return services.toArray();
		}

		/**
		 * Returning null means the viewer cannot walk up from a child; the tree is only navigated
		 * down from its roots.
		 */
		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return element instanceof Provider;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
	}

	class ProvidersLabelProvider extends LabelProvider {
		public String getText(Object element) {
			if (element instanceof Provider) {
				Provider p = (Provider) element;
				return p.getName() + " " + p.getVersionStr() + " - " + p.getInfo();
			}
			// Children are the service strings, shown as they are.
			return element.toString();
		}
	}

	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ProvidersContentProvider());
		viewer.setLabelProvider(new ProvidersLabelProvider());
		// getElements ignores the input; the view site is passed only so that the viewer has one.
		viewer.setInput(getViewSite());
		// Lets other parts and actions follow the selected provider or service.
		getSite().setSelectionProvider(viewer);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
