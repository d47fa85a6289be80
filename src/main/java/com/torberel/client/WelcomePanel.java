/*
 * Modal start-up dialog that lets the user create a project or open one from a list, connecting to
 * a remote computer when the chosen location is not the local one. Button commands, a double-click
 * or Enter in the list lead to createProject, cancel or openProject. Each of these ends by
 * disposing the dialog and signalling the CompletionHook from getOpenedHandler, except when
 * opening fails, in which case the dialog stays up for another try. Opening runs in a SwingWorker
 * that disables the panel, connects, loads and locks the project, and sets the modal flag so the
 * close button is ignored while it works.
 */
package com.torberel.client;

import com.torberel.client.network.PathEntry;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

import info.clearthought.layout.TableLayout;

/**
 * Welcome screen dialog for creating a new project or opening an existing one.
 */
public class WelcomePanel extends JPanel implements WindowListener, ActionListener
{
	private JDialog dialog = null;
	private ImageMain imageMain = null;
	private Container contentPane = null;
	private ProjectListPanel projectList = null;
	/**
	 * Not signalled when an open attempt fails, so anything waiting on it keeps waiting while the
	 * dialog stays up.
	 */
	private CompletionHook openedHandler = new CompletionHook();
	/**
	 * True while a background open is running; windowClosing checks it.
	 */
	private boolean modal = false;
	
	public WelcomePanel(ImageMain i)
	{
		imageMain = i;
		
		// The dialog is modal, so this constructor does not return until the dialog is hidden or
		// disposed.
		showDialog();
	}
	
	protected void showDialog()
	{
		dialog = new JDialog(imageMain, "Welcome To " + ImageMain.appName, true);
		dialog.addWindowListener(this);
		// Closing is left to windowClosing, which refuses while a project is loading.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		buildPanels();
		
		initHook();
		
		dialog.setResizable(true);
		
		// The dialog is larger when remote hosts are configured; e.g. on non-Mac systems it is
		// 428x455 with none and 458x535 otherwise.
		if(SystemPreferences.isMacOs)
		{
			if(SystemPreferences.getRemoteHosts().size() == 0)
				dialog.setSize(420, 450);
			else
				dialog.setSize(450, 530);
		}
		else
		{
			if(SystemPreferences.getRemoteHosts().size() == 0)
				dialog.setSize(428, 455);
			else
				dialog.setSize(458, 535);
		}
		
		// The size must be set first because centerOn reads the dialog's current size.
		dialog.setLocation(centerOn(dialog, imageMain));				
		
		dialog.setVisible(true);
	}
	
