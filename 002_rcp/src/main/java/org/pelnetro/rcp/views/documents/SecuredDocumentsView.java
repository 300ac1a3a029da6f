/*
 * Shows the files under each configured secured-document folder as a tree in an Eclipse view, with
 * signing, encryption, decryption, refresh and property actions for the selected entries. The
 * content provider builds a tree of TreeParent folder nodes and TreeObject file nodes. It rebuilds
 * that tree when the configured paths change and otherwise syncs it with the disk in place. A
 * node's disk path comes from walking parent links up to a root node whose name holds the full
 * configured path. createPartControl wires up the viewer, providers, actions and menus, and
 * registers the view so refreshView can be called from elsewhere.
 */
package org.pelnetro.rcp.views.documents;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PropertyDialogAction;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.EPReferences;
import org.pelnetro.rcp.actions.CMSDecryptionAction;
import org.pelnetro.rcp.actions.CMSEncryptionAction;
import org.pelnetro.rcp.actions.CMSSignDocumentAction;
import org.pelnetro.rcp.actions.OpenEditorAction;
import org.pelnetro.rcp.actions.ToPDFAndSignDocumentAction;
import org.pelnetro.rcp.actions.XMLSignDocumentAction;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.tools.RCPSettings;

public class SecuredDocumentsView extends ViewPart {

	public static final String ID = "org.pelnetro.rcp.views.documents.SecuredDocumentsView";
	private static Logger log = Logger.getLogger (SecuredDocumentsView.class);

	// Composant permettant de présenter l'arbre des fichiers à signer
	private TreeViewer viewer;
	private DrillDownAdapter drillDownAdapter;
	
	// Actions classiques d'un menu 
	private Action cmsSignAction;
	private Action cmsSignActionwithwizard;
	private Action xmlSignAction;
	private Action xmlSignActionwithwizard;
	private Action convertAndSignPDFAction;
	private Action convertAndSignPDFActionwithwizard;
	
	private Action refreshAction;
	
	private Action encryptAction;
	private Action encryptwithwizardAction;
	private Action decryptAction;
	private Action decryptwithwizardAction;
	
	// Actions sur le double clique et sur l'affichage des infos sur un fichier
	private Action doubleClickAction;
	private Action propertyAction;
	
	/**
	 * A file node; its disk path is not stored but rebuilt from the chain of parent names, so it
	 * must stay attached to the tree for getFilePath to work.
	 */
	public class TreeObject implements IAdaptable {
		protected String name;
		private TreeParent parent;
		private boolean isReadableDir;

		public TreeObject(String name) {
			this.name = name;
			this.isReadableDir=false;
		}
		
		public TreeObject(String name,boolean misReadableDir) {
			this.name = name;
			this.isReadableDir=false;
		}
		
		public String getName() {
			return name;
		}
		
		public void setParent(TreeParent parent) {
			this.parent = parent;
		}
		
		public TreeParent getParent() {
			return parent;
		}
		
		public String getFilePath()
		{			
			String fp=this.getName();
			TreeParent tp;
			// Walks up until the node whose parent is the invisible root, whose name is "". That
			// node is a configured root, and its name is the full configured path set by setRoot,
			// which is also the path of a root node itself. Example: root "/home/u/docs"
			// with child folder "a" and file "b.txt" gives "/home/u/docs/a/b.txt".
			if (this.getParent().getParent() == null)
				return fp;
			// Needs a parent chain that reaches the invisible root; a node removed with
			// removeChild has a null parent and fails here. For a direct child of a root the loop
			// body never runs: tp is the root and the result is the root path, a separator and the
			// name.
			for( tp=this.getParent();!(tp.getParent().getName().equals(""));tp=tp.getParent())
			{
				fp=tp.getName() + File.separator + fp;
			}
			if(fp.endsWith(File.separator))
				fp=tp.getName() + fp;
			else
				fp=tp.getName() + File.separator + fp;
		return fp;
	}
		public String toString() {
			return getName();
		}
		
		public Object getAdapter(Class key) {
			return null;
		}
	}

	/**
	 * A folder node, or one of the configured roots once setRoot(true, ...) has run.
	 */
	public class TreeParent extends TreeObject {
		private ArrayList<TreeObject> children;
	    private boolean isRoot;
	    private int rootnb;
		
	     public TreeParent(String name) {
			super(name);
			children = new ArrayList<TreeObject>();
			this.isRoot=false;
		}

		public void addChild(TreeObject child) {
			children.add(child);
			child.setParent(this);
		}

