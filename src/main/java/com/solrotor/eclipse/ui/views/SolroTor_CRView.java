/*
 * Shows servers, CRs and CR files in a workbench tree view and lets the user open reports or files
 * from it. The viewer gets its children from a content provider rooted at an all-roots element and
 * orders them with a CR sorter. Listeners route input: F5 and the context menu run a refresh, a
 * double-click hands the selection to a report or file-open action, and a selection change updates
 * the status line and trims a multi-selection to one server. refreshTree rebuilds the tree and
 * then restores expanded nodes by their labels and re-selects CRs through getSelectedCRs and
 * setCurrentCR. The view registers with the UI plug-in under the "CR_VIEW" key on creation and
 * removes that key on dispose.
 */
package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_CRReportAction;
import com.solrotor.eclipse.ui.actions.SolroTor_OpenRepFileAction;
import com.solrotor.eclipse.ui.model.SolroTor_AllRootsElement;
import com.solrotor.eclipse.ui.model.SolroTor_ContentProvider;

import java.util.Iterator;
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

public class SolroTor_CRView extends ViewPart {

   /**
    * Input object of the tree, created in createPartControl; the content provider derives the
    * server, CR and file levels from it.
    */
   private SolroTor_AllRootsElement root;

   TreeViewer viewer;

   /**
    * Package-visible and shared by the F5 key handler and the context menu, so it must be assigned
    * before either can fire.
    */
   Action refreshActionItem;

   private Action repviewerActionItem;


   public void init(IViewSite site, IMemento memento) throws PartInitException {
      super.init(site, memento);
   }

