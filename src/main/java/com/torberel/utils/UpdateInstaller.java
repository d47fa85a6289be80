package com.torberel.utils;

import com.torberel.client.ImageMain;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class UpdateInstaller {

    public static Thread updateThread = null;

    public static void startUpdate() {

	updateThread = new Thread(new Runnable() {
		public void run() {
		    if (LabUpdateManager.updateFile.exists()) {
			InputStream in = null;
			OutputStream out = null;
			boolean copied = false;
			try {
			    in = new FileInputStream(LabUpdateManager.updateFile);
			    out = new FileOutputStream(LabUpdateManager.torberelJarFile);

			    //Transfer bytes from in to out
  
			    byte[] buf = new byte[4096];
			    int len;
			    while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			    }
			    copied = true;
			} catch (Exception e) {
			    System.err.println(" ERROR WRITING OUT NEW FILE "+e);
			} finally {
			    try {
				in.close();
				out.close();
			    } catch (Exception e) {
				System.err.println(" ERROR CLOSING STREAMS "+e);
			    } //try
			} //finally

			//delete the update file, or show an error if copying failed
			if (copied) {
			    LabUpdateManager.updateFile.delete();
			} else {
			    showUpdateError();
			}

		    } else {
			//the file didn't get downloaded correctly so show an error box
			showUpdateError();
		    } //if updateFile.exists()

		} // run
	    }); // new runnable - thread
	updateThread.start();
    }


    public static void showUpdateError() {

	//delete the bad-file if it exists
	if (LabUpdateManager.updateFile.exists()) {
	    LabUpdateManager.updateFile.delete();
	}

	//display the message
	Runnable r = new Thread(new Runnable() {
		public void run() {
		    Object[] options = {"OK"};
		    int n = JOptionPane.showOptionDialog(ImageMain.instance,
							 "<html>The update was unsuccessful! <p>" +
							 "Please try again or notify " +
							 "info@photo-service.example.</p></html>",
							 "Error updating",
							 JOptionPane.YES_NO_OPTION,
							 JOptionPane.ERROR_MESSAGE,
							 null,
							 options,
							 options[0]);
		    if (n == JOptionPane.YES_OPTION) {
			//restart the application when OK is chosen
			new ImageMain();

		    } else {
			//otherwise don't do anything
			return;
		    }
		}
	    });
	//display the dialog on the event dispatch thread
	SwingUtilities.invokeLater(r);

    } //showUpdateError()

} // class UpdateInstaller