		public void removeChild(TreeObject child) {
			children.remove(child);
			child.setParent(null);
		}

		/**
		 * Returns a new array, so callers such as recursiveupdate can add or remove children while
		 * looping over the array they got.
		 */
		public TreeObject[] getChildren() {
			return children.toArray(new TreeObject[children
					.size()]);
		}
		public boolean hasChildren() {
			return children.size() > 0;
		}
		public boolean isRoot() {
		
			return this.isRoot;
			
		}
		
		/**
		 * A root's name is replaced by its full configured path, which is both the label shown and
		 * the prefix that getFilePath builds every descendant's path on.
		 */
		public void setRoot(boolean misroot, String mpath) {
			
			this.isRoot=misroot;
			if (this.isRoot)
			this.name=mpath;
			
		}
	}

	class ViewLabelProvider extends LabelProvider {

		public String getText(Object obj) {
			return obj.toString();
		}
		
		/**
		 * TreeParent is tested first because it is also a TreeObject; swapping the tests would
		 * give folders a file icon.
		 */
		public Image getImage(Object obj) {
			if (obj instanceof TreeParent)
			{
				TreeParent tp=(TreeParent)obj;
				if(tp.isRoot())
					return GUIIcons.HOME_LOCAL_FILE_ICON;
				else
					return GUIIcons.FILE_ICON_FOLDER;
			}
			else			
				if (obj instanceof TreeObject) 
			{
				TreeObject to=(TreeObject)obj;
				return GUIIcons.getIconFromFileExt(to);
			}				
					else		
				   return GUIIcons.FILE_ICON_DEFAULT;
		}
		
		
	}

	/**
	 * Adds nothing, so the inherited ViewerSorter ordering by label text applies.
	 */
	class NameSorter extends ViewerSorter {
	}

	/**
	 * La classe interne implémente dans la 'façon du café' la vue des documents
	 * 
	 */
	class DocViewContentProvider implements IStructuredContentProvider,
			ITreeContentProvider {

		/**
		 * Parent of all configured roots; its name "" is the marker that getFilePath stops on.
		 */
		private TreeParent invisibleRoot;
		/**
		 * Kept in step with localDocsPath by index: localDocsRoot[i] is the tree for
		 * localDocsPath[i].
		 */
		private TreeParent[] localDocsRoot;
		private String[] localDocsPath;

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			// The view site is the viewer input set in createPartControl, so only the top-level
			// request reloads from disk; requests for a node just return its cached children.
			if (parent.equals(getViewSite())) {
					// ce test est un peu complexe pour eviter de re-init la vue a chaque fois
					if (invisibleRoot == null || isRootPathsChanged() ) initialize();
					else refresh();
				return getChildren(invisibleRoot);
			}
			return getChildren(parent);
		}
		
		// tests si les chemins d'acces pour chaque repertoires sont toujours the-same
		private boolean isRootPathsChanged() {
			// The comparison is by position, so the same paths in a new order also count as
			// changed and cause a full rebuild. localDocsPath is always set here, because
			// initialize has run whenever invisibleRoot is not null.
			boolean returnvalue=false;
			String[] docpathsconfig=RCPSettings.getSecureDocumentPath();
			
			// si la taille d'un des tableau a change -> repaths different
			if(localDocsPath.length != docpathsconfig.length) return true;
			
			// verification de la validite de chaque nom de repertoire
			for(int i=0;i<localDocsPath.length;i++){
				if(!localDocsPath[i].equals(docpathsconfig[i]))returnvalue=true;
			}
			return returnvalue;
		}		
				
		// methode recursive de rafraichissement de la vue
		private void refresh() {
			log.debug("Start refreshing all documents ");
			// Each root is synced against the path it was built from, not against the current
			// settings; a change of settings is caught earlier by isRootPathsChanged.
			for(int i=0;i<localDocsPath.length;i++)
			{
				long begin = System.currentTimeMillis();	
				recursiveupdate(localDocsRoot[i], new File(localDocsPath[i]));
				long end = System.currentTimeMillis();
				log.debug("directory "+ localDocsRoot[i]+" refreshed in "+(end - begin)+" ms");
			}
			log.debug("Refreshing all documents finished");
		}

		public Object getParent(Object child) {
			if (child instanceof TreeObject) {
				return ((TreeObject) child).getParent();
			}
			return null;
		}

		public Object[] getChildren(Object parent) {
			if (parent instanceof TreeParent) {
				return ((TreeParent) parent).getChildren();
			}
			return new Object[0];
		}

