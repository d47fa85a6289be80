/*
 * Uploads a local order file to a lab server over a plain TCP socket on a background thread,
 * showing a Swing progress dialog that the user can cancel. run calls doUpload, which checks for
 * internet access, registers the upload with a web service, connects through connectSocket and
 * openServerSocket, performs a handshake in connectToLab and then streams the file in sendFile.
 * When a write fails, sendFile reconnects and either resumes from an offset reported by the server
 * or restarts at byte zero. The shared cancelled flag is set by prompts on the Swing event thread
 * and polled by the loops on the upload thread. When run ends, cleanup disposes the dialog and
 * deletes the file's folder, both on success and on the default failure path.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.FeatureFlags;
import com.torberel.utils.FileUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.MonthNames;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.ServerListParser;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.WebUtils;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class OrderUploader extends Thread {

	/**
	 * Static, so it is shared by every instance; it is reset before each wait, written by
	 * setDialogResult inside invokeAndWait, and read after invokeAndWait returns.
	 */
	private static Object dialogResult = null;
	/**
	 * Set on the event thread by the close-confirmation and server-offline prompts, and read by
	 * the connect, retry and copy loops on the upload thread.
	 */
	protected boolean cancelled = false;
	protected ProgressDialog.ThreadDialog dialog = null;
	protected Lab labConfig = null;
	protected Window parentWindow = null;
	protected File uploadFile = null;
	private java.net.Socket socket = null;
	/**
	 * Holds the id the server returned during the handshake. While it is non-null a reconnect asks
	 * to resume; while it is null a reconnect restarts the file from byte zero.
	 */
	private String sessionId = null;
	/**
	 * Two decimals, e.g. 1536 bytes / 1024 gives "1.50".
	 */
	private DecimalFormat sizeFormat = new DecimalFormat("0.00");

	public OrderUploader(final Lab lab, final Window parentWindow,
			final File uploadFile) {
		labConfig = lab;
		this.uploadFile = uploadFile;
		this.parentWindow = parentWindow;
		// The progress dialog is shown during construction, before start() runs the thread.
		createDialog();
	}

	/**
	 * On failure the call goes through the overridable onUploadFailed hook, which by default also
	 * calls cleanup.
	 */
	public void run() {
		if (!doUpload()) {
			onUploadFailed();
		} else {
			cleanup();
		}
	}

	/**
	 * Returns true only when the transfer finished without being cancelled; only then are the
	 * success message and the completion notice sent. The finally block closes the stream and
	 * socket a second time, and those helpers only log an IOException.
	 */
	public boolean doUpload() {
		if (!testConnection()) {
			return false;
		}

		int retries = 0;

		if (dialog != null) {
			dialog.setTitle("Connecting to lab...");
		}

		// registerUpload never throws; if registration fails it returns "NOID", and that id is
		// still passed to completeUpload later.
		String uploadId = registerUpload(uploadFile.length());

		DataOutputStream out = null;

		try {
			out = connectToLab();

			// connectSocket only gives up without a socket after the user cancels, so a null here
			// means a cancel, and no message is shown.
			if (out == null) {
				cancelled = true;
				return false;
			}

			boolean completed = sendFile(out);

			closeOutputStream(out);
			closeSocket();

			// sendFile returns false when cancelled, so the terminated message takes priority over
			// the connection-lost message.
			if ((retries != 0) || cancelled == true || !completed) {
				if (cancelled) {
					showUploadTerminated();
					return false;
				}

				if (!completed) {
					showConnectionLost();
					return false;
				}
			} else {
				showUploadSuccess();
				completeUpload(uploadId);
				return true;
			}
		} catch (IOException e) {
			System.err.println(" CONNECTION PROBLEMS " + e);
			showConnectionLost();
			closeOutputStream(out);
			closeSocket();
			return false;
		} finally {
			closeOutputStream(out);
			closeSocket();
		}

		return true;
	}

	/**
	 * Opens the socket with failure prompts, writes a long constant and waits for a UTF session
	 * id. If that exchange fails, it reconnects and writes a different constant without reading a
	 * session id, so sessionId stays as it was. The file length is sent next, and the stream is
	 * returned with the socket still open.
	 */
	protected DataOutputStream connectToLab() throws IOException {
		socket = connectSocket(true);
		DataOutputStream out = null;
		if (cancelled || socket == null) {
			return null;
		}
		// sending verification
		try {
			out = new DataOutputStream(socket.getOutputStream());
			out.writeLong(323478995L);

			DataInputStream in = new DataInputStream(new BufferedInputStream(
					socket.getInputStream()));
			sessionId = in.readUTF();
		} catch (IOException e) {
			e.printStackTrace();

			closeSocket();
			// getOutputStream or writeLong can still throw here; doUpload catches that and reports
			// a lost connection.
			socket = connectSocket(true);
			if (cancelled || socket == null) {
				return null;
			}
			out = new DataOutputStream(socket.getOutputStream());
			out.writeLong(323478994L);
		}
		// send file information to server
		out.writeLong(uploadFile.length());
		// The dialog receives the size in thousands of bytes, the same unit transferData passes to
		// setLevel; e.g. 2,500,000 bytes gives 2500.
		dialog.setIndex((int) (uploadFile.length() / 1000));

		dialog.setTitle("Connecting. Please Wait...");

		return out;
	}

	protected boolean sendFile(DataOutputStream out) throws IOException {
		if (uploadFile == null || out == null) {
			return false;
		}

		double theSize = uploadFile.length();
		// E.g. 512,000 bytes shows "500.00k". Above 1,000,000 bytes the divisor is 1,024,000, so
		// 2,048,000 bytes shows "2.00MB".
		String sizeStr = String.valueOf(sizeFormat.format(theSize / 1024))
				+ "k";
		if (uploadFile.length() > 1000000) {
			sizeStr = String
					.valueOf(sizeFormat.format(theSize / 1024000))
					+ "MB";
		}

		String msg = "Total upload size: " + sizeStr;
		dialog.setTitle(msg);

		boolean completed = false;

		InputStream in = new FileInputStream(uploadFile);

		long offset = 0;

		try {
			while (completed == false) {
				try {
					dialog.setTitle(msg);
					// send the data
					transferData(in, out, offset);
					// transferData also returns normally when it stops early because of a cancel,
					// so the cancel is checked again after the loop.
					completed = true;
				} catch (IOException e) {
					e.printStackTrace();

					dialog.setCaption("Reconnecting. Please Wait...");

					closeSocket();
					socket = null;

					// retry to connect indefinetly, until the user cancels
					while (socket == null) {
						try {
							// open a new socket
							socket = connectSocket(false);
							out = new DataOutputStream(socket.getOutputStream());
						} catch (Exception ex) {
							if (cancelled) {
								return false;
							}

							try {
								Thread.sleep(3000);

							} catch (Exception ex2) {
								ex2.printStackTrace();
							}

							if (cancelled) {
								return false;
							}
						}
					}

					// Without a session id the server cannot resume, so the restart constant and
					// the length are sent, and the file is reopened at offset 0.
					if (sessionId == null) {
						// if failed to getting session id, retry from beginning
						out.writeLong(323478994L);

						out.writeLong(uploadFile.length());
						out.flush();
						dialog.setIndex((int) (uploadFile.length() / 1000));
						dialog.setCaption("Reconnecting. Please Wait...");

						in.close();
						in = new FileInputStream(uploadFile);
						offset = 0;
					} else {
						// verify the uploading stream
						try {
							out.writeLong(323478996L);
							out.writeUTF(sessionId);

							out.flush();
							DataInputStream ins = new DataInputStream(
									new BufferedInputStream(socket
											.getInputStream()));
							offset = ins.readLong();

							in.close();
							in = new FileInputStream(uploadFile);
							in.skip(offset);

							out.writeLong(uploadFile.length());
							dialog.setIndex((int) (uploadFile.length() / 1000));
							dialog.setCaption("Reconnecting. Please Wait...");

						} catch (IOException e2) {
							// Clearing the id makes the next reconnect take the restart-from-zero
							// path.
							sessionId = null;
							e2.printStackTrace();
						}
					}
				}
			}

		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}

			in.close();
		}

		// A cancelled upload reports false even if the copy loop returned normally, so doUpload
		// shows the terminated message instead of success.
		if (cancelled) {
			return false;
		}
		return true;
	}

	/**
	 * offset only drives the progress display, starting at the resume point so the caption shows
	 * the total sent so far. The file is copied in 1024-byte chunks until end of file or a cancel.
	 */
	private void transferData(final InputStream in, final DataOutputStream out,
			long offset) throws IOException {
		final int chunkSize = 1024;
		int bytesRead;
		double mb;

		int i = -1;
		double calc = 0;

		byte[] buffer = new byte[chunkSize];
		// write them to DataOutputStream
		while ((bytesRead = in.read(buffer)) != -1 && cancelled != true) {
			out.write(buffer, 0, bytesRead);

			offset += bytesRead;
			// Long division into thousands of bytes: offset 1,500,000 gives 1500, which is above
			// 1000, so 1500 / 1024 shows "1.46MB Sent". Offset 250,880 gives 250, which shows
			// "250.00K Sent".
			mb = offset / 1000;
			if (mb > 1000) {
				dialog.setCaption(String.valueOf(sizeFormat.format(mb / 1024))
						+ "MB Sent");
			} else {
				dialog.setCaption(String.valueOf(sizeFormat.format(mb))
						+ "K Sent");

			}
			dialog.setLevel((int) (offset / (1000)));
		}

		out.flush();
	}

	protected void onUploadFailed() {
		cleanup();
	}

	/**
	 * Nulls each field after releasing it, so a second call does nothing. The whole folder
	 * containing the upload file is deleted, not just the file.
	 */
	protected void cleanup() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}

		if (uploadFile != null) {
			FileUtils.deleteDirectory(uploadFile.getParentFile());
			uploadFile = null;
		}
	}

	/**
	 * On macOS the synchronous call is tried first, with the asynchronous call as a fallback when
	 * showMessageSync returns false. Other systems always use the asynchronous call.
	 */
	private void showUploadSuccess() {
		if (SystemPreferences.isMacOs) {
			if (!SwingUtils.showMessageSync(parentWindow,
					"Upload Completed Successfully!", "Upload Successful",
					JOptionPane.INFORMATION_MESSAGE))
				SwingUtils.showMessageLater(parentWindow,
						"Upload Completed Successfully!", "Upload Successful",
						JOptionPane.INFORMATION_MESSAGE);
		} else {
			SwingUtils.showMessageLater(parentWindow,
					"Upload Completed Successfully!", "Upload Successful",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void showUploadTerminated() {
		if (SystemPreferences.isMacOs) {
			if (!SwingUtils.showMessageSync(parentWindow,
					"Your upload was terminated.", "Upload Terminated",
					JOptionPane.WARNING_MESSAGE)) {
				SwingUtils.showMessageLater(parentWindow,
						"Your upload was terminated.", "Upload Terminated",
						JOptionPane.WARNING_MESSAGE);
			}
		} else {
			SwingUtils.showMessageLater(parentWindow,
					"Your upload was terminated.", "Upload Terminated",
					JOptionPane.WARNING_MESSAGE);
		}
	}

	protected void closeInputStream(final InputStream in) {
		if (in == null) {
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
			System.err.println(" COULD NOT CLOSE INPUT STREAM " + e);
		}
	}

	protected void closeOutputStream(final OutputStream in) {
		if (in == null) {
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
			System.err.println(" COULD NOT CLOSE INPUT STREAM " + e);
		}
	}

	/**
	 * The socket field is not cleared here; callers that need it null assign it themselves.
	 */
	protected void closeSocket() {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			System.err.println(" COULD NOT CLOSE INPUT STREAM " + e);
		}
	}

	/**
	 * The dialog is parented to the given window when it is a JDialog or JFrame, and otherwise to
	 * ImageMain.instance.
	 */
	private void createDialog() {

		if (parentWindow instanceof JDialog) {
			dialog = new ProgressDialog.ThreadDialog((JDialog) parentWindow,
					100, parentWindow.getBounds(), false);
		} else if (parentWindow instanceof JFrame) {
			dialog = new ProgressDialog.ThreadDialog((JFrame) parentWindow,
					100, parentWindow.getBounds(), false);

		} else {
			dialog = new ProgressDialog.ThreadDialog(ImageMain.instance, 100,
					ImageMain.instance.getBounds(), false);
		}

		// The window's close button does not close it; instead it opens a confirmation. Yes sets
		// cancelled, which the upload loops poll. While the prompt is open the thread runs at
		// minimum priority, which is restored only on No.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				try {
					setPriority(Thread.MIN_PRIORITY);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							String msg = "<html><b>Do you want to cancel this order?</b><p>"
									+ "Pressing Yes will cancel the order, and pressing <p>"
									+ "No will continue creating the order.";
							String opts[] = { "Yes", "No" };
							if (JOptionPane.showOptionDialog(dialog, msg,
									"Cancel Order",
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.WARNING_MESSAGE, null, opts,
									opts[1]) == 0) {
								cancelled = true;
							} else {
								setPriority(Thread.MAX_PRIORITY);
							}
						}
					});
				} catch (Exception ex) {
					System.err.println("COULD NOT WAIT " + ex);
				}
			}
		});
		dialog.setBusy(true);
		dialog.setVisible(true);
	}

	protected void showConnectionLost() {
		String message = "<html>The connection to the lab was lost. This could <p>"
				+ "be caused by network problems or by your lab taking it's <p>"
				+ "server off-line. Please try again in a couple of minutes. <p>"
				+ "If this problem persists please contact your lab.";
		if (SystemPreferences.isMacOs) {
			if (!SwingUtils.showMessageSync(ImageMain.instance, message,
					"Connection lost", JOptionPane.WARNING_MESSAGE)) {
				System.err
						.println(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR "
								+ "THAT WE "
								+ "COULD NOT UPDATE HARBORVIEW DATABASE ");
				SwingUtils.showMessageLater(ImageMain.instance, message,
						"Connection lost", JOptionPane.WARNING_MESSAGE);
			}
		} else {
			SwingUtils.showMessageLater(ImageMain.instance, message,
					"Connection lost", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * d is always null, so the progress dialog is always passed on as the prompt's parent.
	 */
	protected boolean testConnection() {
		JDialog d = null;

		if (dialog != null) {
			dialog.setTitle("Testing connection...");
		}

		return waitForInternet(d == null ? dialog : d);
	}

	/**
	 * Blocks until internet is available or the user presses Cancel, which is option 0 and returns
	 * false. Closing the prompt yields -1, which counts as Continue. It must not run on the event
	 * dispatch thread, where invokeAndWait throws an Error.
	 */
	public static boolean waitForInternet(final JDialog dialog) {
		dialogResult = null;

		boolean connected = MonthNames.isInternetAvailable();

		while (!connected) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					private final JDialog parent = dialog;

					public void run() {
						String msg = "<html>Please make sure you are connected to the internet and <p>"
								+ "then press the continue button. If you cannot connect <p>"
								+ "and wish to cancel creating and upload this order press <p>"
								+ "the \"Cancel\" button";
						String opts[] = { "Cancel", "Continue" };

						Window w = ImageMain.instance;

						if (parent != null) {
							w = parent;
						}

						int result = JOptionPane
								.showOptionDialog(w, msg,
										"Please connect to internet",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.INFORMATION_MESSAGE, null,
										opts, opts[1]);

						setDialogResult(new Integer(result));
					}
				});
			} catch (Exception ex) {
				System.err.println(" COULD NOT WAIT! " + ex);
			}

			if (((Integer) dialogResult).intValue() == 0) {
				return false;
			}
			connected = MonthNames.isInternetAvailable();
		}

		return true;
	}

	/**
	 * With showFailure true, every failure shows the offline prompt and retries until connected or
	 * cancelled. With false, an IOException from openServerSocket is rethrown at once. It returns
	 * null only after a cancel.
	 */
	protected Socket connectSocket(final boolean showFailure)
			throws IOException {

		dialogResult = null;

		String msg = "Testing " + labConfig.getLabName() + " server";
		dialog.setTitle(msg);

		Socket s = null;

		while (s == null && cancelled != true) {
			// CONNECT THE SOCKET :)
			try {
				s = openServerSocket();
			} catch (IOException e) {
				e.printStackTrace();
				if (!showFailure) {
					throw e;
				}

				showServerOffline();
				continue;
			}

			if ((s == null) && showFailure) {
				showServerOffline();
			}
		}

		return s;
	}

	/**
	 * Each server entry is split on '_' and '-' and must yield exactly three tokens, e.g.
	 * "srv_7000_main" gives host srv and port 7000; other entries are skipped. Parser errors are
	 * rethrown as IOException.
	 */
	protected java.net.Socket openServerSocket() throws IOException {
		Object addys[] = (Object[]) null;

		java.net.Socket socket = null;

		try {
			addys = ServerListParser.parseServerList(labConfig.getLabId());
		} catch (Exception e) {
			System.err.println("Changing net exception to IOException");
			throw new IOException(e.toString());
		}

		for (int i = 0; i < addys.length; i++) {
			StringTokenizer tk = new StringTokenizer((String) addys[i], "_-");
			if (tk.countTokens() == 3) {
				String addy = tk.nextToken().toString();
				int port = new Integer(tk.nextToken().toString()).intValue();
				String alias = tk.nextToken().toString();

				int localPort = labConfig.getUploadClientPort();

				try {
					// A configured local port binds the socket to the local host address on that
					// port; if the bind fails, an ephemeral port is used instead.
					if (localPort != -1) {
						try {
							socket = new java.net.Socket(addy, port,
									InetAddress.getLocalHost(), localPort);
						} catch (java.net.BindException bx) {
							System.out.println(" COULD NOT BIND ADD ");
							bx.printStackTrace();
							socket = new java.net.Socket(addy, port);
						}
					} else {
						socket = new java.net.Socket(addy, port);
					}

					if (socket == null) {
						continue;
					}
					return socket;
				} catch (IOException e) {
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception ex2) {
							ex2.printStackTrace();
						}
					}
					System.err.println(" could not connect to lab with "
							+ "specific ip " + e);
				}
			}
		}
		// Reached only when no entry connected, so this returns null.
		return socket;
	}

	/**
	 * Blocks the calling thread until the user answers. Cancel, option 0, sets cancelled, which
	 * connectSocket's loop checks.
	 */
	private void showServerOffline() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				final OrderUploader uploader = OrderUploader.this;

				public void run() {
					String msg = "<html>We could not create a connection with your labs server. <p>"
							+ "There are several reasons why this might happen but the <p>"
							+ "most likely reason is that your labs server is not <p>"
							+ "currently connected to the Internet. Please try again in <p>"
							+ "a few seconds. If this problem persists, please contact <p>"
							+ "your lab and make them aware of the problem. Press the <p>"
							+ "\"Cancel\" button to stop the process of creating and <p>"
							+ "uploading a lab order.";
					String opts[] = { "Cancel", "Try again" };

					Window w = ImageMain.instance;

					if (uploader.dialog != null) {
						w = (Window) uploader.dialog;
					}

					int result = JOptionPane.showOptionDialog(w, msg,
							"Lab server offline", JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE, null, opts, opts[1]);

					if (result == 0) {
						uploader.cancelled = true;
					}
				}
			});
		} catch (Exception ex) {
			System.err.println(" COULD NOT WAIT! " + ex);
		}
	}

	protected String registerUpload(final long fileSize) {
		String uploadId = "NOID";

		try {
			List<?> uploadData = WebUtils
					.notifyUploadStarted(FeatureFlags.getPhotographerId(), String
							.valueOf(fileSize), labConfig.getLabId());
			// The first element of the returned list is used as the upload id.
			uploadId = (String) uploadData.get(0);
		} catch (Exception e) {
			System.err.println("ERROR TRYING TO REGISTER THE UPLOAD " + e);
		}
		return uploadId;
	}

	protected void completeUpload(final String uploadId) {
		try {
			WebUtils.notifyUploadCompleted(uploadId);
		} catch (Exception e) {
			System.err.println(" THE UPLOAD COMPLETED HAD AN ERROR " + e);
		}
	}

	/**
	 * lastName is appended directly to the base URL and every response line is joined into one
	 * string. A response containing "boot_user" shows an error and returns false; any exception,
	 * including a network failure, returns true.
	 */
	public boolean checkBootStatus(String lastName) {
		final String baseUrl = "http://www.northpeak.example/northpeak/utils/check_boot.php";
		String address = baseUrl + lastName;
		String resp = "";
		String line;
		URL url = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			url = new URL(address);

			is = url.openStream();
			isr = new InputStreamReader(is);

			br = new BufferedReader(isr);

			int i = 1;
			line = br.readLine();
			while (null != line) {
				resp += (" Response " + String.valueOf(i) + ": " + line);

				line = br.readLine();
				i++;
			}

			if (resp != null && resp.indexOf("boot_user") != -1) {
				resp = "<html>ERROR: There was an problem uploading your order using this"
						+ " <p>registered version of "
						+ ImageMain.appName
						+ ". Please contact Northpeak<p>"
						+ "directly about this issue. To get the contact information, please <p>"
						+ "visit:<p><p>"
						+ "http://www.northpeak.example/<p><p>Sorry for any inconvenience";

				SwingUtils
						.showMessageLater(
								null,
								(Object) resp,
								"Problem uploading",
								JOptionPane.WARNING_MESSAGE);

				return false;
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Lets the Runnable in waitForInternet store the chosen option in the static field.
	 */
	static void setDialogResult(final Object result) {
		dialogResult = result;
	}
}
