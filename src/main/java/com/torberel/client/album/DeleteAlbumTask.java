/*
 * Deletes a named album after the user confirms it in a warning dialog. The work runs on a worker
 * thread, but the dialog and the deletion are handed to the event thread with invokeAndWait, so
 * the worker blocks until both finish. The deletion closes any open view of the album, removes its
 * folder on disk and its entry in the project's album storage, then reloads the album list.
 * Failures are reported through dialogs shown later on the event thread.
 */
package com.torberel.client.album;

import com.torberel.utils.FileUtils;
import com.torberel.utils.SwingUtils;

import java.awt.Cursor;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A swing worker thread 
 * */
final class DeleteAlbumTask extends SwingUtils.SwingWorker {
	
	final DeleteAlbumListener listener;
	
	private final String albumName;
	
	DeleteAlbumTask(DeleteAlbumListener listener,String name)
	{
		this.listener=listener;
		albumName=name;
	}
	/**
	 * Always returns null; the only result is the side effect of the deletion or an error dialog.
	 */
	public Object doInBackground()
	{

		try {
			SwingUtilities.invokeAndWait(
					new Runnable(){
						private final String albumName = DeleteAlbumTask.this.albumName;
						public void run(){
							final String VERIFY_MSG="<html>WARNING: Deleting this album will remove all the image orders" +
							"<p>specific to this album, the album layout, and all of its pages. " +
							"<p>Pressing \"Delete Album\" will delete the selected album. \"Cancel\" " +
							"<p>will cancel this operation.";
							final String[] DELETE_ALBUM_OPTIONS = {"Cancel","Delete Album"};
							// showOptionDialog returns the index of the button pressed, and
							// "Delete Album" sits at index 1. Cancel gives 0 and closing the
							// dialog gives -1, so neither of them deletes anything.
							final int PROCEED_INDEX = 1;
							int confirmation = JOptionPane.showOptionDialog(DeleteAlbumListener.getPanel(listener).dialog,VERIFY_MSG,"Are you sure?",JOptionPane.OK_OPTION,
									JOptionPane.WARNING_MESSAGE,null,DELETE_ALBUM_OPTIONS,DELETE_ALBUM_OPTIONS[PROCEED_INDEX]);

							if(confirmation == PROCEED_INDEX){ //If the user didn't press cancel
								DeleteAlbumListener.getPanel(listener).dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
								try{
									// If no file is mapped to this name, dir is null, and
									// dir.getParentFile() at the latest throws, which lands in the
									// catch below.
									File dir = ((File)DeleteAlbumListener.getPanel(listener).albumFiles.get(albumName));
									AlbumPanel ap = DeleteAlbumListener.getPanel(listener).loadAlbum(dir);
									// Closes the album while its directory still exists on disk.
									DeleteAlbumListener.getPanel(listener).closeIfOpen(dir,ap);
									// Removes the parent of the album directory, not only the
									// directory itself.
									FileUtils.deleteDirectory(dir.getParentFile());
									File archiveFile = DeleteAlbumListener.getPanel(listener).mainWindow.getProject().getProjectDir();
									try{
										// If ap is null, the NullPointerException falls back to
										// deleting the storage entry with a null id.
										AlbumStorage.deleteAlbum(archiveFile,dir.getName(),ap.getAlbumProperty("AlbumNameID"));
									}
									catch(NullPointerException e){
										AlbumStorage.deleteAlbum(archiveFile,dir.getName(),null);
									}
									// Reached only when every step above succeeded; any exception
									// skips the reload.
									DeleteAlbumListener.getPanel(listener).reloadAlbumList();
								}
								catch(Exception e){
									e.printStackTrace();
									final String errorMsg = "<html>We were unable to locate the album directory corresonding " +
									"<p>to this album name. Please restart the program and try again. If this " +
									"<p>problem persists, please report the following error to TorbeRel.<p>" +
									e.toString();
									SwingUtils.showMessageLater(DeleteAlbumListener.getPanel(listener).dialog,errorMsg
											,"Could not delete album!",JOptionPane.ERROR_MESSAGE);
								}
								// Runs after both the success path and the error path, because the
								// catch above swallows the exception.
								DeleteAlbumListener.getPanel(listener).dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							}//end if the user didn't press cancel
						}//end run
				});//end the function we are running
		}//end try running the delete function
		catch(InterruptedException e){
			SwingUtils.showMessageLater(DeleteAlbumListener.getPanel(listener).dialog,"<html>There was a problem getting confirmation for deleteing this album. Please report this following issue to TorbeRel.<p>"+e.toString(),"Problem Deleting",JOptionPane.ERROR_MESSAGE);
		}
		catch(InvocationTargetException e){
			// Raised when run() throws something not caught inside it, such as a failure while
			// showing the confirmation dialog.
			System.err.println(" TROBLE RUNNING THE THREAD TO DELETE ALBUMS "+e);
			SwingUtils.showMessageLater(DeleteAlbumListener.getPanel(listener).dialog,"<html>There was a problem getting confirmation for deleteing this album. Please report this following issue to TorbeRel.<p>"+e.toString(),"Problem Deleting",JOptionPane.ERROR_MESSAGE);
		}

		return null;
	}
	
}