		public boolean hasChildren(Object parent) {
			if (parent instanceof TreeParent)
				return ((TreeParent) parent).hasChildren();
			return false;
		}
				
		/**
		 * The old tree is dropped, so every node object is new after this call.
		 */
		private void initialize() {
			this.localDocsPath=RCPSettings.getSecureDocumentPath();
			this.localDocsRoot=new TreeParent[localDocsPath.length];
			
			invisibleRoot = new TreeParent("");
			
			for(int i=0;i<localDocsPath.length;i++)
			{
				File rootpath = new File(localDocsPath[i]);

				// recursiveinit names the node after the last path segment only; setRoot must come
				// after it to replace that name with the full path, or getFilePath would build
				// paths relative to the working directory.
				localDocsRoot[i]=recursiveinit(rootpath);
				localDocsRoot[i].setRoot(true, localDocsPath[i]);
				invisibleRoot.addChild(localDocsRoot[i]);
			}
		}
		
		// methode recursive d'initialisation de la vue
		private TreeParent recursiveinit(File pathToDo) {
			// listFiles gives null for a missing or unreadable folder. files.length then throws,
			// the catch below logs it, and the folder shows as an empty node.
			File[] files = pathToDo.listFiles();
			TreeParent tp = new TreeParent(pathToDo.getName());

			try
			{
				for (int i = 0; i < files.length; i++) {
					File file = files[i];		
    				// Hidden and unreadable entries are left out, and so is any entry that is
    				// neither a plain file nor a directory. If an exception stops the loop, the
    				// children added so far are kept.
    				if (!file.isHidden() && file.canRead() )
    				{
						if (file.isFile()) {
							TreeObject to = new TreeObject(file.getName());
							tp.addChild(to);
							}					
						if (file.isDirectory()) {
							TreeParent subtp = recursiveinit(file);
							tp.addChild(subtp);
							}
    				}
	    			}	
				}
				catch (Exception e) {
					log.debug("Error while creating doc tree for "+ pathToDo.getAbsolutePath(), e);
			}

			return tp;
		}
		
