/*
 * Shows a modal dialog listing projects once the owner has agreed to close its current one. A
 * double click, the Enter key or the Open button all call openProject. openProject claims the
 * modal flag through startOpening and then loads in a SwingWorker. The worker connects to the
 * selected location, opens the project and asks the owner to lock it. The modal flag is shared by
 * startOpening, setModal and windowClosing, so a second open or a window close is ignored while a
 * load runs. Each return path of the worker clears the flag with setModal(false).
 */
package com.torberel.client;

import com.torberel.client.network.PathEntry;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.Cursor;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;

import info.clearthought.layout.TableLayout;

public class ProjectOpenDialog extends JPanel implements WindowListener, ActionListener
{
	private JDialog dialog = null;
	private ImageMain owner = null;
	private Container contentPane = null;
	private ProjectListPanel projectList = null;
	/**
	 * Read and written by the event thread, the thread started by the Open button and the worker,
	 * so it is volatile.
	 */
	private volatile boolean modal = false;

	public ProjectOpenDialog ( ImageMain owner )
	{
		this.owner = owner;

		// If the owner refuses to close its project, no dialog is built and dialog stays null.
		if ( owner.closeProject() )
			showDialog();
	}

	/**
	 * Create a modal dialog sized for the platform and the remote hosts to display the Project Open Dialog.
	 */
	protected void showDialog()
	{
		// The true argument makes the dialog modal, so setVisible at the end of showDialog blocks
		// until the dialog is disposed.
		this.dialog = new JDialog( owner, new StringBuffer( "Welcome To " ).append( ImageMain.appName ).toString(), true );
		dialog.addWindowListener( this );
		// Closing goes through windowClosing, which can refuse while a load is running.
		dialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );

		buildLayout();

		dialog.setResizable( true );
		// Extra height is used when any remote host is configured; Mac sizes are slightly smaller
		// than those for other platforms.
		if ( SystemPreferences.isMacOs )
		{
			if ( SystemPreferences.getRemoteHosts().size() == 0 ) dialog.setSize( 420, 450 );
			else dialog.setSize( 450, 530 );
		}
		else  // windows and X
		{
			if ( SystemPreferences.getRemoteHosts().size() == 0 ) dialog.setSize( 428, 455 );
			else dialog.setSize( 458, 535 );
		}

		dialog.setLocation( SwingUtils.getLocationRelativeTo( dialog, owner ) );

