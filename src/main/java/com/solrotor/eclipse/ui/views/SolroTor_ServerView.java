package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_OpenRepFileAction;
import com.solrotor.eclipse.ui.model.SolroTor_AllRootsElement;
import com.solrotor.eclipse.ui.model.SolroTor_ContentProvider;
import com.solrotor.eclipse.ui.wizards.SolroTor_NewWizard;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

/**
 * The SolroTor_ServerView was created to provide a view of repository
 * references that the plugin has been configured to query for files.
 */
public class SolroTor_ServerView extends ViewPart {

    // -----------------------------------------------------------
    // ------------- variable declarations -----------------------
    // -----------------------------------------------------------

    /** root element of the repository view */
    private SolroTor_AllRootsElement root;

    /** viewer for the repository view */
    TreeViewer viewer;

    /** new action - creates new repository reference */
    private Action newActionItem;

    /** refresh action - forces re-load of repository view */
    Action refreshActionItem;

    /** memento data for the view */
    private IMemento memento;

    /** ID of the Server View */
    public static String SERVER_VIEW_ID = "com.solrotor.eclipse.ui.repositoryview";

    // -----------------------------------------------------------
    // ------------- method definitions --------------------------
    // -----------------------------------------------------------

    /**
     * The ServerView implementation of this <code>IViewPart</code>
     * method initializes the view and keeps the given memento.
     */
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
        this.memento = memento;
    }

    /*
     * @see IWorkbenchPart#createPartControl
     */
    public void createPartControl(Composite parent) {

        // create the root all objects will be children of
        root = new SolroTor_AllRootsElement(false);

        // create the viewer and set the content and label providers to
        // provide viewer data
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new SolroTor_ContentProvider());
        viewer.setLabelProvider(new WorkbenchLabelProvider());
        viewer.setSorter(new SolroTor_FileSorter());
        viewer.getControl().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
        	if (event.keyCode == SWT.F5)
        	    {
        	    // F5 triggers the same refresh as the context menu. This relies on
        	    // createActionItems having already assigned refreshActionItem.
        	    refreshActionItem.run();
        	    }
            }});
        
        // add a listener for double clicks (open operation)
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                handleDoubleClick(event);
            }
        });

        // add a listener for selection changes - the status line
        // needs to be updated when a different item is selected
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                handleSelectionChange(event);
            }
        });

        // register the viewer in the workbench
        getSite().setSelectionProvider(viewer);

        // set the model in the tree so it will be displayed
        viewer.setInput(root);

        // register this view as a listener with the UI plugin
        SolroTor_UIPlugin.getUIPlugin().addListener("SERVER_VIEW", this);

        // define actions and menus to be associated with the view
        createActionItems();

        // clear out the memento created at view creation
        memento = null;
    }

    public void addNotify() {
        // asynchronous refresh
        Display display = getSite().getShell().getDisplay();
        // The refresh is queued to run later on the UI thread, so this method can be called from
        // any thread without blocking.
        display.asyncExec(new Runnable() {
            public void run() {
                viewer.refresh();
            }
        });

    }

    /*
     * @see IWorkbenchPart#dispose()
     */
    public void dispose() {
        // The listener is removed under the same key used to register it in createPartControl.
        SolroTor_UIPlugin.getUIPlugin().removeListener("SERVER_VIEW");
        super.dispose();
    }

    /*
     * @see IWorkbenchPart#setFocus()
     */
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * Create the menu items, and assign actions.
     */
    public void createActionItems() {
        // create actions to be associated with menu items
        createNewActionItem();
        createRefreshActionItem();

        // add the respective actions to the menu
        createMenuItems();
    }

    /**
     * Implementation of double click handler. If the double clicked item is a
     * <code>SolroTor_RemoteFile</code> then the open operation is
     * executed.
     * 
     * @param event
     *            the double click event
     */
    private void handleDoubleClick(DoubleClickEvent event) {

        // determine the selected item
        IStructuredSelection selection = (IStructuredSelection) event
                .getSelection();
        // A double-click on empty space gives an empty selection, and getFirstElement would return
        // null.
        if (selection.isEmpty())
            return;
        Object element = selection.getFirstElement();

        // open only applies to a remote file
        if (element instanceof SolroTor_RemoteFile) {
            SolroTor_OpenRepFileAction rep = new SolroTor_OpenRepFileAction();
            // The whole selection is passed on, not only the first element. The action is given
            // null for its action and shell arguments.
            rep.selectionChanged(null, selection);
            rep.run(null);
        }
    }

    /**
     * Updates the status line with the path of the selected file or directory.
     * For a multiple selection, only items on the same server as the first
     * selected item are kept selected.
     * 
     * @param event
     *            the selection change event
     */
    private void handleSelectionChange(SelectionChangedEvent event) {

        // determine the selected item
        IStructuredSelection selection = (IStructuredSelection)event.getSelection();
        // An empty selection leaves the status line unchanged.
        if (selection.isEmpty())  	  return;
        Object element = selection.getFirstElement();

        Vector serverVec;
        String selectionStr;
    
        if (element instanceof SolroTor_RemoteFile) {
    		SolroTor_RemoteFile file = (SolroTor_RemoteFile)element;
		// A file's server is reached through its parent directory. This assumes every remote file
		// shown in the tree has a parent.
		serverVec = file.getParent().getServer();
		selectionStr = file.getLabel();
    		getViewSite().getActionBars().getStatusLineManager().setMessage(selectionStr);
	} else if (element instanceof SolroTor_RemoteDir) {
    		SolroTor_RemoteDir dir = (SolroTor_RemoteDir)element;
    		serverVec = dir.getServer();
    		selectionStr = dir.fullPath;
    		getViewSite().getActionBars().getStatusLineManager().setMessage(selectionStr);
    	} else if (element instanceof SolroTor_Server){
    		serverVec = ((SolroTor_Server)element).getServerVector();
		getViewSite().getActionBars().getStatusLineManager().setMessage(null);
        } else {
		getViewSite().getActionBars().getStatusLineManager().setMessage(null);
	    return;	
	}
	
    	// The multi-selection rule only applies when the first element is a file, directory or
    	// server. Any other first element returns earlier, so serverVec is always assigned by the
    	// time this line runs.
    	if (selection.size() > 1 && serverVec != null) {
            String theServer = SolroTor_ServerManager.buildName(serverVec);
            Vector valid = new Vector();
            Iterator selIter = selection.iterator();
            boolean invalidSelection = false;
            while (selIter.hasNext()) {
                Object tmpSelection = selIter.next();
                // A selected element of any other type keeps an empty server name. Unless the
                // first item's server name is also empty, that element counts as invalid and is
                // dropped from the selection.
                String tmpServerName = "";
                if (tmpSelection instanceof SolroTor_RemoteFile) {
                    Vector tmpServer = ((SolroTor_RemoteFile) tmpSelection).getParent().getServer();
                    tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
                } else if (tmpSelection instanceof SolroTor_RemoteDir) {
                    Vector tmpServer = ((SolroTor_RemoteDir) tmpSelection).getServer();
                    tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
                } else if (tmpSelection instanceof SolroTor_Server) {
                    Vector tmpServer = ((SolroTor_Server) tmpSelection).getServerVector();
                    tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
                }
                if (theServer.equals(tmpServerName)) {
                    valid.add(tmpSelection);
                } else {
                    invalidSelection = true;
                }
            }
            // The selection is reset only when something was filtered out. Calling setSelection
            // fires this handler again, but the new selection is all on one server, so the second
            // pass finds nothing invalid and stops.
            if (invalidSelection)
        	viewer.setSelection(new StructuredSelection(valid));
        }
        
    }
    
    /**
     * Create the actions for the menu.
     */
    private void createMenuItems() {

        // add actions to right-click context menu
        Tree tree = viewer.getTree();
        MenuManager menu_mgr = new MenuManager();
        Menu menu = menu_mgr.createContextMenu(tree);

        // add the items in order they should be added
        menu_mgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                manager.add(new Separator("additions"));
                manager.add(newActionItem);
                manager.add(refreshActionItem);
            }
        });

        // prepare the menu to make it visible
        menu_mgr.setRemoveAllWhenShown(true);
        tree.setMenu(menu);

        // Registering the menu lets other plugins contribute entries through the "additions"
        // separator.
        getSite().registerContextMenu(menu_mgr, viewer);

    }

    /**
     * Create the action for New Repository Reference function
     */
    private void createNewActionItem() {

        // get the image to be used for the button
        ImageDescriptor descriptor = SolroTor_UIPlugin.getUIPlugin()
                .getImageDescriptor("REPOSITORY");

        // create the new action to be performed with the button
        newActionItem = new Action("New Repository Reference ...", descriptor) {
            public void run() {
                SolroTor_NewWizard wizard = new SolroTor_NewWizard();
                WizardDialog dialog = new WizardDialog(viewer.getTree()
                        .getShell(), wizard);
                dialog.open();
            }
        };
    }

    /**
     * Create the action for Refresh View function
     */
    private void createRefreshActionItem() {

        // get the image to be used for the button
        ImageDescriptor descriptor = SolroTor_UIPlugin.getUIPlugin()
                .getImageDescriptor("REFRESH");

        // create the new action to be performed with the button
        refreshActionItem = new Action("Refresh View", descriptor) {
            public void run() {
                refreshTree();
            }
        };
    }

    /**
     * Refreshes the Server view to match the current configuration.
     * <p>
     * The view is "refreshed" by maintaining expanded nodes and then updating
     * the values.
     */
    public void refreshTree() {
        // synchronous refresh on the display thread
        Display display = getSite().getShell().getDisplay();
        // syncExec blocks the caller until the refresh has finished. When called from the UI
        // thread itself, it runs immediately.
        display.syncExec(new Runnable() {
            public void run() {
                // get the level
                TreeMap expandedTree = new TreeMap();
                Tree theTree = viewer.getTree();
                TreeItem[] treeServerIts = theTree.getItems();
                for (int i = 0; i < treeServerIts.length; i++) {
                    if (treeServerIts[i].getExpanded()) {
                        expandedTree.put(treeServerIts[i].getText(),
                                getExpandedItems(treeServerIts[i].getItems()));
                    }
                }
                viewer.refresh();
                // now expand all the previous selected items.
                theTree = viewer.getTree();
                treeServerIts = theTree.getItems();
                for (int i = 0; i < treeServerIts.length; i++) {
                    // Only servers that were expanded before the refresh, and whose label still
                    // matches afterwards, are expanded again. A server that was renamed or removed
                    // is skipped.
                    if (expandedTree.containsKey(treeServerIts[i].getText())) {
                        // expand this node
                        treeServerIts[i].setExpanded(true);
                        // Expanding the node and then refreshing its data creates its child items,
                        // so expandItems has real TreeItems to walk.
                        viewer.refresh(treeServerIts[i].getData());
                        TreeItem[] children = treeServerIts[i].getItems();
                        expandItems(
                                children,
                                (TreeMap) expandedTree.get(treeServerIts[i]
                                        .getText()));
                    }
                }
            }
        });
    }

    /**
     * Helper function to go get the expanded tree (via TreeItem[] getItems())
     * and create::TreeMap String, TreeMap String,TreeMap. ...
     * <p>
     * NOTE expanded directory nodes are identified by the full path in their
     * data, not by the label.
     * 
     * @param items
     *            items we are checking for expansion
     * @return TreeMap String (name of this folder), value TreeMap (sub folders)
     */

    public TreeMap getExpandedItems(TreeItem[] items) {
        TreeMap expandedTree = new TreeMap();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getExpanded()) {
                TreeMap childrenMap;
                // WE want the remote dir full path if not available the just set
                // the value to the text value
                String key;
                // Directories are keyed by full path instead of label. This keeps keys unique in
                // the map, so two directories that share a name at one level cannot overwrite each
                // other. Other nodes fall back to their label. expandItems must compute keys the
                // same way, or no match will be found.
                if (items[i].getData() instanceof SolroTor_RemoteDir) {
                    key = ((SolroTor_RemoteDir) items[i].getData()).fullPath;
                } else {
                    key = items[i].getText();
                }
                // Recursion goes only into expanded nodes, so each map holds just the expanded
                // subtree. An expanded node with no expanded children maps to an empty TreeMap.
                childrenMap = getExpandedItems(items[i].getItems());
                expandedTree.put(key, childrenMap);
            }
        }
        return expandedTree;
    }

    /**
     * Helper function to expand again the tree. Taking the current item we are
     * checking, if in the "expanded" map, then we expand on that node and
     * check for this nodes children in the map. and so on
     * 
     * @param items
     *            items we are checking for expansion
     * @param treeToExpand
     *            map of expanded nodes
     */
    public void expandItems(TreeItem[] items, TreeMap treeToExpand) {
        for (int i = 0; i < items.length; i++) {
            String key;
            // WE want the remote dir full path if not available the just set the
            // value to the text value
            if (items[i].getData() instanceof SolroTor_RemoteDir) {
                key = ((SolroTor_RemoteDir) items[i].getData()).fullPath;
            } else {
                key = items[i].getText();
            }
            // Keys here must be derived exactly as in getExpandedItems, with the full path for
            // directories and the label otherwise.
            if (treeToExpand.containsKey(key)) {
                // expand this node
                items[i].setExpanded(true);
                viewer.refresh(items[i].getData());
                TreeItem[] children = items[i].getItems();
                // expand the children recorded for this node
                if (treeToExpand.get(key) != null) {
                    expandItems(children, (TreeMap) treeToExpand.get(key));
                }
            }
        } // for loop

    }

    /**
     * Walks the tree along the given "/"-separated path, expanding nodes on
     * the way, and selects the last node.
     * 
     * @param itemPath
     *            path of the item to select
     * @return true if the item was found and selected
     */
    public boolean selectItem(String itemPath) {
        int pathInd = 0;
        // Path segments are matched one level at a time: segment 0 against top-level items,
        // segment 1 against that item's children, and so on. For example "srv/dir/a.txt" yields
        // three segments, and the file item is selected only after "srv" and "dir" have both
        // matched and been expanded.
        String[] pathVec = itemPath.split("/");
        String nodeStr = pathVec[pathInd];

        Tree theTree = viewer.getTree();
        boolean found = false;
        Vector nodesToCheck = new Vector();

        for (int i = 0; i < theTree.getItemCount(); i++)
            nodesToCheck.add(theTree.getItem(i));

        while (nodesToCheck.size() > 0) {
            // This is a breadth-first queue. When a match is found it is cleared and refilled with
            // the matched item's children only, so sibling items left at the old level are never
            // checked. If no item at the current level matches, the queue runs empty and the
            // method returns false.
            TreeItem item = (TreeItem) nodesToCheck.remove(0);

            String itemTxt;
            // A remote file is compared by its name rather than its label, because the label shown
            // in the tree may differ from the path segment. All other nodes are compared by their
            // displayed text.
            if (item.getData() instanceof SolroTor_RemoteFile) {
                SolroTor_RemoteFile rf = (SolroTor_RemoteFile) item.getData();
                itemTxt = rf.getName();
            } else
                itemTxt = item.getText();

            if (itemTxt.equals(nodeStr)) {
                if (!item.getExpanded()) {
                    item.setExpanded(true);
                    // The node is refreshed after it is expanded so that the content provider
                    // fills in its children before getItems() is read. Without this refresh, the
                    // next level would be empty.
                    viewer.refresh(item.getData());
                }

                pathInd++;
                // The path is fully consumed here, so this item is selected. The selection is set
                // directly on the SWT tree, not through the viewer.
                if (pathInd == pathVec.length) {
                    TreeItem[] tia = new TreeItem[1];
                    tia[0] = item;
                    theTree.setSelection(tia);
                    found = true;
                    break;
                }

                TreeItem[] children = item.getItems();
                nodesToCheck.clear();
                for (int i = 0; i < children.length; i++) {
                    nodesToCheck.add(children[i]);
                }

                // This is reached only while pathInd < pathVec.length, because the check above
                // breaks out once the last segment matches. The index therefore stays in range.
                nodeStr = pathVec[pathInd];
            }
        }

        return found;
    }
}