		// methode recursive d'update de la vue
		private void recursiveupdate(TreeParent tp, File pathToCheck) {
			File[] files = pathToCheck.listFiles();
			// repertoire absent ou illisible : aucun fichier a ajouter
			if (files == null)
				files = new File[0];
						
			// Taken before any additions, so folders added in the first pass, which recursiveinit
			// has just built in full, are not walked again in the second.
			TreeObject[] tos=tp.getChildren();

			for (int i = 0; i < files.length; i++) {
				File file = files[i];		
				int corresponding_index=-1;
				// recherche si le fichier existe dans les enfants du noeud
				for (int j=0; j<tos.length;j++)
				{
				  // Matching is by name only, so an entry whose type changed but kept its name
				  // keeps its old node.
				  if(file.getName().equals(tos[j].getName()))
				   corresponding_index=j;
				}			
				// si l'index = -1 , le fichier n'existe pas -> l'ajouter en tant qu'enfants
				if(corresponding_index==-1){
    				if (!file.isHidden() && file.canRead() ){
						if (file.isFile()) {
							TreeObject to = new TreeObject(file.getName());
							tp.addChild(to);
							}							
						if (file.isDirectory()) {
							TreeParent subtp = recursiveinit(file);
							tp.addChild(subtp);
							}
						}
				}
		    	}
			
			// verifier si un treeobject n'a pas ete efface
			for (int i = 0; i < tos.length; i++) {
				TreeObject to = tos[i];
				// The path is rebuilt from the tree, so this relies on the node still being
				// attached under a root with its full path.
				File file = new File(to.getFilePath());
				if(!file.exists())
				{
					tp.removeChild(tos[i]);					
				}
				else
				{
					
					if(file.isDirectory()&&(to instanceof TreeParent))
					{
						TreeParent tp_subdir = (TreeParent)to;	
						recursiveupdate(tp_subdir, file);
					}

					else if (file.isDirectory()&&!(to instanceof TreeParent))
						
					{
						
					}

					}
				} 
			}
		}
	
	/**
	 * Methode principale de creation de la vue des documents
	 */
	public void createPartControl(Composite parent) {
		// The order of these steps matters: setInput calls getElements, which builds the tree from
		// the settings. makeActions must run before the menu and toolbar methods, because they add
		// the action fields.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL);
		drillDownAdapter = new DrillDownAdapter(viewer);	
		viewer.setContentProvider(new DocViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setSorter(new NameSorter());
		viewer.setInput(getViewSite());
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
		
		// pour la GUI on associe la vue courant à la classe de references locales du RCP
		EPReferences.getInstance().setDocviews(this);
		
		// Publishes the viewer's selection to the workbench, which the property dialog action and
		// other views read.
		getSite().setSelectionProvider(viewer);
		}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied and refilled by fillContextMenu each time it opens, so the JVM check
		// and the current actions are applied anew on every showing.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				SecuredDocumentsView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering lets other plugins add items at the "additions" separator that
		// fillContextMenu inserts.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
		// F5 reaches the refresh action through the workbench's refresh key binding
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshAction);
		manager.add(new Separator("additions"));
		drillDownAdapter.addNavigationActions(manager);
	}

	private void fillLocalPullDown(IMenuManager manager) {
		// seulement les actions avec les wizards
		manager.add(convertAndSignPDFActionwithwizard);
		manager.add(cmsSignActionwithwizard);
		// The XML actions exist only when makeActions created them under this same check; adding
		// them without it would put null into the menu.
		if(JVMSettings.isJava16Min())
			manager.add(xmlSignActionwithwizard);
		manager.add(new Separator());
	}

	private void fillContextMenu(IMenuManager manager) {
		
		MenuManager signMenu = new MenuManager("Signature");			
		signMenu.add(convertAndSignPDFAction);
		signMenu.add(convertAndSignPDFActionwithwizard);
		signMenu.add(new Separator());
		signMenu.add(cmsSignAction);
		signMenu.add(cmsSignActionwithwizard);
		if(JVMSettings.isJava16Min())
		{
			signMenu.add(new Separator());				
			signMenu.add(xmlSignAction);
			signMenu.add(xmlSignActionwithwizard);
		}
		manager.add(signMenu);
		MenuManager encryptMenu = new MenuManager("Encryption");	
		encryptMenu.add(encryptAction);
		encryptMenu.add(encryptwithwizardAction);
		encryptMenu.add(decryptAction);
		manager.add(encryptMenu);
		manager.add(new Separator());
		
		manager.add(refreshAction);
		manager.add(new Separator("additions"));

		manager.add(new Separator());
		manager.add(propertyAction);
	}
	
	/**
	 * Creation des differentes actions possible dans la vue
	 */
	private void makeActions() {

		cmsSignAction = new CMSSignDocumentAction(viewer, false);
		cmsSignActionwithwizard = new CMSSignDocumentAction(viewer, true);
		convertAndSignPDFAction = new ToPDFAndSignDocumentAction(viewer, false);
		convertAndSignPDFActionwithwizard = new ToPDFAndSignDocumentAction(viewer, true);
		// WARNING DISABLE FOR JRE 1.5
		if(JVMSettings.isJava16Min())
		{
		xmlSignAction = new XMLSignDocumentAction(viewer, false);
		xmlSignActionwithwizard = new XMLSignDocumentAction(viewer, true);
		}

		// viewer.refresh makes the viewer ask for its elements again, which goes through
		// getElements and so updates the tree from disk.
		refreshAction = new Action() {
			public void run() {
				viewer.refresh();
			}
		};
		refreshAction.setText("Re&fresh");
		refreshAction.setToolTipText("Refresh the Tree for added/removed files");
		refreshAction.setImageDescriptor(GUIIcons.REFRESH_ICON);
		refreshAction.setAccelerator(SWT.F5);
		
		encryptAction = new CMSEncryptionAction(viewer,false);
		encryptwithwizardAction = new CMSEncryptionAction(viewer,true);
		decryptAction = new CMSDecryptionAction(viewer,false);
		
		encryptAction.setEnabled(true);
		encryptwithwizardAction.setEnabled(true);
		decryptAction.setEnabled(true);
		
		propertyAction = new PropertyDialogAction(getSite(), viewer);
		propertyAction.setImageDescriptor(GUIIcons.INFO_ICON);
		// Run from the double-click listener; it is given the viewer, whose current selection is
		// what gets opened.
		doubleClickAction = new OpenEditorAction(viewer);
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Inherited method to set focus on this view
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	/**
	 * Set the docs in sync mode with the memory.
	 */
	public void refreshView(){
    	long begin = System.currentTimeMillis();	
		// viewer is null until createPartControl has run, so calls that come through the
		// registered reference before then do nothing but log a time.
		if(viewer!=null)
			{
    		viewer.refresh();
			}
    	long end = System.currentTimeMillis();
    	log.debug("Time to refresh the document view (in ms) :"+(end - begin));
	}
	
}