		dialog.setVisible( true );
	}

	/**
	 * Assemble all of the subviews to make up the layout.
	 */
	private void buildLayout()
	{
		this.contentPane = dialog.getContentPane();

		projectList = new ProjectListPanel();

		// A 10-pixel margin surrounds a single filling cell that holds bgPanel.
		double[][] outerSize = { { 10, TableLayout.FILL, 10 }, { 10, TableLayout.FILL, 10 } };
		contentPane.setLayout( new TableLayout( outerSize ) );

		double buttonHeight = SystemPreferences.isMacOs ? 28 : 31;
		double buttonWidth = SystemPreferences.isMacOs ? TableLayout.PREFERRED : 80;

		// Columns are margin, a filler that pushes the buttons right, Cancel, gap, Open and
		// margin; rows are gap, a 28-pixel title row, the list, gap, the buttons and margin.
		double[][] size = { { 5, TableLayout.FILL, buttonWidth, 5, buttonWidth, 5 }, { 2, 28, TableLayout.FILL, 10, buttonHeight, 5 } };

		JPanel bgPanel = new JPanel( new TableLayout( size ) );
		bgPanel.setBorder( new EtchedBorder() );

		bgPanel.add( new JLabel("<html><font size=+1><b>Open A Project"), "1,1,4,1" );
		bgPanel.add( projectList, "1,2,4,2" );

		projectList.getTable().addMouseListener( new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				if ( e.getClickCount() == 2 ) openProject();
			}
		});

		// A binding in the table's focused-component map takes precedence over the table's
		// ancestor bindings, so Enter opens the project instead of moving the selection.
		projectList.getTable().getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "ENTER" );
		projectList.getTable().getActionMap().put( "ENTER", new AbstractAction()
			{
				public void actionPerformed( ActionEvent evt )
				{
					openProject();
				}
			}
		);

		JButton cancelButton = new JButton( "Cancel" );
		cancelButton.setToolTipText( new StringBuffer( "Cancel the opening or creating of a project and proceed to the main screen of " ).append( ImageMain.appName ).toString() );
		cancelButton.addActionListener( this );
		cancelButton.setActionCommand( "cancel" );
		bgPanel.add( cancelButton, "2,4" );

		JButton openButton = new JButton( "Open" );
		openButton.setToolTipText( "Open the selected project in the list above" );
		openButton.addActionListener( this );
		openButton.setActionCommand( "open" );
		bgPanel.add( openButton, "4,4" );

		projectList.getTable().grabFocus();
		// Pre-selects the first row so that Enter or Open works without a click.
		projectList.getTable().getSelectionModel().setLeadSelectionIndex( 0 );

		contentPane.add( bgPanel, "1,1" );
	}

	public void close()
	{
	  dialog.dispose();
	}

	public void openProject()
	{
		// hasProjectEntries is checked first, because startOpening sets the modal flag; with an
		// empty list, setting the flag would leave nothing to clear it.
		if ( projectList.hasProjectEntries() && startOpening() )
		{
			new SwingUtils.SwingWorker()
			{
				public Object doInBackground()
				{
					// Besides the flag, this makes the dialog itself modal for the duration of the
					// load.
					setModal( true );

					projectList.showLoadingBar();

					// Disables every control and then re-enables only the loading bar so that
					// progress stays visible.
					SwingUtils.setEnabledRecursive( (JPanel) contentPane, false );
					projectList.getLoadingBar().setEnabled( true );
					dialog.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

					ImageProject p = null;
					try
					{
						PathEntry r = projectList.getSelectedLocation();
						// With no location selected, the UI is restored and the load ends quietly.
						if ( r == null )
						{
							projectList.hideLoadingBar();
							dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
							SwingUtils.setEnabledRecursive( (JPanel) contentPane, true );
							setModal( false );
							return null;
						}

						// The local computer clears any remote server; any other location must
						// connect to its host by name first.
						if ( r.equals( SystemPreferences.localComputerLocation ) )
						{
							RemoteFileClient.clearServer();
						}
						else if ( !RemoteFileClient.connectToHost( r.getName() ) )
						{
							String msg = new StringBuffer( "<html>Unable to find computer " ).append( r.getName() ).append(". <p>").toString();
							projectList.hideLoadingBar();
							dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
							SwingUtils.setEnabledRecursive( (JPanel) contentPane, true );
							SwingUtils.showMessageLater( dialog, msg, "Connect Error", JOptionPane.WARNING_MESSAGE );
							setModal( false );
							return null;
						}
						// The chosen location is recorded before the project is opened.
						SystemPreferences.setCurrentLocation( r );

						 p = ImageProject.openProject( projectList.getSelectedFile(), projectList.getLoadingBar(), owner );
					}
					catch ( ImageProject.HaltOpenProjectException ex )
					{
						// loading was halted; restore the dialog without showing a message
						dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
						SwingUtils.setEnabledRecursive( (JPanel) contentPane, true );
						setModal( false );
						return null;

					}
					catch ( Exception e )
					{
						e.printStackTrace();
						String msg = new StringBuffer( "<html>There was an error loading your project. Please try <p>" )
								.append( "to load the project again. If the problem persists <p>" )
								.append( "please notify TorbeRel of the following error: <p>" )
								.append( e.toString() )
								.toString();
						projectList.hideLoadingBar();
						dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
						SwingUtils.setEnabledRecursive( (JPanel) contentPane, true );
						SwingUtils.showMessageLater( dialog, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE );
						setModal( false );
						return null;
					}

					try
					{
						// an empty string means the lock could not be acquired;
						// any other value names the machine that already has the project open
						String app = owner.lockProject( p );

						// A null result means the lock was taken and the open proceeds; an empty
						// string only warns and then still proceeds.
						if ( app != null && app.equals( "" ) )
						{
							String msg = "<html>We were unable to acquire a lock on the project. This is most <p>" +
								"likely because the operating system does not support the type <p>" +
								"of file lock we are trying to acquire. <p><p>" +
								"Before continuing, please make sure all open instances of this <p>" +
								"project are closed (including on other computers if this computer <p>" +
								"is being used as a server), as this can potentially corrupt the <p>" +
								"project.";

							// If showMessage reports false, the same warning is queued with
							// showMessageLater instead.
							if ( !SwingUtils.showMessage( dialog, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE, true ) )
								SwingUtils.showMessageLater( dialog, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE );
						}
						else if ( app != null )
						{
							// the project is already open on another machine
							p.getImportQueue().cancel();

							String msg = new StringBuffer( "<html>This project file is already in use on the <p>following machine: <center><p><p>" )
								.append( app ).append( "</center><p><p>" )
								.append( "In order to open the project, you need to close <p> " )
								.append( "the open instance first.<p>" ).toString();

							dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
							projectList.hideLoadingBar();
							SwingUtils.showMessageLater( dialog, msg, "Error Loading Project", JOptionPane.WARNING_MESSAGE );
							SwingUtils.setEnabledRecursive( (JPanel) contentPane, true );

							setModal( false );

							return null;
						}

						// update the last-modified time of the project's entry
						File f = new File( SystemPreferences.getProjectNameFilesDir().getPath(), projectList.getSelectedFile().getName() );
						f.setLastModified( System.currentTimeMillis() );

						dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
						// Disposing on success ends the blocking setVisible call in showDialog.
						dialog.dispose();
					}
					catch ( Exception e )
					{
						e.printStackTrace();
						String msg = new StringBuffer( "<html>There was an error loading your project. Please try <p>" )
									.append( "to load the project again. If the problem persists <p>" )
									.append( "please notify TorbeRel of the following error: <p><p>" )
									.append( e.toString() )
									.toString();
						dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
						projectList.hideLoadingBar();
						SwingUtils.showMessageLater( dialog, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE );
						SwingUtils.setEnabledRecursive( (JPanel) contentPane, true );
						e.printStackTrace();
					}

					// Reached after a successful open and after an exception in the lock step, so
					// the flag is cleared in both cases.
					setModal( false );
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Handle the cancel and open buttons on the bottom of the window.
	 */
	public void actionPerformed( ActionEvent e )
	{
		// ignore events without a command
		String cmd = e.getActionCommand();
		if ( cmd == null ) return;

		if ( cmd.equals( "cancel" ) )
		{
			close();
		}
		else if ( cmd.equals( "open" ) )
		{
			// Runs openProject on a new thread; a second click while a load runs is rejected by
			// startOpening.
			new Thread()
			{
				public void run()
				{
					openProject();
				}
			}.start();
		}
	}

	/**
	 * Marks loading in progress unless it already is; returns false when a load is running.
	 */
	private synchronized boolean startOpening()
	{
		// Because this method is synchronized, two callers, such as the button thread and an Enter
		// press, cannot both claim a load.
		if ( modal ) return false;
		modal = true;
		return true;
	}

	/**
	 * This is the only place the flag is cleared; setModal(true) in the worker repeats a value
	 * that startOpening has already set.
	 */
	protected void setModal( boolean modal )
	{
		dialog.setModal( modal );
		this.modal = modal;
	}

	public void windowClosing( WindowEvent event )
	{
		// Ignores a close request while a load is in progress.
		if ( modal ) return;

		close();
		dialog = null;
	}

	public void windowIconified( WindowEvent event )
	{
	}

	public void windowDeiconified( WindowEvent event )
	{
	}

	public void windowOpened( WindowEvent event )
	{
	}

	public void windowDeactivated( WindowEvent event )
	{
	}

	public void windowActivated( WindowEvent event )
	{
	}

	public void windowClosed( WindowEvent event )
	{
	}
}