   public void createPartControl(Composite parent) {
      // Controls must be built before createActionItems runs, because the context menu is attached
      // to the viewer's tree.
      root = new SolroTor_AllRootsElement(true);
      viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
      viewer.setContentProvider(new SolroTor_ContentProvider());
      viewer.setLabelProvider(new WorkbenchLabelProvider());
      viewer.setSorter(new SolroTor_CRSorter());
      // F5 reads refreshActionItem at key-press time, so the action created later in
      // createActionItems is already set by then.
      viewer.getControl().addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent event) {
            if (event.keyCode == SWT.F5) {
               refreshActionItem.run();
            }
         }
      });
      viewer.addDoubleClickListener(new IDoubleClickListener() {
         public void doubleClick(DoubleClickEvent event) {
            handleDoubleClick(event);
         }
      });
      viewer.addSelectionChangedListener(new ISelectionChangedListener() {
         public void selectionChanged(SelectionChangedEvent event) {
            handleSelectionChange(event);
         }
      });

      // Publishing the viewer as selection provider lets other workbench parts and the registered
      // context menu see what is selected here.
      getSite().setSelectionProvider(viewer);
      viewer.setInput(root);

      // Add ourselves as a listener for CR view events.
      SolroTor_UIPlugin.getUIPlugin().addListener("CR_VIEW", this);

      createActionItems();
   }

   /**
    * Posts refreshTree to the UI thread and returns at once, so a caller on any thread does not
    * wait for the rebuild.
    */
   public void addNotify() {
      Display display = getSite().getShell().getDisplay();
      display.asyncExec(new Runnable() {
         public void run() {
            refreshTree();
         }
      });

   }

   public void dispose() {
      // Remove ourselves as a listener
      SolroTor_UIPlugin.getUIPlugin().removeListener("CR_VIEW");
      super.dispose();
   }

   public void setFocus() {
      viewer.getControl().setFocus();
   }

   /**
    * create action items
    */
   public void createActionItems() {
      // Both actions are created before the menu, since the menu listener adds these fields each
      // time the menu is shown.
      createRefreshActionItem();

      createReportViewerActionItem();
      
      createMenuItems();
   }
   
   /**
    * create items for the context menu
    */
   private void createMenuItems() {
      Tree tree = viewer.getTree();
      MenuManager menu_mgr = new MenuManager();
      Menu menu = menu_mgr.createContextMenu(tree);
      menu_mgr.addMenuListener(new IMenuListener() {
         public void menuAboutToShow(IMenuManager manager) {
            // The "additions" group gives other contributions a place in this menu once it is
            // registered with the site.
            manager.add(new Separator("additions"));
            manager.add(repviewerActionItem);
            manager.add(refreshActionItem);
         }
      });
      // With remove-all set, the listener rebuilds the menu on every show, so the three entries
      // are never added twice.
      menu_mgr.setRemoveAllWhenShown(true);
      tree.setMenu(menu);
      getSite().registerContextMenu(menu_mgr, viewer);
   }

   private void handleDoubleClick(DoubleClickEvent event) {
      IStructuredSelection selection = (IStructuredSelection) event
            .getSelection();

      if (selection.isEmpty()) {
         return;
      } 
      
      // Only the first element picks the action, but the whole selection is passed to it through
      // selectionChanged.
      Object element = selection.getFirstElement();
      //This checks on the possibility that it is a CR
      
      if (element instanceof SolroTor_CR) {
         SolroTor_CRReportAction rep = new SolroTor_CRReportAction();
         // No action proxy exists here, so null is passed both to selectionChanged and to run.
         rep.selectionChanged(null,selection);
         rep.run(null);
      }
      
      if (element instanceof SolroTor_CRFile) {
         SolroTor_OpenRepFileAction rep = new SolroTor_OpenRepFileAction();
         rep.selectionChanged(null,selection);
         rep.run(null);
      }

   }

   /**
    * Shows a label for the first selected element on the status line and, when more than one item
    * is selected, drops every item whose server name differs from the first element's.
    */
   private void handleSelectionChange(SelectionChangedEvent event) {
      IStructuredSelection selection = (IStructuredSelection) event
            .getSelection();
     
      if (selection.isEmpty()) {
         return;
      }
      
      // If multiple items are selected, they all have to belong 
      // to the same server. 

      Object element = selection.getFirstElement();
      Vector validSelections = new Vector();
      
      String label;
      // Stays null when the first element is not a file, CR or server; then the status line is
      // cleared and no trimming is done.
      Vector server = null;
      if (element instanceof SolroTor_CRFile) {
         SolroTor_CRFile file = (SolroTor_CRFile) element;
         server = file.getParent().getServer();
         label = file.getLabel();        
         getViewSite().getActionBars().getStatusLineManager().setMessage(label);
      }
      else if (element instanceof SolroTor_CR) {
         SolroTor_CR cr = (SolroTor_CR) element;     
         server = cr.getServer();
         label = "CR " + cr.getName();
         getViewSite().getActionBars().getStatusLineManager().setMessage(label);
      }
      else if (element instanceof SolroTor_Server) {
         SolroTor_Server svr = (SolroTor_Server) element;
         server = svr.getServerVector();
         // A server shows no status text; its vector still seeds the comparison below.
         getViewSite().getActionBars().getStatusLineManager().setMessage(null);
      }
      else {
         getViewSite().getActionBars().getStatusLineManager().setMessage(null);
      } 
      
      // Check the server paths and only select the ones from the same one. 
      if (selection.size() > 1 && server != null) {
         String serverName = SolroTor_ServerManager.buildName(server);
         Iterator selIter = selection.iterator();
         boolean hasInvalidSelection = false;
         while (selIter.hasNext()) {
            Object tmpSelection = selIter.next();
            // Elements of any other type keep the empty name and are dropped whenever the first
            // element's server name is not empty.
            String tmpServerName = "";
            Vector tmpServer;
            if (tmpSelection instanceof SolroTor_CRFile) {
               tmpServer = ((SolroTor_CRFile)tmpSelection).getParent().getServer();
               tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
            }
            else if (tmpSelection instanceof SolroTor_CR) {
               tmpServer = ((SolroTor_CR)tmpSelection).getServer();
               tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
            }
            else if (tmpSelection instanceof SolroTor_Server) {
               tmpServer = ((SolroTor_Server)tmpSelection).getServerVector();
               tmpServerName = SolroTor_ServerManager.buildName(tmpServer);
            }
            
            // Valid selections are those that match the first item selected.
            if (serverName.equals(tmpServerName)) {
               validSelections.add(tmpSelection);
            }
            else {
               hasInvalidSelection = true;
            }
         }   
         
         // If we have an invalid selection, just set back to the ones we
         // have listed.
         if (hasInvalidSelection) {
            // setSelection fires this listener again; the narrowed list then passes the check, so
            // no further reset happens.
            viewer.setSelection(new StructuredSelection(validSelections));
         }
      }
    
   }

   /**
    * Returns the CR name for the first selected element, taking the parent CR's name for a file,
    * and null for an empty selection or any other type.
    */
   public String getCurrentCR() {
      IStructuredSelection currSel = (IStructuredSelection) viewer.getSelection();
      if (currSel == null) {
         return null;
      }

      Object selectedObj = currSel.getFirstElement();
      if (selectedObj == null) {
         return null;
      }

      if (selectedObj instanceof SolroTor_CR) {
         return ((SolroTor_CR) selectedObj).getName();
      } 
      else if (selectedObj instanceof SolroTor_CRFile) {
         SolroTor_CRFile crf = (SolroTor_CRFile) selectedObj;
         return crf.getParent().getName();
      } 
      else {
         return null;
      }
   }
   
   /**
    * Collects CRs from the whole selection, mapping each file to its parent CR and skipping other
    * types; a CR and one of its files both selected give that CR twice.
    */
   public Vector getSelectedCRs() {
      IStructuredSelection currSel = (IStructuredSelection) viewer.getSelection();
      if (currSel == null) {
         return null;
      }

      Object[] selectedObjs = currSel.toArray();

      Vector crs = new Vector();
      // Copy over these items
      for (int i=0; i<selectedObjs.length; i++) {
      
         if (selectedObjs[i] instanceof SolroTor_CR) {
            crs.add(selectedObjs[i]);
         } 
         else if (selectedObjs[i] instanceof SolroTor_CRFile) {
            SolroTor_CRFile crf = (SolroTor_CRFile) selectedObjs[i];
            crs.add(crf.getParent());
         }
      }
      
      return crs;
   
   }

   /**
    * Selects tree items for the given CRs by matching labels; each element must be a SolroTor_CR
    * or the cast fails.
    */
   public void setCurrentCR(Vector crs) {
      Vector selectedItems = new Vector();
      Tree theTree = viewer.getTree();
      
      for (int i=0; i<crs.size(); i++) {
         String cr = ((SolroTor_CR)crs.elementAt(i)).getName();
         Vector currentServer = ((SolroTor_CR)crs.elementAt(i)).getServer();
         
         // Rebuilds the server's tree label as "user@e0:e1 (e3->e4)" from the vector, so it must
         // match the label text the tree shows for that server.
         String server = currentServer.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
         server += currentServer.get(0) + ":"
             + currentServer.get(1);
         server += " (" + currentServer.get(3) + "->"
             + currentServer.get(4) + ")";
       
         TreeItem[] serverItems = theTree.getItems();
         TreeItem[] items = null;
         for (int j=0; j<serverItems.length; j++) {
            if (serverItems[j].getText().equals(server)) {
               items = serverItems[j].getItems();
               break;
            }
         }
         
         if (items != null) {
            for (int j = 0; j < items.length; j++) {
               // The first child whose label begins with the CR name is taken, so when one name is
               // a prefix of another, item order decides which matches.
               if (items[j].getText().startsWith(cr)) {
                  selectedItems.add(items[j]);
                  break;
               }
            }
         }
      } 

      TreeItem[] selection = new TreeItem[selectedItems.size()];
      for (int i=0; i<selectedItems.size(); i++) {
         selection[i] = (TreeItem)selectedItems.elementAt(i);
      }
      // Selecting on the SWT tree directly sends no viewer selection event, so
      // handleSelectionChange does not run here.
      theTree.setSelection(selection);
   }

   /**
    * Refresh the tree. Retain expanded state and selection.
    */
   public void refreshTree() {

      Display display = getSite().getShell().getDisplay();
      // syncExec runs the rebuild on the UI thread and blocks the caller until it finishes, so the
      // label snapshot and refresh cannot interleave with other UI work.
      display.syncExec(new Runnable() {
         public void run() {
            Vector expandedCR = new Vector();
            Vector expandedServer = new Vector();
            Tree theTree = viewer.getTree();
            TreeItem[] treeServerIts = theTree.getItems();
            TreeItem[] crTreeIts;
            // Expanded state is recorded as label text, since item objects are rebuilt by refresh;
            // only CRs under expanded servers are recorded.
            for (int i = 0; i < treeServerIts.length; i++) {
               if (treeServerIts[i].getExpanded()) {
                  expandedServer.add(treeServerIts[i].getText());
                  crTreeIts = treeServerIts[i].getItems();
                  for (int j = 0; j < crTreeIts.length; j++) {
                     if (crTreeIts[j].getExpanded()) {
                        expandedCR.addElement(crTreeIts[j].getText());
                     }
                  }
               }
            }
            // Captured before refresh, which may replace the selection.
            Vector selectedCrs = getSelectedCRs();
            viewer.refresh();
            theTree = viewer.getTree();
            treeServerIts = theTree.getItems();

            // Expand the tree
            for (int i = 0; i < treeServerIts.length; i++) {
               for (int m = 0; m < expandedServer.size(); m++) {
                  if (treeServerIts[i].getText().equals(
                        expandedServer.elementAt(m).toString())) {
                     treeServerIts[i].setExpanded(true);
                  }

               }
            }
            // Refreshing each newly expanded server fills in its CR items so the CR labels below
            // have something to match.
            Object[] expandedItems = viewer.getExpandedElements();
            for (int i = 0; i < expandedItems.length; i++) {
               viewer.refresh(expandedItems[i]);
            }
            for (int i = 0; i < treeServerIts.length; i++) {
               for (int m = 0; m < expandedServer.size(); m++) {
                  if (treeServerIts[i].getText().equals(
                        expandedServer.elementAt(m).toString())) {
                     crTreeIts = treeServerIts[i].getItems();
                     for (int j = 0; j < crTreeIts.length; j++) {
                        for (int k = 0; k < expandedCR.size(); k++) {
                           if (crTreeIts[j].getText().equals(
                                 expandedCR.elementAt(k))) {
                              crTreeIts[j].setExpanded(true);
                           }
                        }
                     }
                  }
               }
            }
            // Expanded CRs are refreshed last so their file children reflect the current data.
            Object[] expandedObj = viewer.getExpandedElements();
            for (int i = 0; i < expandedObj.length; i++) {
               if (expandedObj[i] instanceof SolroTor_CR) {
                  viewer.refresh(expandedObj[i]);
               }
            }
            // getSelectedCRs yields an empty vector rather than null when nothing is selected, and
            // setCurrentCR then clears the selection.
            if(selectedCrs != null) {
               setCurrentCR(selectedCrs);
            }

         }
      });
   }

   private void createRefreshActionItem() {
      String iconType = "REFRESH";
      ImageDescriptor descriptor = SolroTor_UIPlugin.getUIPlugin()
            .getImageDescriptor(iconType);
      refreshActionItem = new Action("Refresh View", descriptor) {
         public void run() {
           refreshTree();
         }
      };
   }

   private void createReportViewerActionItem() {
      String iconType = "REPOSITORY";
      ImageDescriptor descriptor = SolroTor_UIPlugin.getUIPlugin()
            .getImageDescriptor(iconType);
      // Inside run, the local string named viewer hides the tree viewer field.
      repviewerActionItem = new Action("Set Report Viewer", descriptor) {
         public void run() {
            String viewer = WorkspaceManager.getViewer();
            String new_value = InputPopup.getValue("Viewer or NULL?",
                  "Viewers allow you to open report files in a given viewer program.",
                  viewer, SolroTor_UIPlugin.getActiveWorkbenchShell());
             // A null result leaves the stored viewer setting as it was.
             if (new_value != null) {
               WorkspaceManager.setViewer(new_value);
            }
         }
      };
   
   }
}