	/**
	 * Returns the top-left point that puts center in the middle of the screen, clamped at 0; e.g.
	 * a 428x455 dialog on a 1920x1080 screen gives (960 - 214, 540 - 227.5) = (746, 312).
	 */
	public static Point centerOn(Component center, Component onto)
	{
		// centers on the screen, the second component is not used
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension ctrSize = center.getSize();
		
		int x = (int)(screenSize.getWidth() / 2.0 - ctrSize.getWidth() / 2.0);
		int y = (int)(screenSize.getHeight() / 2.0 - ctrSize.getHeight() / 2.0);
		
		if(x < 0)
			x = 0;
		
		if(y < 0)
			y = 0;
			
		Point result = new Point(x, y);
		
		return result;
	}
	
	
	private void buildPanels()
	{
		contentPane = dialog.getContentPane();
		
		projectList = new ProjectListPanel();
		
		// Outer grid: 10 px margins, a 100 px row for the create panel at cell 1,1, a 20 px gap,
		// and the open panel filling the rest at cell 1,3.
		double[][] mainSizes = {{10, TableLayout.FILL, 10}, {10, 100, 20, TableLayout.FILL, 10}};
		contentPane.setLayout(new TableLayout(mainSizes));
		
		double buttonSize = 32;
		if(SystemPreferences.isMacOs)
			buttonSize = 28;
		// The two .5 columns split the space around the fixed 200 px column and the two .5 rows do
		// the same around the button row, so the create button sits centred; the title spans
		// columns 1 to 3 of row 1.
		double[][] sizes = {{5,.5,200,.5}, {5,29,.5,buttonSize,.5}};
		JPanel newProject = new JPanel(new TableLayout(sizes));
		newProject.setBorder(new EtchedBorder());
		
		newProject.add(new JLabel("<html><font size=+1><b>Create A New Project"), "1,1,3,1");
		JButton create = new JButton("Create A New Project >");
		create.setToolTipText("Create a new project and proceed to the add images screen");
		create.addActionListener(this);
		create.setActionCommand("create");
		// With projects listed, the create button gives up focus so keyboard focus can go to the
		// project table below.
		if(projectList.hasProjectEntries()) SwingReflectionHelper.setFocusable(create, false);// Turning off focus for the create button
		newProject.add(create, "2,3");
		
		contentPane.add(newProject, "1,1");
		
		double buttonHeight = SystemPreferences.isMacOs?28:31;
		double buttonWidth = SystemPreferences.isMacOs?TableLayout.PREFERRED:80;
		// Open panel grid: title in row 1, the list filling row 2, Cancel and Open in the two
		// buttonWidth columns of row 4; on Mac those columns take their preferred width instead of
		// 80 px.
		double[][] openSizes = {{5,TableLayout.FILL,buttonWidth,5,buttonWidth,5}, {2,28,TableLayout.FILL,10,buttonHeight,5}};
		JPanel openProject = new JPanel(new TableLayout(openSizes));
		openProject.setBorder(new EtchedBorder());
		
		openProject.add(new JLabel("<html><font size=+1><b>Open A Project"), "1,1,4,1");
		openProject.add(projectList, "1,2,4,2");
		
		projectList.getTable().addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double-click opens whatever row the table currently has selected.
				if(e.getClickCount() == 2)
					openProject();
			}
		});
		
		// Binding Enter in the table's focused input map makes the key open the selected project.
		projectList.getTable().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		projectList.getTable().getActionMap().put("ENTER", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				openProject();
			}
		});
		
		JButton cancel = new JButton("Cancel");
		cancel.setToolTipText("Cancel the opening or creating of a project and proceed to the main screen of " + ImageMain.appName);
		cancel.addActionListener(this);
		cancel.setActionCommand("cancel");
		openProject.add(cancel, "2,4");
				
		JButton open = new JButton("Open");
		open.setToolTipText("Open the selected project in the list above");
		open.addActionListener(this);
		open.setActionCommand("open");
		openProject.add(open, "4,4");
		
		
		// Puts focus on the table and makes the first row the lead row, but only when the list is
		// not empty.
		if(projectList.hasProjectEntries())
		{
			projectList.getTable().grabFocus();
			projectList.getTable().getSelectionModel().setLeadSelectionIndex(0);
		}
		
		contentPane.add(openProject, "1,3");
	}
	
	private void createProject()
	{
		// The welcome dialog is disposed before the new-project flow runs, and the hook is
		// signalled only after that flow's finisher returns.
		dialog.dispose();
		
		new NewProjectPanel(imageMain, projectList.getManager()).getFinisher().run();
		openedHandler.signal();
		imageMain.disableDesignerControls();
	}
	
	private void initHook()
	{
	}
	
	public void cancel()
	{
		// The UI is locked and designer controls disabled before the hook is signalled, so
		// anything waiting on it resumes after these changes.
		imageMain.lockUi();
		imageMain.disableDesignerControls();
		
		dialog.dispose();
		openedHandler.signal();		
	}
	
	public CompletionHook getOpenedHandler()
	{
		return openedHandler;
	}
	
	public void openProject()
	{
		// Does nothing when the list has no projects.
		if(projectList.hasProjectEntries())
		{
			new SwingUtils.SwingWorker()
			{
				public Object doInBackground()
				{
					// Marks a load as running so windowClosing ignores the close button; each
					// return below clears it again with setModal(false).
					setModal(true);
					
					getProjectList(WelcomePanel.this).showLoadingBar();
					// Disables the whole panel, then re-enables just the loading bar.
					SwingUtils.setEnabledRecursive((JPanel) getContentPane(WelcomePanel.this), false);
					getProjectList(WelcomePanel.this).getLoadingBar().setEnabled(true);					
					
					getDialog(WelcomePanel.this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
					
					ImageProject project = null;
					
					try
					{
						PathEntry targetLocation = getProjectList(WelcomePanel.this).getSelectedLocation();
						
						// With no selected location, the busy state is undone and the worker stops
						// without a message.
						if(targetLocation == null)
						{
							getProjectList(WelcomePanel.this).hideLoadingBar();
							getDialog(WelcomePanel.this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							SwingUtils.setEnabledRecursive((JPanel) getContentPane(WelcomePanel.this), true);
							setModal(false);
							return null;
						}
						
						// The local computer clears any remote server; any other location must be
						// reachable by name, or the user sees a connect error and can choose
						// again.
						if(targetLocation.equals(SystemPreferences.localComputerLocation))
						{
							RemoteFileClient.clearServer();
						}
						else
						{
							if(!RemoteFileClient.connectToHost(targetLocation.getName()))
							{
								String message = "<html>" + "Unable to find computer "+ targetLocation.getName() + ". " + "<p>";
								getProjectList(WelcomePanel.this).hideLoadingBar();
								getDialog(WelcomePanel.this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
								SwingUtils.setEnabledRecursive((JPanel) getContentPane(WelcomePanel.this), true);
								SwingUtils.showMessageLater(getDialog(WelcomePanel.this), message, "Connect Error", 2);
								
								setModal(false);
								return null;
							}
						}
						
						// The current location is set only after the connection succeeds and
						// before the project is opened.
						SystemPreferences.setCurrentLocation(targetLocation);
						
						project = ImageProject.openProject(getProjectList(WelcomePanel.this).getSelectedFile(), getProjectList(WelcomePanel.this).getLoadingBar(), getImageMain(WelcomePanel.this));
					}
					catch(ImageProject.HaltOpenProjectException e)
					{
						// HaltOpenProjectException ends the attempt without an error message and
						// re-enables the panel for another try.
						getDialog(WelcomePanel.this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						SwingUtils.setEnabledRecursive((JPanel) getContentPane(WelcomePanel.this), true);
						setModal(false);
						
						return null;
					}
					catch(Exception e)
					{
						// Any other failure while choosing, connecting or opening shows the
						// exception text and returns the dialog to a usable state.
						e.printStackTrace();
						
						String message = "<html>There was an error loading your project. Please try " +
										 "<p>to load the project again. If the problem persists " +
										 "<p>please notify Brightfield Software of the following error: " +
										 "<p><p>" + e.toString();

						getDialog(WelcomePanel.this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						getProjectList(WelcomePanel.this).hideLoadingBar();
						SwingUtils.showMessageLater(getDialog(WelcomePanel.this), message, "Error Loading Project", 0);
						
						SwingUtils.setEnabledRecursive((JPanel) getContentPane(WelcomePanel.this), true);
						
						setModal(false);
						
						return null;
					}
					
					try
					{
						//lock project file
						String lockErrorMessage = getImageMain(WelcomePanel.this).lockProject(project);
						
						if(lockErrorMessage != null && lockErrorMessage.equals(""))
						{
							String message = "<html>We were unable to acquire a lock on the project. This is most " +
										 	"<p>likely because the operating system does not support the type " +
											"<p>of file lock we are trying to acquire. " +
											"<p><p>Before continuing, please make sure all open instances of this " +
											"<p>project are closed (including on other computers if this computer " +
											"<p>is being used as a server), as this can potentially corrupt the " +
											"<p>project.";
							
							// If showMessage returns false, the same warning is queued with
							// showMessageLater.
							if(!SwingUtils.showMessage(getDialog(WelcomePanel.this), message, "Unable to Lock Project", 2, true))
								SwingUtils.showMessageLater(getDialog(WelcomePanel.this), message, "Unable to Lock Project", 2);
						}
						else if(lockErrorMessage != null)
						{
							// The project was already opened above, so its import queue is
							// cancelled before giving up.
							project.getImportQueue().cancel();
							
							String message = "<html>This project file is already in use on the " +
						 					"<p>following machine: <center>" +
						 					"<p><p>" + lockErrorMessage + 
						 					"</center><p><p>" +
						 					"In order to open the project, you need to close <p> " +
						 					"the open instance first." +
						 					"<p>";
							
							getDialog(WelcomePanel.this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							getProjectList(WelcomePanel.this).hideLoadingBar();
							SwingUtils.showMessageLater(getDialog(WelcomePanel.this), message, "Error Loading Project", 2);
							
							SwingUtils.setEnabledRecursive((JPanel) getContentPane(WelcomePanel.this), true);
													
							setModal(false);
							
							return null;
						}
						
						// Sets the modified time to now on the file of the same name in the
						// project-name files directory, not on the selected project file itself.
						new File(SystemPreferences.getProjectNameFilesDir().getPath(), getProjectList(WelcomePanel.this).getSelectedFile().getName()).setLastModified(System.currentTimeMillis());
						
						getDialog(WelcomePanel.this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						// On success the dialog is disposed before the hook is signalled, so
						// anything waiting resumes with the welcome screen gone.
						getDialog(WelcomePanel.this).dispose();
						getOpenedHandlerOf(WelcomePanel.this).signal();
					}
					catch(Exception e)
					{
						// A failure while locking or finishing leaves the dialog open and
						// re-enabled; this path does not return, so setModal(false) below still
						// runs.
						e.printStackTrace();
						
						String message = "<html>There was an error loading your project. Please try " +
										 "<p>to load the project again. If the problem persists " +
										 "<p>please notify Brightfield Software of the following error: " +
										 "<p><p>" + e.toString();
						
						getDialog(WelcomePanel.this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						getProjectList(WelcomePanel.this).hideLoadingBar();
						SwingUtils.showMessageLater(getDialog(WelcomePanel.this), message, "Error Loading Project", 0);
						
						SwingUtils.setEnabledRecursive((JPanel) getContentPane(WelcomePanel.this), true);
					}					
					
					setModal(false);
					return null;
				}
						
			}.execute();
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String action = e.getActionCommand();
		
		// Commands come from the three buttons; a null or unknown command is ignored.
		if(action == null) return;
		
		if(action.equals("create"))
			createProject();
		else if(action.equals("cancel"))
			cancel();
		else if(action.equals("open"))
			openProject();
	}

	/**
	 * Keeps the dialog's modality and the flag read by windowClosing in step.
	 */
	protected void setModal(boolean b)
	{
		dialog.setModal(b);
		modal = b;
	}

	public void windowClosing(WindowEvent e)
	{
		// While a load is running the close button does nothing; otherwise closing acts like
		// Cancel and then drops the dialog reference.
		if(!modal)
		{
			cancel();
			dialog = null;
		}
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{		
	}
	
	/**
	 * These static accessors let the anonymous SwingWorker in openProject reach the enclosing
	 * panel's fields through WelcomePanel.this, reading each field at call time.
	 */
	static ProjectListPanel getProjectList(WelcomePanel q)
	{
		return q.projectList;
	}
	

	static Container getContentPane(WelcomePanel q)
	{
		return q.contentPane;
	}
	

	static JDialog getDialog(WelcomePanel q)
	{
		return q.dialog;
	}
	

	static ImageMain getImageMain(WelcomePanel q)
	{
		return q.imageMain;
	}
	

	static CompletionHook getOpenedHandlerOf(WelcomePanel q)
	{
		return q.openedHandler;
	}

}
