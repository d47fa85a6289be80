/*
 * Builds a lab order as an OrderCreator subclass, filling in its hooks for login, the order INI
 * file and image copying. The inherited uploading flag picks the mode: when not uploading, images
 * and the INI file go into a zip stream opened on currentZipFile; when uploading, files are copied
 * into the folder holding currentZipFile. Login first checks the credentials through
 * LabWebService, then looks up the account number and stores the returned identifiers in
 * orderInfo, which the INI writer receives. The inherited failed flag lets only the first copy or
 * stream failure show an error dialog; later failures just return false.
 */
package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.ui.LabLoginDialog;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.MonthNames;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.order.OrderCreator;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MillersOrderTask extends OrderCreator
{
	/**
	 * Same object passed to the superclass; notifyUploadListeners fills its port, address, unique
	 * id and order id.
	 */
	protected LabOrderDetails orderInfo = null;

	/**
	 * The order is built from the project's current order at construction time.
	 */
	public MillersOrderTask(ImageMain parent, boolean uploadOrder, LabOrderDetails orderInfo, Window progressWindow)
	{
		super(parent, uploadOrder, orderInfo, progressWindow, parent.getProject()
				.getCurrentOrder());
		this.orderInfo = orderInfo;
	}

	/**
	 * Login is only checked when uploading to a lab that needs an authorized login; otherwise it
	 * returns true. Credentials are validated before the account lookup runs.
	 */
	protected boolean checkLogin() throws IOException
	{
		boolean result = true;
		if (uploading && _mainWindow.getLab().needsAuthorizedLogin())
		{
			progressDialog.setTitle("Logging into lab...");
			result = validateLogin();
			if (result)
			{
				result = notifyUploadListeners();
			}
		}
		return result;
	}

	/**
	 * The INI file always has the name "1234567.ini". When not uploading it is written into
	 * orderFolder, added to every open zip stream and then deleted; when uploading it stays beside
	 * currentZipFile. A false result from the writer stops here without touching any zip.
	 */
	protected boolean writeOrderXml() throws IOException
	{
		File orderXmlFile = null;
		if (!uploading)
		{
			orderXmlFile = new File(orderFolder, "1234567.ini");
		}
		else
		{
			orderXmlFile = new File(currentZipFile.getParent(), "1234567.ini");
		}
		MillersIniWriter2 writer = new MillersIniWriter2(orderBuilder, orderInfo, orderXmlFile,
				project);
		if (!writer.write())
		{
			return false;
		}
		if (!uploading)
		{
			try
			{
				addFileToAllZips(orderXmlFile);
			}
			catch (IOException e)
			{
				// If adding to a zip fails, the loose INI file is removed before the exception is
				// passed on.
				orderXmlFile.delete();
				throw e;
			}
			FileUtils.deleteFile(orderXmlFile);
		}
		return true;
	}

	/**
	 * Looks up the stored account number and, while the lookup returns null, asks the user for
	 * another one; cancelling the prompt returns false. The response's four entries become port,
	 * address, unique id and order id, in that order. Only a number typed into the prompt is saved
	 * back to the preferences.
	 */
	protected boolean notifyUploadListeners() throws IOException
	{

		// if the account number was entered manually and is incorrect
		// the user is given the chance to reenter it.
		String accountNumber = SystemPreferences.getAccountNumber();
		boolean foundInPrefs = true;
		String[] accountInfo = (String[]) null;
		try
		{
			accountInfo = loginWithAccount(accountNumber);
		}
		catch (IOException io)
		{
			// A network error is not retried; it is wrapped in a new IOException carrying the
			// original's text.
			throw new IOException("Error sending order information to Crestview " + "/n/n" + io);
		}
		while (accountInfo == null)
		{
			foundInPrefs = false;
			accountNumber = JOptionPane.showInputDialog(progressDialog, "<html>Your Crestview's "
					+ "account number that you entered in Step One is <p>invalid. "
					+ "Please reenter your account number below.", accountNumber,
					JOptionPane.QUESTION_MESSAGE);
			if (accountNumber == null)
			{
				return false;
			}

			try
			{
				accountInfo = loginWithAccount(accountNumber);
			}
			catch (IOException io)
			{
				throw new IOException("Error sending order information to Crestview " + "/n/n"
						+ io);
			}
		}
		orderInfo.setPort(accountInfo[0]);
		orderInfo.setAddress(accountInfo[1]);
		orderInfo.setUniqueId(accountInfo[2]);
		orderInfo.setOrderId(accountInfo[3]);
		if (!foundInPrefs)
		{
			SystemPreferences.setAccountNumber(accountNumber);
			SystemPreferences.saveSettings();
		}
		return true;
	}

	/**
	 * A null result means the account number was not accepted, which makes notifyUploadListeners
	 * prompt again.
	 */
	protected String[] loginWithAccount(String accountNumber) throws IOException
	{
		return LabWebService.fetchTorberelOrders(accountNumber);
	}

	/**
	 * A name without a dot gets ".jpg" added, so "IMG_001" becomes the entry or file
	 * "IMG_001.jpg". On a copy failure only the first failure of the task shows a dialog, because
	 * failed is set and later calls return false early.
	 */
	protected boolean writeFileToZip(File original)
	{
		if (!uploading)
		{
			// A missing stream for _settings.getProductLineCount() returns false with no dialog.
			ZipOutputStream zos = (ZipOutputStream) zipStreams.get(_settings.getProductLineCount());
			if (zos == null)
			{
				return false;
			}
			try
			{
				if (original.getName().indexOf(".") == -1)
				{
					FileUtils.addToZip(original, original.getName() + ".jpg", zos);
				}
				else
				{
					FileUtils.addToZip(original, original.getName(), zos);
				}
				return true;
			}
			catch (IOException e)
			{
				if (failed)
				{
					return false;
				}
				failed = true;
				String msg = "<html>There was a problem copying the high resolution image :<p>"
						+ original.getAbsolutePath()
						+ "<p>"
						+ "Please make sure this image exists and try to create the order again. <p>"
						+ "If this problem persists, please report the following error to PrintDesk: <p>"
						+ e.toString();
				SwingUtils.showMessageLater(ImageMain.instance, msg,
						"Error copying high-res image", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		// When uploading, the file is copied into the folder that holds currentZipFile instead of
		// being zipped.
		String name = original.getName();
		File dest = null;
		if (name.indexOf(".") == -1)
		{
			dest = new File(currentZipFile.getParent(), name + ".jpg");
		}
		else
		{
			dest = new File(currentZipFile.getParent(), name);
		}
		try
		{
			FileUtils.copyFile(original, dest);
			return true;
		}
		catch (IOException e)
		{
			if (failed)
			{
				return false;
			}
			e.printStackTrace();
			failed = true;
			String msg = "<html>There was a problem copying the high resolution image :<p>"
					+ original.getName()
					+ "<p>"
					+ "Please make sure this image exists and try to create the order again. <p>"
					+ "If this problem persists, please report the following error to PrintDesk: <p>"
					+ e.toString();
			SwingUtils.showMessageLater(ImageMain.instance, msg, "Error copying high-res image",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Uses the image's getName3 value as the entry or file name and its original file as the
	 * content, with the same ".jpg" rule for names without a dot; the zip stream is passed through
	 * prepareStream before the entry is added.
	 */
	protected boolean writeImageToZip(ImageData id)
	{
		if (!uploading)
		{
			ZipOutputStream zos = (ZipOutputStream) zipStreams.get(_settings.getProductLineCount());
			if (zos == null)
			{
				return false;
			}
			zos = prepareStream(zos, id);
			try
			{
				String imageName = id.getName3();
				if (imageName.indexOf(".") == -1)
				{
					FileUtils.addToZip(id.getOriginalFile(), imageName + ".jpg", zos);
				}
				else
				{
					FileUtils.addToZip(id.getOriginalFile(), imageName, zos);
				}
				return true;
			}
			catch (IOException e)
			{
				if (failed)
				{
					return false;
				}
				e.printStackTrace();
				failed = true;
				String msg = "<html>There was a problem copying the high resolution image :<p>"
						+ id.getOriginalFile().toString()
						+ "<p>"
						+ "Please make sure this image exists and try to create the order again. <p>"
						+ "If this problem persists, please report the following error to PrintDesk: <p>"
						+ e.toString();
				SwingUtils.showMessageLater(ImageMain.instance, msg,
						"Error copying high-res image", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		String imageName = id.getName3();
		File dest = null;
		if (imageName.indexOf(".") == -1)
		{
			dest = new File(currentZipFile.getParent(), imageName + ".jpg");
		}
		else
		{
			dest = new File(currentZipFile.getParent(), imageName);
		}
		try
		{
			FileUtils.copyFile(id.getOriginalFile(), dest);
			return true;
		}
		catch (IOException e)
		{
			if (failed)
			{
				return false;
			}
			e.printStackTrace();
			failed = true;
			String msg = "<html>There was a problem copying the high resolution image :<p>"
					+ id.getOriginalFile().toString()
					+ "<p>"
					+ "Please make sure this image exists and try to create the order again. <p>"
					+ "If this problem persists, please report the following error to PrintDesk: <p>"
					+ e.toString();
			SwingUtils.showMessageLater(ImageMain.instance, msg, "Error copying high-res image",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Does nothing when uploading. Each open zip gets an entry with the file's own name; the first
	 * failure stops the loop, so later zips are left without the entry, and the error is rethrown
	 * with a new message.
	 */
	protected void addFileToAllZips(File file) throws IOException
	{
		if (!uploading)
		{
			try
			{
				Iterator it = zipStreams.iterator();
				while (it.hasNext())
				{
					ZipOutputStream zip = (ZipOutputStream) it.next();
					FileUtils.addToZip(file, file.getName(), zip);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new IOException("Error Compressing Order File : " + "/n/n" + e.toString());
			}
		}
	}

	/**
	 * Stops with false when there is no connection or the lab's login page cannot be reached.
	 * Stored credentials are tried directly only when remember is set and the password and account
	 * number are not both empty; otherwise the login dialog asks first. After a rejected login the
	 * dialog repeats until the check succeeds, the user cancels or failed is set.
	 */
	protected boolean validateLogin()
	{
		if (!MonthNames.isConnected(progressDialog))
		{
			return false;
		}
		String testUrl = "http://www.crestview.example/Support/Login.asp";
		if (!MonthNames.isReachable(testUrl))
		{
			String msg = "<html>Could not connect to Crestview's server to validate <p>"
					+ "your password. Please try again in a couple of <p>"
					+ "minutes. If this problem persists, please notify <p>"
					+ "Crestview's customer support of the problem.<p>";
			// When the synchronous message reports false, the same warning is queued with
			// showMessageLater.
			if (!SwingUtils.showMessageSync(progressDialog, msg, "Could not connect to server",
					JOptionPane.WARNING_MESSAGE))
			{
				SwingUtils.showMessageLater(progressDialog, msg, "Could not connect to server",
						JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
		Lab lab = project.getLab();
		boolean isFirstAttempt = true;
		String password = lab.getPhotographerPassword();
		String accountNo = lab.getPhotographerUserId();
		String accountNo2 = SystemPreferences.getAccountNumber();
		// The account number from the system preferences replaces the lab's stored user id, and a
		// null preference becomes "".
		accountNo = (accountNo2 == null ? "" : accountNo2);
		boolean remember = lab.isRememberLogin();
		if (("".equals(password) && "".equals(accountNo)) || !remember)
		{
			lab.setRememberLogin(true);
			LabLoginDialog tmp = showLoginDialog(lab, accountNo, null);
			isFirstAttempt = false;
			if (tmp == null || tmp.isCancelled())
			{
				return false;
			}
			accountNo = tmp.getAccountNumber();
			password = tmp.getPassword();
		}
		boolean success = LabWebService.checkLogin(accountNo, password);
		if (!success)
		{
			String msg = "<html><font color=red>Login incorrect. Please try again.";
			LabLoginDialog tmp = null;
			while (!(failed || (success)))
			{

				// The error text is left off while no dialog has been shown yet and appears from
				// the next dialog on.
				tmp = showLoginDialog(lab, accountNo, isFirstAttempt ? null : msg);
				isFirstAttempt = false;
				if (tmp == null || tmp.isCancelled())
				{
					return false;
				}
				accountNo = tmp.getAccountNumber();
				success = LabWebService.checkLogin(accountNo, tmp.getPassword());
			}
		}
		return true;
	}

	/**
	 * Runs the dialog through SwingUtilities.invokeAndWait, which blocks the calling thread and
	 * throws if called on the event dispatch thread. If it fails, an error message is queued and
	 * null is returned. When the dialog is not cancelled, the account number and remember choice
	 * are saved, and the password is kept only when remembered, else stored as "".
	 */
	protected LabLoginDialog showLoginDialog(Lab lab, String accountNumber, String msg)
	{
		LabLoginDialog d = new LabLoginDialog(accountNumber, msg, progressDialog, lab,
				lab.isRememberLogin(), false, true);
		try
		{
			SwingUtilities.invokeAndWait(d);
		}
		catch (Exception ex)
		{
			SwingUtils.showMessageLater(ImageMain.instance,
					"<html>There was a problem creating your order. <p>"
							+ "Please restart the application and try again.",
					"Could Not Create Order!", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		if (!d.isCancelled())
		{
			lab.setPhotographerPassword((d.isRemembered() ? d.getPassword() : ""));
			lab.setPhotographerUserId(d.getAccountNumber());
			lab.setRememberLogin(d.isRemembered());
			lab.savePrefs();
			SystemPreferences.setAccountNumber(d.getAccountNumber());
			SystemPreferences.saveSettings();
		}
		return d;
	}

	/**
	 * When not uploading, opens a single zip stream on currentZipFile and keeps both it and its
	 * underlying file stream in the inherited lists; folder only appears in the error message.
	 * When uploading, nothing is opened and true is returned.
	 */
	protected boolean openZipStreams(File folder)
	{
		if (!uploading)
		{
			try
			{
				FileOutputStream outputStream = new FileOutputStream(currentZipFile);
				ZipOutputStream zipStream = new ZipOutputStream(outputStream);
				fileStreams.add(outputStream);
				zipStreams.add(zipStream);
				return true;
			}
			catch (IOException ex)
			{
				if (failed)
				{
					return false;
				}
				System.err.println(" COULD NOT CREATE OUTPUT STREAMS " + ex);
				String msg = "<html>There was a problem creating the order file for "
						+ "<p>this order. It appears there is a file with the same name "
						+ "as the <p>order file we are trying to create. Please try to locate "
						+ ":<p>" + folder.toString() + "<p>"
						+ "delete or rename it if it exists, then try to create this order "
						+ "<p>" + "again. If this problem persists, report this bug :<p>" + ex;
				SwingUtils.showMessageLater(ImageMain.instance, msg, "Problem creating order",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
}
