/*
 * Main window and startup sequence for the desktop application. The static block picks the edition
 * and its display names from a bit mask. main sends console output into a rotating log directory.
 * The constructor then starts an optional file server, loads the default lab, builds the panels,
 * tab pane, table layout and menu bar, and runs the first-run update or registration flow.
 * lockProject takes a file lock and hands the project to every panel, and closeProject undoes
 * this, waiting for any save to finish before it releases the lock. Menu items are identified by
 * component name, so each name set in buildMenuBar must match a branch in MenuActionListener.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumBuilderFrame;
import com.torberel.client.album.flush.CanvasSizeDialog;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.GuidesEditor;
import com.torberel.client.album.flush.MainFlushPanel;
import com.torberel.client.album.flush.FlushEditor;
import com.torberel.client.album.flush.TemplateManager;
import com.torberel.client.group.GroupTreePanel;
import com.torberel.client.group.ImageGroupExporter;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.ExportLowResDialog;
import com.torberel.client.labtemplates.TemplatesPanel;
import com.torberel.client.network.FileTransferServer;
import com.torberel.client.network.PathEntry;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.client.network.VolumePathEntry;
import com.torberel.client.projectionsales.ProjectionSalesPreferences;
import com.torberel.client.proofing.ProofOrderWizard;
import com.torberel.client.webalbum.AlbumHostingPanel;
import com.torberel.core.DesignException;
import com.torberel.core.design.ProofingDesigner;
import com.torberel.core.manage.order.OrderManageTool2;
import com.torberel.core.metadata.CatalogArchive;
import com.torberel.ui.CustomDialog;
import com.torberel.utils.FileUtils;
import com.torberel.utils.BrowserLauncher;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.LabUpdateManager;
import com.torberel.utils.MonthNames;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.account.PhotographerRegistrationWizard;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import info.clearthought.layout.TableLayout;

/**
 * Acts as the tab pane's change listener, its own window listener and the menu bar's mouse
 * listener. Dialogs registered through onItemAdded are hidden and shown along with the frame on
 * Mac OS 10.2.
 */
public class ImageMain extends JFrame implements SelectionListener,
		WindowListener, ChangeListener, ProjectRegistry.RemoteProjectListener,
		MouseListener {

	private static final long serialVersionUID = 0L;
	public static final boolean DEBUG_MODE = false;

	public static final String DIGITAL_STUDIO_LABEL = "Digital Studio v5";

	/**
	 * Edition bits. FLAG_ONE decides isAlbumBuilder, FLAG_TWO decides isSecondEdition and
	 * FLAG_FOUR decides isThirdEdition. The _ALT constants hold the same values as the bits they
	 * copy.
	 */
	private static final int FLAG_ONE = 0x0001;
	private static final int FLAG_TWO = 0x0002;
	private static final int FLAG_FOUR = 0x0004;
	private static final int FLAG_ONE_TWO = FLAG_ONE | FLAG_TWO;
	private static final int FLAG_TWO_ALT = FLAG_TWO;
	private static final int FLAG_FOUR_ALT = FLAG_FOUR;

	/**
	 * The edition mask is private and is written only in the static block below, so after class
	 * loading it stays fixed.
	 */
	private static int flags;

	public static final boolean isAlbumBuilder;
	public static final boolean isSecondEdition;
	public static final boolean isThirdEdition;
	public static final boolean isProductionStudio;
	public static final boolean isProjectionTool;

	static {
		// The mask starts as 0x0003: the album builder bit and the second-edition bit are both
		// set.
		flags = FLAG_ONE_TWO;

		// FeatureFlags gets a copy of the mask. Only the lines below can change the field.
		FeatureFlags.startBackgroundCheck(flags);

		// FLAG_FOUR is added only when the album builder bit is set and the projection sales
		// preferences report being configured.
		if (hasFlag(FLAG_ONE)) {
			if (ProjectionSalesPreferences.isConfigured()) {
				flags |= FLAG_FOUR_ALT;
			}
		}

		isAlbumBuilder = hasFlag(FLAG_ONE);
		isSecondEdition = hasFlag(FLAG_TWO_ALT);
		isThirdEdition = hasFlag(FLAG_FOUR_ALT);

		// With the starting mask 0x0003, isAlbumBuilder is true. That makes isProductionStudio and
		// isProjectionTool both false whatever FLAG_FOUR holds, so the final else branch below
		// picks the names.
		isProductionStudio = isSecondEdition && !isAlbumBuilder;
		isProjectionTool = isThirdEdition && !isAlbumBuilder;

		// These static fields are declared further down. Assigning them inside a static block is
		// legal, while reading them by simple name before their declaration would not be.
		if (isProductionStudio) {
			appName = "Production Studio";
			appVersion = "5.0";
			fullVersion = "5.0.0";
		} else if (isProjectionTool) {
			appName = "Projection Tool";
			appVersion = "5.0";
			fullVersion = "5.5.0";
		} else {
			appName = "LP Digital Studio";
			appVersion = "5.7";
			fullVersion = SystemPreferences.version;
		}
	}

	/**
	 * This tests whether any of the given bits are set. With flags 0x0002, hasFlag(FLAG_ONE_TWO)
	 * computes 0x0002 & 0x0003 = 2 and returns true, while hasFlag(FLAG_ONE) returns false.
	 */
	public static boolean hasFlag(int flag) {
		if ((flags & flag) != 0) {
			return true;
		}

		return false;
	}

	public static final String LP_DIGITAL_STUDIO_NAME = "LP Digital Studio";
	public static final String PRODUCTION_STUDIO_NAME = "Production Studio";
	public static final String PROJECTION_TOOL_NAME = "Projection Tool";

	public static final String ALBUM_BUILDER_NAME = "Album Builder";
	public static final String COMPOSITE_DESIGNER_NAME = "Composite Designer";

	public static String appName;
	public static String appVersion;
	public static String fullVersion;

	/**
	 * Built by loadLabInfo. createToolsMenu, createOrderManager and createDesignController all
	 * read it, so it must exist before the first menu bar is built.
	 */
	CatalogArchive labInfo = null;
	/**
	 * Created the first time the Proofing item is chosen; later choices call refresh on it.
	 * confirmDesignerClose asks it to close, and clearDesigner drops it.
	 */
	ProofingDesigner designer = null;
	/**
	 * Created on the first Manage Orders choice and reused afterwards. If creation fails it stays
	 * null, so the next choice tries again.
	 */
	OrderManageTool2 orderManager = null;
	/**
	 * Mirrors lab.isShowTd(). When true, the album builder View menu also gets a Composite
	 * Designer item. setLab rebuilds the menu bar when this value flips.
	 */
	public static boolean labFlag = true;
	/**
	 * setupLogging deletes the single oldest file whenever the log directory already holds at
	 * least this many entries.
	 */
	private static final int MAX_LOG_FILES = 40;

	/**
	 * Dialogs added through onItemAdded. notifyListenersOfWindowState hides or shows them with the
	 * frame.
	 */
	private ArrayList listeners = new ArrayList();

	private GroupPanel lightTablePanel = null;
	private ImageEditPanel editPanel = null;
	private JTabbedPane tabbedPane = null;

	/**
	 * Set by the constructor before any panel is built. Panels, inner listeners and background
	 * threads reach the window through this field.
	 */
	public static ImageMain instance = null;
	private ImageProject project = null;
	private Lab lab = null;

	/**
	 * Menus and items that lockUi disables while no project is open and unlockUi enables again.
	 * buildMenuBar and createToolsMenu add to it on every rebuild and never clear it.
	 */
	private ArrayList lockableComponents = new ArrayList();
	/**
	 * Composite-editing menus and items that disableDesignerControls and enableDesignerControls
	 * switch as a group. The constructor disables them in the production studio edition.
	 */
	private ArrayList designerComponents = new ArrayList();

	/**
	 * Its desktop fills table column 2, which setStudioMode opens to 252 pixels or collapses to 0.
	 */
	private AlbumBuilderFrame albumPanel;
	/**
	 * The content pane's layout. setFilingMode resizes column 1 and setStudioMode resizes column
	 * 2, and each then calls relayoutContent.
	 */
	private TableLayout layoutBuilder;

	public QuickToolBar quickTools;

	private GroupTreePanel canvasPanel = null;
	/**
	 * True between lockUi and unlockUi. lockProject uses it to decide whether to unlock before
	 * installing a project.
	 */
	private boolean uiLocked = false;

	public ImageIcon appIcon = ResourceLoader.loadImageIcon("icon.gif");

	private OrderPanel2 invoicingPanel;
	public boolean legacyMode = false;
	/**
	 * Set when the lab id equals "5". createToolsMenu then adds the Proof Ordering item.
	 */
	public boolean isVersion5Lab = false;
	/**
	 * Modes and options that other parts read. Nothing in the program sets them, so they keep
	 * these values.
	 */
	public boolean studioMode = false;
	public boolean partnerLabMode = false;
	public boolean notesUnavailable = false;
	public boolean useSizeDefaults = false;
	public boolean replaceTwoByThree = false;
	public boolean darkTheme = false;
	public static boolean showTmp = false;
	/**
	 * True when loadLabInfo found no default lab. While it is set, every setLab call with a lab
	 * rebuilds the menu bar.
	 */
	private boolean offline = false;

	/**
	 * Built on a background thread by openProofOrdering. lockProject and closeProject dispose it.
	 */
	private MainFlushPanel proofDialog = null;

	private AlbumHostingPanel storefrontPanel;
	/**
	 * The lock on the project's .lock file. It stays held until closeProject closes its channel.
	 */
	private FileLock projectLock = null;

	/**
	 * Null unless the server preference was on when the window started. The preferences branch of
	 * MenuActionListener starts or shuts it down when that preference changes.
	 */
	private FileTransferServer server = null;

	/**
	 * Cached from the preference on first read by getWorkingDirectory, and written back to the
	 * preferences by setWorkingDirectory.
	 */
	private File workingDirectory = null;

	private FlushEditor designerPanel = null;
	private FlushEditor digitalProductsPanel = null;
	private PsdExportPanel finishedPanel = null;
	/**
	 * When it equals the name of the project being opened, lockProject returns null at once
	 * without taking a lock or installing anything.
	 */
	public String lastOpenedProject = null;
	/**
	 * Handshake flags for openProofOrdering. proofReady releases the waiting caller, and
	 * proofOpening stops a second build from starting while one is running.
	 */
	private boolean proofReady = false;
	private boolean proofOpening = false;

	private JMenuBar menuBar = null;
	/**
	 * One listener instance serves every named item. Rebuilt menus attach the same object.
	 */
	private MenuActionListener menuListener = new MenuActionListener();

	public JCheckBoxMenuItem filingItem = null;
	public JCheckBoxMenuItem albumItem = null;
	public JCheckBoxMenuItem quickToolsItem = null;
	private JMenu fileMenu = null;
	/**
	 * Recreated each time the File menu is built, and passed to NewProjectPanel.
	 */
	private ProjectRegistry projectHistory = null;

	public JMenu editMenu = null;
	public JMenu arrangeMenu = null;
	public JMenu zoomMenu = null;
	public JMenu toolsMenu = null;
	/**
	 * These exist only in the production studio edition. The setters below skip them when they are
	 * null.
	 */
	private JMenuItem undoItem = null;
	private JMenuItem redoItem = null;
	public JMenuItem defaultGuidesItem = null;
	public JMenuItem scratchMenuItem = null;
	public JCheckBoxMenuItem showRulerItem = null;
	public JCheckBoxMenuItem layerGuidesItem = null;
	public JCheckBoxMenuItem customGuidesItem = null;
	public JCheckBoxMenuItem snapToGridItem = null;

	/**
	 * The first deiconify of the frame hides this dialog and drops it.
	 */
	public JDialog splashDialog = null;

	private static char MANAGE_ORDERS_MNEMONIC = 'M';
	private static String MANAGE_ORDERS_TEXT = "Manage Orders";
	private static String MANAGE_ORDERS_NAME = "manage-orders";

	private static String STOREFRONT_ORDERS_TEXT = "Manage StoreFront Orders";

	private static char PROOFING_MNEMONIC = 'D';
	private static String PROOFING_TEXT = "Proofing";
	private static String FOLIO_DESIGNER_NAME = "folio-designer";
	private static String PROOFING_TOOLTIP = "Design & Order Proofs";

	private static String LOOSE_PROOF_TEXT = "Loose Proof Ordering";
	private static String PROOF_DESIGNER_NAME = "proof-designer";
	private static String LOOSE_PROOF_TOOLTIP = "open proof ordering wizard";

	/**
	 * PROOF_ORDERING_NAME holds the same string as PROOF_DESIGNER_NAME, so both Tools items reach
	 * the same listener branch and open the proof order wizard.
	 */
	private static String PROOF_ORDERING_TEXT = "Proof Ordering";
	private static String PROOF_ORDERING_NAME = "proof-designer";
	private static String PROOF_ORDERING_TOOLTIP = "open proof ordering wizard";

	/**
	 * The plain list keeps duplicates. onItemRemoved removes only the first occurrence of a
	 * dialog.
	 */
	public void onItemAdded(CustomDialog dialog) {
		listeners.add(dialog);
	}

	public void onItemRemoved(CustomDialog dialog) {
		listeners.remove(dialog);
	}

	private void notifyListenersOfWindowState() {
		if (SystemPreferences.isMacOs102) {
			// The frame state value 1 is Frame.ICONIFIED. Registered dialogs are therefore hidden
			// while the frame is minimized and shown again on restore.
			boolean maximized = 1 == getState();
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				CustomDialog dialog = (CustomDialog) iter.next();

				dialog.setHidden(maximized);
			}
		}
	}

	/**
	 * Logging is set up first, so everything printed afterwards, including look-and-feel errors,
	 * goes to the log file. The constructor does all the remaining startup work.
	 */
	public static void main(String[] args) {
		setupLogging();
		initLookAndFeel(SystemPreferences.getSystemTheme());
		new ImageMain();
	}

	/**
	 * Writes all later console output for the process into a new timestamped file under the labs
	 * directory, or under the data root when there is no labs directory. It prints a header with
	 * the application, Java, OS, memory and processor details first.
	 */
	public static void setupLogging() {
		try {

			File labsDir = SystemPreferences.getLabsDir();

			File logDir = FileUtils.ensureDirectory(new File(labsDir, "logs"));

			// The fallback notices still reach the real console, because System.out has not been
			// redirected yet.
			if (labsDir == null) {
				File dataRoot = SystemPreferences.getDataRoot();

				logDir = FileUtils.ensureDirectory(new File(dataRoot, "logs"));

				System.out
						.println("Unable to create log file in install directory.");
				System.out.println("Log file will be written to " + logDir);
			}

			// One file is rotated out per start. With 40 entries, the oldest by modification time
			// is deleted and a new one is added, leaving 40. With 39 nothing is deleted and the
			// count becomes 40. Every entry in the directory counts, and a null listing skips
			// rotation.
			File[] logs = logDir.listFiles();
			if (logs != null && logs.length >= MAX_LOG_FILES) {
				int oldestIndex = 0;
				for (int i = 1; i < logs.length; i++) {
					if (logs[i].lastModified() < logs[oldestIndex]
							.lastModified()) {
						oldestIndex = i;
					}
				}
				logs[oldestIndex].delete();
			}

			// Each run writes to a new file named after the current time in milliseconds, opened
			// in append mode.
			File logFile = new File(logDir, System.currentTimeMillis() + ".log");

			PrintStream out = new PrintStream(new FileOutputStream(logFile,
					true));

			out.println("**********************************************");
			out.println("Brightside Software: " + appName);
			out.println("Version: " + appVersion);
			out.println();
			out.println("Java Version: " + SystemPreferences.getJavaVersion());
			out.println("Operating System: " + SystemPreferences.getOsName()
					+ " v" + SystemPreferences.getOsVersion());
			out.println("Free Memory: " + Runtime.getRuntime().freeMemory());
			out.println("Max Memory: " + Runtime.getRuntime().maxMemory());
			out
					.println("Total Memory: " + Runtime.getRuntime().totalMemory());
			out.println("Processor: " + SystemPreferences.getCpuIsaList());
			out.println();
			out.println(new GregorianCalendar().getTime());
			out.println("**********************************************");
			out.println();

			// From here on, both standard streams of the whole process write to the log file. If
			// the file cannot be opened, the exception is printed and both streams stay on the
			// console.
			System.setOut(out);
			System.setErr(out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing on Mac OS. Elsewhere it installs the look and feel built through
	 * SwingReflectionHelper. Any exception is printed, which after setupLogging means it lands in
	 * the log.
	 */
	public static void initLookAndFeel(int type) {
		if (SystemPreferences.isMacOs)
			return;

		try {

			LookAndFeel lookAndFeel = (LookAndFeel) SwingReflectionHelper
					.createSyntheticaLookAndFeel();

			// Without Synthetica the look and feel is null, and the current one stays.
			if (lookAndFeel != null)
				UIManager.setLookAndFeel(lookAndFeel);
			SwingReflectionHelper.setExtendedFileChooser(lookAndFeel, false);
			SwingReflectionHelper.setRememberFileChooserPrefs(lookAndFeel,
					false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order of steps matters. The lab catalog must be loaded before the menu bar, the panels
	 * must exist before setupLayout adds them, and the menu bar must exist before
	 * disableDesignerControls walks the items it collected. A server error is reported only after
	 * the frame is visible.
	 */
	public ImageMain() {

		IOException err = null;

		// The server starts before anything is shown. An IOException is kept in err and reported
		// further down, once the frame can parent the message.
		if (SystemPreferences.isServerEnabled()) {
			try {
				server = new FileTransferServer(16752);
				server.start();
			} catch (IOException e) {
				err = e;
			}
		}

		// The projection tool records its own executable path: the cache directory, a separator
		// and the application name, plus ".exe" outside Mac OS. The prefs are saved at once.
		if (isProjectionTool) {
			String installPath = SystemPreferences.getLaxOrCacheDir()
					+ File.separator + SystemPreferences.getApplicationName();

			if (!SystemPreferences.isMacOs) {
				installPath += ".exe";
			}

			ProjectionSalesPreferences.setInstallPath(new File(installPath));
			ProjectionSalesPreferences.save();
		}

		// The splash window stays up while the panels are built and is disposed just before the
		// frame is shown.
		SplashWindow sw = new SplashWindow(this);
		instance = this;

		// Option dialogs created with a null parent now use this frame as their root.
		JOptionPane.setRootFrame(this);

		// Errors from loading the default lab are already caught inside loadLabInfo, so what
		// reaches this catch comes from building the catalog archive. The frame is then disposed
		// and the constructor returns without building anything else, although instance is already
		// set.
		try {
			loadLabInfo();
		} catch (Exception e) {

			JOptionPane.showMessageDialog(this,
					"There was an error loading the lab info:\n\n",
					"Error Loading Lab", JOptionPane.ERROR_MESSAGE);

			dispose();

			return;
		}

		albumPanel = new AlbumBuilderFrame(this);

		invoicingPanel = new OrderPanel2(this);

		// The production studio edition gets a view panel, the composite designer and the PSD
		// export panel. The other editions get the edit panel and the templates panel. The fields
		// of the edition not chosen stay null, which is why digitalProductsPanel is null-checked
		// elsewhere.
		if (!isProductionStudio) {
			editPanel = new ImageEditPanel(this);
			digitalProductsPanel = new TemplatesPanel(this);
		} else {
			editPanel = new ImageViewPanel(this);
			designerPanel = new FlushEditor(this);
			designerPanel
					.putClientProperty("Synthetica.tabbedPane.keepChildrenOpacity",
							"true");
			finishedPanel = new PsdExportPanel(this);
		}

		canvasPanel = new GroupTreePanel(this);
		lightTablePanel = new GroupPanel(this);
		storefrontPanel = new AlbumHostingPanel(this);
		tabbedPane = new JTabbedPane();
		tabbedPane.setFocusable(false);
		// This needs tabbedPane and every panel above, because it adds them to the content pane
		// and the tabs.
		setupLayout();
		editPanel.registerKeyboardShortcuts();

		addWindowListener(this);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// Built after loadLabInfo, because the Tools menu reads the catalog, and before
		// disableDesignerControls, which only switches the items collected while building.
		rebuildMenuBar();

		if (isProductionStudio) {
			disableDesignerControls();
		}

		sw.dispose();

		setVisible(true);

		// Outside Mac OS the frame is maximized through the reflection helper. On Mac OS it is
		// scaled and centered at factor 1.0.
		if (!SystemPreferences.isMacOs) {
			SwingReflectionHelper.setMaximizedBoundsOf(getRootPane().getUI(),
					this);
			SwingReflectionHelper.maximizeFrame(this);
		} else {
			SwingUtils.scaleAndCenter(this, 1.0);
		}

		// The quick tools bar exists only in the album builder edition and is built after the
		// frame is visible.
		if (isAlbumBuilder) {
			quickTools = new QuickToolBar(this);
		}

		if (err != null) {
			String message = null;
			String title = null;

			// A BindException means the port was already taken. Any other IOException gets the
			// generic server message.
			if (err instanceof BindException) {
				message = "<html>"
						+ "The Brightside server could not be started with this <p>"
						+ "instance of the program because there is already an <p>"
						+ "open instance of Brightside running a server or port 16752 <p>"
						+ "is not available for some other reason. <p>"
						+ "<p>"
						+ "If there is another instance of Brightside open that is <p>"
						+ "running the server and it is closed, you will be unable <p>"
						+ "to submit lab orders or edit high-resolution images from <p>"
						+ "another computer, even if this instance is still open. <p>";
				title = "Required Port In Use";
			} else {
				message = "<html>"
						+ "There was an error starting the Brightside server. Until <p>"
						+ "this is resolved, you will not be able to submit lab <p>"
						+ "orders and edit the high-resolution images from another <p>"
						+ "computer. In order to correct this, you must restart <p>"
						+ "the program. <p>";
				title = "Server Error";
			}
			System.err.println(err);

			// The message is first shown directly with the last flag set. If that call returns
			// false, the same message is queued through showMessageLater.
			if (!SwingUtils.showMessage(instance, message, title,
					JOptionPane.WARNING_MESSAGE, true))
				SwingUtils.showMessageLater(instance, message, title,
						JOptionPane.WARNING_MESSAGE);
		}

		// First-run flow, taken while product 1 is unregistered and getHasUserRunForcedHotFix is
		// still false. The update list is fetched, and offline the first lab in the lab list is
		// set for the fetch and cleared afterwards. A fetch failure is swallowed and leaves
		// updates null, which leads to the registration wizard.
		if (!FeatureFlags.isProduct1Registered()
				&& !SystemPreferences.getHasUserRunForcedHotFix()) {

			LabUpdateManager lup = new LabUpdateManager(instance);

			ArrayList updates = null;
			try {
				if (!isOffline()) {
					updates = lup.fetchUpdateList();
				} else {
					if (getLab() == null)
						setLab((Lab) Lab.getLabList().get(0));
					updates = lup.fetchUpdateList();
					setLab(null);
				}
			} catch (Exception e) {
			}

			// When updates exist, they are installed through the first-run path. When there are
			// none, the registration wizard runs. In both the wizard cases, cancelling the wizard
			// opens the welcome panel.
			if (updates != null && updates.size() > 0) {
				lup.downloadAndInstallFirstRun(updates);
				if (isOffline())
					setLab(null);
			} else {
				PhotographerRegistrationWizard reg = new PhotographerRegistrationWizard(
						this, this.getBounds(), "full_process_step1");
				reg.getSetupController().start();
				if (reg.isCancelled()) {
					new WelcomePanel(this).getOpenedHandler().start();
				}
			}

		} else if (!FeatureFlags.isProduct1Registered()) {
			// The product is unregistered but the getHasUserRunForcedHotFix preference is already
			// set, so the update fetch is skipped and the wizard starts directly.
			PhotographerRegistrationWizard reg = new PhotographerRegistrationWizard(
					this, this.getBounds(), "full_process_step1");
			reg.getSetupController().start();
			if (reg.isCancelled()) {
				new WelcomePanel(this).getOpenedHandler().start();
			}

		} else {
			// A registered product opens the welcome panel and starts the background lab update
			// check.
			new WelcomePanel(this).getOpenedHandler().start();
			LabUpdateManager.startUpdate(this);
		}

	}

	/**
	 * Brings the main window forward once the first-run update has finished without a restart,
	 * and goes on with the start: the registration wizard while unregistered.
	 */
	public void showMainWindow() {
		setVisible(true);
		toFront();
		checkRegistration();
	}

	/**
	 * Runs the same wizard step as the constructor while product 1 is unregistered, and falls back
	 * to the welcome panel when the wizard is cancelled. It does nothing once the product is
	 * registered.
	 */
	public void checkRegistration() {
		if (!FeatureFlags.isProduct1Registered()) {
			PhotographerRegistrationWizard reg = new PhotographerRegistrationWizard(
					this, this.getBounds(), "full_process_step1");
			reg.getSetupController().start();
			if (reg.isCancelled()) {
				new WelcomePanel(this).getOpenedHandler().start();
			}
		}
	}

	private void setupLayout() {

		double gap = 10;
		double studioWidth = TableLayout.FILL;

		// Columns: margin, filing tree, album builder, tabs, margin, spare.
		// The filing tree and album builder columns start collapsed.
		double[][] size = { { gap, 0, 0, studioWidth, gap, 0 },
				{ gap, studioWidth, gap, 0 } };

		layoutBuilder = new TableLayout(size);
		getContentPane().setLayout(layoutBuilder);

		// The frame is titled with the lab's name when a lab with a name is loaded, except in the
		// production studio edition, which always uses appName.
		if (lab != null && lab.getLabName() != null && !isProductionStudio) {
			setTitle(lab.getLabName());
		} else {
			setTitle(appName);
		}

		if (appIcon != null && !SystemPreferences.isMacOs)
			setIconImage(appIcon.getImage());

		setupTabs();

		// Constraints are "column,row". The tabs go in the filling column 3, the album desktop in
		// column 2 and the filing tree in column 1, all in row 1 between the gap rows.
		getContentPane().add(tabbedPane, "3,1");
		getContentPane().add(albumPanel.desktop, "2,1");
		getContentPane().add(canvasPanel, "1,1");

		// setupTabs has already attached the change listener, so this first selection runs
		// stateChanged.
		tabbedPane.setSelectedComponent(lightTablePanel);

		// The window is at most 1024 by 768, with a 100-pixel margin kept. On a 1280 by 800 screen
		// the size is 1024 by 700, placed at (640 - 512, 400 - 350) = (128, 50).
		java.awt.Dimension d = MonthNames.getScreenSize();
		int width = Math.min(1024, d.width - 100);
		int height = Math.min(768, d.height - 100);
		setSize(width, height);
		setLocation((d.width / 2) - (width / 2), (d.height / 2) - (height / 2));
	}

	/**
	 * Rebuilds the tab set from the current edition and preferences. The change listener is
	 * detached while tabs are removed and added, so stateChanged does not save and clear the
	 * invoicing panel because of these intermediate selections.
	 */
	private void setupTabs() {

		tabbedPane.removeChangeListener(this);

		tabbedPane.removeAll();

		// Under Java 1.3 the titles are plain text and the storefront sits in a scroll pane.
		// Otherwise the titles use HTML at font size 4 and the storefront uses its wrapper panel.
		if (SystemPreferences.isJava13) {
			tabbedPane.addTab("Light Table", lightTablePanel);
			tabbedPane.addTab("Edit/Order", editPanel);
			tabbedPane.addTab("Invoicing", invoicingPanel);
			tabbedPane.addTab("Storefront", new JScrollPane(storefrontPanel));
		} else {
			if (isProductionStudio) {
				tabbedPane.addTab("<html><font size=4>Light Table",
						lightTablePanel);
				tabbedPane.addTab("<html><font size=4>Image Info", editPanel);
				tabbedPane.addTab("<html><font size=4>Designer", designerPanel);
				tabbedPane.addTab("<html><font size=4>Finished", finishedPanel);
			} else {
				tabbedPane.addTab("<html><font size=4>Light Table",
						lightTablePanel);
				tabbedPane.addTab("<html><font size=4>Edit/Order", editPanel);
				if (SystemPreferences.getShowDigitalProductsTab())
					tabbedPane.addTab("<html><font size=4>Digital Products",
							digitalProductsPanel);
				tabbedPane.addTab("<html><font size=4>Invoicing", invoicingPanel);
				tabbedPane.addTab("<html><font size=4>Storefront",
						storefrontPanel.getWrapperPanel());
			}
		}

		tabbedPane.invalidate();
		tabbedPane.validate();
		tabbedPane.repaint();

		tabbedPane.addChangeListener(this);
	}

	/**
	 * The change is applied when the tab is off, when there is no panel, or when the panel reports
	 * active. A showing tab whose panel is not active, the same state that makes closeProject
	 * return false, blocks removal.
	 */
	private void toggleDigitalProductsTab(JCheckBoxMenuItem source) {
		if (!SystemPreferences.getShowDigitalProductsTab()
				|| digitalProductsPanel == null
				|| digitalProductsPanel.isActive()) {
			SystemPreferences.setShowDigitalProductsTab(source.isSelected());
			SystemPreferences.saveSettings();
			setupTabs();

			// After the tab set is rebuilt, a tab that has just been turned on is selected.
			if (source.isSelected())
				tabbedPane.setSelectedComponent(digitalProductsPanel);

		} else {
			// The check box is forced back on with the listener detached, so this revert does not
			// come back into itemStateChanged.
			source.removeItemListener(menuListener);
			source.setSelected(true);
			source.addItemListener(menuListener);
		}
	}

	/**
	 * Brings the toolbar button, the menu check box and the album column into the same state. It
	 * needs albumItem, which buildMenuBar creates only for the album builder edition outside Mac
	 * OS with Java 1.3.
	 */
	public void setAlbumMode(boolean enabled) {

		if (quickTools != null
				&& quickTools.buildAlbumButton.isSelected() != enabled)
			quickTools.buildAlbumButton.setSelected(enabled);

		// setSelected fires itemStateChanged, which calls this method again with the same value.
		// The inequality checks then find nothing to change, so the chain stops after one round.
		if (albumItem.isSelected() != enabled) {
			albumItem.setSelected(enabled);
		}

		if (albumPanel.isFullScreen() && !enabled) {
			albumPanel.exitFullScreen();
		}

		setStudioMode(enabled);
	}

	/**
	 * The album column opens only while the menu check box is on, but it can always be collapsed.
	 * Opening sets column 2 to 252 pixels and closing sets it to 0, followed by a relayout.
	 */
	public void setStudioMode(boolean enabled) {
		if (albumItem.isSelected() || !enabled) {
			if (enabled) {
				layoutBuilder.setColumn(2, 252);
			} else {
				layoutBuilder.setColumn(2, 0);
			}

			relayoutContent();

			// The album frame is selected after every change. Any exception from setSelected, such
			// as a veto, is ignored.
			try {
				if (albumPanel.isSelected())
					;
				albumPanel.setSelected(true);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Opens the filing tree column to 200 pixels or collapses it to 0. The menu check box and the
	 * toolbar button are then synced with the same inequality guards used in setAlbumMode.
	 */
	public void setFilingMode(boolean enabled) {
		if (enabled) {
			layoutBuilder.setColumn(1, 200);
		} else {
			layoutBuilder.setColumn(1, 0);
		}

		if (filingItem.isSelected() != enabled)
			filingItem.setSelected(enabled);

		if (quickTools != null && quickTools.filingButton.isSelected() != enabled)
			quickTools.filingButton.setSelected(enabled);

		relayoutContent();
	}

	/**
	 * Column sizes change without any component being added or removed, so the layout is forced
	 * and repainted here. The edit panel's zoom is rechecked afterwards.
	 */
	private void relayoutContent() {
		getContentPane().doLayout();
		getContentPane().validate();
		getContentPane().repaint();
		refreshZoom();
	}

	public ImageProject getProject() {
		return project;
	}

	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	public OrderPanel2 getInvoicingPanel() {
		return invoicingPanel;
	}

	public Lab getLab() {
		return lab;
	}

	/**
	 * The value is read from the preferences once and cached. On Mac OS the cache is cleared and
	 * null is returned every time.
	 */
	public File getWorkingDirectory() {

		if (workingDirectory == null) {
			workingDirectory = SystemPreferences.getAddImagesLastDir();
		}

		if (SystemPreferences.isMacOs)
			workingDirectory = null;

		return workingDirectory;
	}

	/**
	 * A null directory is stored in the field but never written to the preferences.
	 */
	public void setWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;

		if (workingDirectory != null) {
			SystemPreferences.setAddImagesLastDir(workingDirectory);
			SystemPreferences.saveSettings();
		}
	}

	/**
	 * A null lab is stored without touching any other field or the menu bar.
	 */
	public void setLab(Lab lab) {
		this.lab = lab;

		if (lab != null) {

			// The literal is compared first, so a null lab id gives false.
			isVersion5Lab = "5".equals(lab.getLabId());

			boolean labFlagout = lab.isShowTd();

			// The menu bar is rebuilt when the show flag differs from labFlag in either direction,
			// or on every call while offline. For example, labFlag true and a new lab with
			// isShowTd false leads to a rebuild.
			if ((labFlagout && !labFlag) || (labFlag && !labFlagout) || offline) {
				labFlag = labFlagout;

				refreshMenuBar();
			} else
				labFlag = labFlagout;
		}
	}

	/**
	 * Detaches and removes the current bar, then builds and installs a fresh one so that edition,
	 * lab and registration changes show up.
	 */
	public void refreshMenuBar() {
		setJMenuBar(null);
		remove(getMainMenuBar());
		rebuildMenuBar();
		invalidate();
		validate();
		repaint();
	}

	public AlbumBuilderFrame getAlbumPanel() {
		return albumPanel;
	}

	public GroupTreePanel getCanvasPanel() {
		return canvasPanel;
	}

	public GroupPanel getLightTablePanel() {
		return lightTablePanel;
	}

	public JMenuBar getMainMenuBar() {
		return menuBar;
	}

	public ImageEditPanel getEditPanel() {
		return editPanel;
	}

	public FlushEditor getDesignerPanel() {
		return designerPanel;
	}

	public boolean isOffline() {
		return offline;
	}

	public MainFlushPanel getProofDialog() {
		return proofDialog;
	}

	/**
	 * Ignored while no project is open.
	 */
	public void setImages(ArrayList images) {
		if (getProject() != null)
			editPanel.setImages(images);
	}

	/**
	 * Switches to the edit tab and shows the group there. Outside the production studio edition,
	 * the add argument becomes the edit panel's locked state.
	 */
	public void showImage(Object group, boolean add) {
		tabbedPane.setSelectedComponent(editPanel);
		editPanel.setImage(group);

		if (!isProductionStudio)
			editPanel.setLocked(add);
	}

	public void showImage(Object group) {
		showImage(group, false);
	}

	/**
	 * A failure to load the default lab is printed and treated as no lab. The projection tool
	 * never loads one. Without a lab the window runs offline. Only an exception from the catalog
	 * archive constructor reaches the caller.
	 */
	private void loadLabInfo() throws Exception {

		if (!isProjectionTool) {
			try {
				lab = Lab.loadDefaultLab();
			} catch (Exception init) {
				init.printStackTrace();
			}
		}

		if (lab != null) {

			isVersion5Lab = "5".equals(lab.getLabId());
			offline = false;

			labFlag = lab.isShowTd();

		} else {
			offline = true;
		}

		this.labInfo = new CatalogArchive();
	}

	/**
	 * Locks only while no project is open, so closeProject clears project before calling this. It
	 * disables the tabs, every panel and each collected lockable item.
	 */
	public void lockUi() {
		if (project != null)
			return;

		tabbedPane.setEnabled(false);

		SwingUtils.setEnabledRecursive(albumPanel, false);
		SwingUtils.setEnabledRecursive(canvasPanel, false);
		SwingUtils.setEnabledRecursive(editPanel, false);
		SwingUtils.setEnabledRecursive(lightTablePanel, false);
		if (digitalProductsPanel != null)
			SwingUtils.setEnabledRecursive(digitalProductsPanel, false);
		if (isProductionStudio) {
			SwingUtils.setEnabledRecursive(finishedPanel, false);
		}

		for (Iterator iter = lockableComponents.iterator(); iter.hasNext();) {
			JComponent element = (JComponent) iter.next();
			element.setEnabled(false);
		}

		uiLocked = true;
	}

	/**
	 * Disables every item collected in designerComponents.
	 */
	public void disableDesignerControls() {
		for (Iterator iter = designerComponents.iterator(); iter.hasNext();) {
			JComponent element = (JComponent) iter.next();
			element.setEnabled(false);
		}
	}

	/**
	 * Enables the collected items. On Mac OS the whole bar is rebuilt afterwards.
	 */
	public void enableDesignerControls() {
		for (Iterator iter = designerComponents.iterator(); iter.hasNext();) {
			JComponent element = (JComponent) iter.next();
			element.setEnabled(true);
		}

		if (SystemPreferences.isMacOs) {
			remove(getMainMenuBar());
			rebuildMenuBar();
			invalidate();
			validate();
			repaint();
		}
	}

	/**
	 * Returns null when the lock was taken, "" when an IOException occurred, or the host name read
	 * from the .info file when another process holds the lock. The project is installed in the
	 * window for null and "", but not for a host name.
	 */
	public String lockProject(ImageProject project) {

		// Reopening the project named in lastOpenedProject returns null without locking or
		// installing anything.
		if (lastOpenedProject != null
				&& lastOpenedProject.equals(project.getProjectName()))
			return null;

		String nameOfHost = null;

		try {

			// The locks directory sits beside the project directory. For a project in /p/Wedding,
			// the files are /p/locks/Wedding.lock and /p/locks/Wedding.info.
			File lockDir = new File(project.getProjectDir().getParent(),
					"locks");
			lockDir.mkdirs();

			File lockFile = new File(lockDir, project.getProjectDir().getName()
					+ ".lock");
			File lockInfoFile = new File(lockDir, project.getProjectDir()
					.getName()
					+ ".info");

			// The lock belongs to this stream's channel and is held until closeProject closes the
			// channel. A refused attempt closes its stream at once: collected later, its closed
			// descriptor would drop a lock this process takes on the file since.
			FileOutputStream os = new FileOutputStream(lockFile, true);
			this.projectLock = os.getChannel().tryLock();

			// Another holder has the lock, so the first line of the .info file names its host for
			// the caller's message.
			if (projectLock == null) {
				os.close();
				BufferedReader reader = new BufferedReader(new FileReader(
						lockInfoFile));
				nameOfHost = reader.readLine();
				reader.close();
			} else {
				// After taking the lock, this host's name is written to the .info file so that
				// another instance can report who holds the project.
				String hostName = InetAddress.getLocalHost().getHostName();

				PrintWriter writer = new PrintWriter(new BufferedOutputStream(
						new FileOutputStream(lockInfoFile)));

				writer.println(hostName);

				writer.flush();
				writer.close();
			}

		} catch (IOException e) {
			// Any IOException, including a failure while reading or writing the info file, becomes
			// "". The caller then warns that the lock could not be taken but still opens the
			// project.
			e.printStackTrace();
			nameOfHost = "";
		}

		// Install path: album mode is turned off, the album closes, any proof dialog is disposed,
		// the UI is unlocked, the light table is selected, the title is updated, and then the
		// project is handed to each panel.
		if (nameOfHost == null || (nameOfHost != null && nameOfHost.equals(""))) {

			if (!isProductionStudio && !isProjectionTool)
				setAlbumMode(false);

			if (albumPanel != null)
				albumPanel.closeAlbum();

			if (proofDialog != null) {
				proofDialog.dispose();
				proofDialog = null;
			}

			if (uiLocked)
				unlockUi();

			tabbedPane.setSelectedComponent(lightTablePanel);

			unlockUi();

			if (lab != null) {
				System.out.println("-----------------------------------------");
				System.out.println();
				System.out
						.println("Current Lab: Name = " + lab.getLabName()
								+ ", ID = " + lab.getLabId());
				System.out.println();
				System.out.println("-----------------------------------------");
				System.out.println();
			}

			// The lab name is used in the title unless the edition is production studio, or
			// projection tool with lab id "1".
			if (lab != null && lab.getLabName() != null
					&& !isProductionStudio
					&& !(isProjectionTool && lab.getLabId().equals("1"))) {
				setTitle(lab.getLabName() + ": " + project.getProjectName());
			} else {
				setTitle(appName + ": " + project.getProjectName());
			}

			// The field is set before the panels are told, so any panel that calls getProject
			// during setup sees the new project.
			this.project = project;

			editPanel.setImageGroup(this.project);
			lightTablePanel.setImageGroupList(this.project);
			canvasPanel.setLibrary(this.project);

			storefrontPanel.onAccountChanged(this.project);

			if (isProductionStudio) {
				designerPanel.setProjectState(this.project);
				designerPanel.repaint();
			}

			if (digitalProductsPanel != null)
				digitalProductsPanel.setProjectState(this.project);

			editPanel.getDisplayPane().refreshDisplay();
			editPanel.getDisplayPane().repaint();
			invalidate();
			validate();
			repaint();
		}

		return nameOfHost;
	}

	/**
	 * Returns true right away when no project is open, except in the production studio edition,
	 * which still resets the designer. Returns false when a panel or the proof dialog refuses to
	 * close, or when the lock channel cannot be closed. The wait cursor is reset in the finally
	 * block on every path.
	 */
	public boolean closeProject() {

		if (project == null && !isProductionStudio)
			return true;

		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try {

			// A designer or digital products panel that is not active vetoes the close before any
			// state has changed.
			if ((isProductionStudio && !designerPanel.isActive())
					|| (digitalProductsPanel != null && !digitalProductsPanel
							.isActive()))
				return false;

			// If the proof dialog is still visible after closeDesigner, it refused to close, and
			// the whole close is abandoned.
			if (proofDialog != null) {
				proofDialog.closeDesigner();

				if (proofDialog.isVisible()) {
					return false;
				}

				proofDialog.dispose();
			}

			if (albumPanel != null)
				albumPanel.closeAlbum();

			setFilingMode(false);

			if (isAlbumBuilder)
				setAlbumMode(false);

			tabbedPane.setSelectedComponent(lightTablePanel);

			editPanel.getImageNavigator().disposeInfo();

			// When a save is still running, a modal "updating" dialog is shown and the method
			// blocks until the save ends.
			if (project != null && project.isSaving()) {
				setCursor(new Cursor(Cursor.WAIT_CURSOR));

				final JDialog dialog = SwingUtils.createUpdatingDialog(this);
				dialog.setModal(true);
				dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog,
						this));
				dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

				// A modal dialog's setVisible blocks, so it is shown from its own thread while
				// this thread waits on the project.
				new Thread() {
					public void run() {
						if (dialog != null)
							dialog.setVisible(true);
					}
				}.start();

				// wait() returns on a notify on the project object, or spuriously. The loop
				// rechecks isSaving each time and ends only after the saving side notifies with
				// saving finished.
				synchronized (project) {
					while (project.isSaving()) {
						try {
							project.wait();
						} catch (InterruptedException e) {
							// Do nothing
						}
					}
				}

				dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

				dialog.dispose();
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			editPanel.getImageNavigator().disposeInfo();

			CompositeEditor.getSharedState().showFlushProgress(this);
			setTitle(appName);

			if (project != null)
				project.disposeImportQueue();

			// project must be null before lockUi, which does nothing while a project is set.
			project = null;

			lockUi();
			disableDesignerControls();

			editPanel.setImageGroup(null);
			lightTablePanel.setImageGroupList(null);
			canvasPanel.setLibrary(null);
			// The production studio edition also hides the shadow and mask windows, clears the
			// designer's project and reloads the default lab. A lab load failure is only printed.
			if (isProductionStudio) {

				designerPanel.getCompositeEditor().toggleShadowWindow(false);
				designerPanel.getCompositeEditor().toggleMaskWindow(false);
				designerPanel.setProjectState(null);
				try {
					setLab(Lab.loadDefaultLab());
				} catch (Exception nolab) {
					nolab.printStackTrace();
				}
			}

			proofDialog = null;

			// Closing the channel releases the file lock. If that throws, false is returned even
			// though the project has already been detached from the window.
			try {
				if (projectLock != null)
					projectLock.channel().close();
			} catch (IOException e) {
				System.err.println(e);
				return false;
			}

		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

		return true;
	}

	/**
	 * The opposite of lockUi. Unlike lockUi, it runs whether or not a project is open.
	 */
	public void unlockUi() {

		tabbedPane.setEnabled(true);

		SwingUtils.setEnabledRecursive(albumPanel, true);
		SwingUtils.setEnabledRecursive(canvasPanel, true);
		SwingUtils.setEnabledRecursive(editPanel, true);
		SwingUtils.setEnabledRecursive(lightTablePanel, true);
		if (digitalProductsPanel != null)
			SwingUtils.setEnabledRecursive(digitalProductsPanel, true);
		if (isProductionStudio) {
			SwingUtils.setEnabledRecursive(finishedPanel, true);
		}
		for (Iterator iter = lockableComponents.iterator(); iter.hasNext();) {
			JComponent element = (JComponent) iter.next();
			element.setEnabled(true);
		}

		uiLocked = false;
	}

	/**
	 * After a relayout, only a negative zoom value is set again on the display pane. Positive
	 * values are left untouched.
	 */
	private void refreshZoom() {
		if (editPanel != null) {
			float currentZoom = editPanel.getDisplayPane().getZoom();

			if (currentZoom < 0) {
				editPanel.getDisplayPane().setZoom(currentZoom);
			}
		}
	}

	public void showEditTab() {
		tabbedPane.setSelectedComponent(editPanel);
	}

	public void showLightTableTab() {
		tabbedPane.setSelectedComponent(lightTablePanel);
	}

	public void showDesignerTab() {
		tabbedPane.setSelectedComponent(designerPanel);
	}

	public void showLightTableImage(ImageData data) {
		lightTablePanel.selectImage(data);
		tabbedPane.setSelectedComponent(lightTablePanel);
	}

	private void showStartupDialog() {
		new AboutDialog();
	}

	/**
	 * Brings a visible proof dialog forward and clears its minimized bit. Otherwise, unless a
	 * build is already running, it builds the dialog on a new thread. The caller waits only until
	 * that thread has started, not until the dialog exists.
	 */
	public synchronized void openProofOrdering() {
		if (project == null)
			return;

		if (proofDialog != null && proofDialog.isVisible()) {
			int state = proofDialog.getExtendedState();
			// XOR clears only the iconified bit. State 7 (ICONIFIED 1 plus MAXIMIZED_BOTH 6)
			// becomes 6, so the dialog comes back maximized.
			if ((state & Frame.ICONIFIED) == Frame.ICONIFIED) {
				proofDialog.setExtendedState(state ^ Frame.ICONIFIED);
			}
			proofDialog.toFront();
		} else if (!proofOpening) {

			// The thread takes the window's monitor, which the waiting caller releases inside
			// wait(). It sets proofReady and proofOpening, notifies, and only then builds the
			// dialog. proofOpening is cleared once the build finishes.
			new Thread(new Runnable() {
				public void run() {

					synchronized (instance) {
						proofReady = true;
						proofOpening = true;
						instance.notify();
					}

					instance.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					proofDialog = new MainFlushPanel(instance);
					instance.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

					synchronized (instance) {
						proofOpening = false;
					}

				}
			}).start();

			while (!proofReady) {
				try {
					wait();
				} catch (InterruptedException err) {
				}
			}

			// Reset so that the next call waits for its own handshake.
			proofReady = false;
		}
	}

	/**
	 * Checks for a connection first and stops if the user cancels. It then opens the help redirect
	 * page with an app parameter chosen by edition (the default edition also sends its version)
	 * and action=help.
	 */
	private void openHelpPage() {

		if (!this.ensureInternetConnection())
			return;

		instance.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		String url = "http://www.brightside.example/utils/rd.php?app=";

		if (isProductionStudio)
			url += "cis";
		else if (isProjectionTool)
			url += "proj_sales";
		else
			url += "dslp&v=5.7";

		url += "&action=help";

		BrowserLauncher.openUrl(url);

		instance.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Same as openHelpPage, but with action=video.
	 */
	private void openVideoTutorials() {

		if (!this.ensureInternetConnection())
			return;

		instance.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		String url = "http://www.brightside.example/utils/rd.php?app=";

		if (isProductionStudio)
			url += "cis";
		else if (isProjectionTool)
			url += "proj_sales";
		else
			url += "dslp&v=5.7";

		url += "&action=video";

		BrowserLauncher.openUrl(url);

		instance.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Returns true at once when connected. Otherwise it keeps asking the user until they choose
	 * Cancel, which returns false, or a recheck after Continue finds a connection, which returns
	 * true. The wait cursor is reset on both exits.
	 */
	private boolean ensureInternetConnection() {

		instance.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		if (!MonthNames.isConnected()) {

			while (true) {
				String message = "<html>Please make sure you are connected to the Internet and press the <p>"
						+ "\"Continue\" button. If you are connected to the Internet and you keep <p>"
						+ "receiving this message, you may need to restart the program for it to detect <p>"
						+ "your connection."
						+ "<p><p>"
						+ "NOTE: If this problem persists, please just open your web browser to :<p>"
						+ "http://www.brightside.example/video/";

				String[] options = new String[] { "Cancel", "Continue" };

				int answer = JOptionPane
						.showOptionDialog(instance, message,
								"Please connect to the Internet",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null, options,
								options[1]);

				// Option 0 is Cancel. Closing the dialog returns -1, which counts like Continue:
				// the connection is rechecked and the prompt repeats.
				if (answer == 0) {
					instance.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return false;
				}

				if (MonthNames.isConnected()) {
					instance.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return true;
				}
			}
		} else {
			instance.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return true;
		}
	}

	/**
	 * The project-check callback from the registry listener has no effect in this window.
	 */
	public void onProjectChecked(VolumePathEntry entry, int maxImportQueue) {
	}

	/**
	 * Runs for the Close Composite item. The title is reset to the open project's name first,
	 * which requires a project. If the composite editor refuses to close, the method stops there.
	 */
	public void refreshAfterProjectClose() {
		setTitle(appName + ": " + getProject().getProjectName());
		if (!designerPanel.getCompositeEditor().canClose())
			return;

		designerPanel.getCompositeEditor().closeComposite();
		disableDesignerControls();

		designerPanel.getCompositeEditor().toggleShadowWindow(false);
		designerPanel.getCompositeEditor().toggleMaskWindow(false);
	}

	public void setDefaultGuidesEnabled(boolean enabled) {
		if (defaultGuidesItem != null)
			defaultGuidesItem.setEnabled(enabled);
	}

	public void setUndoEnabled(boolean enabled) {
		if (undoItem != null)
			undoItem.setEnabled(enabled);
	}

	public void setRedoEnabled(boolean enabled) {
		if (redoItem != null)
			redoItem.setEnabled(enabled);
	}

	public void setEditMenusEnabled(boolean enabled) {
		if (editMenu != null)
			editMenu.setEnabled(enabled);

		if (arrangeMenu != null)
			arrangeMenu.setEnabled(enabled);
	}

	/**
	 * The label is the zoom factor times 100, truncated, with a leading space below 100. A factor
	 * of 0.333 gives " 33%". The item at index 0 of the Zoom menu is replaced. A name like zoom33
	 * matches no listener branch, while 25, 50, 100, 200 and 400 re-apply their zoom.
	 */
	public void updateZoomMenu() {
		int zoom = (int) (instance.getDesignerPanel().getCompositeEditor().getZoom() * 100f);
		String zoomString = "";
		if (zoom < 100)
			zoomString += " ";
		zoomString += (zoom + "%");
		JMenuItem item = new JMenuItem(zoomString);
		item.setActionCommand("zoom" + zoom);
		item.setName("zoom" + zoom);
		item.addActionListener(instance.menuListener);
		zoomMenu.remove(0);
		zoomMenu.add(item, 0);
	}

	/**
	 * On Mac OS the old bar is detached before the new one is set.
	 */
	public void rebuildMenuBar() {

		menuBar = buildMenuBar();

		if (SystemPreferences.isMacOs)
			this.setJMenuBar(null);

		this.setJMenuBar(menuBar);
	}

	/**
	 * Builds the project commands, the production studio extras, Exit (except on Mac OS) and up to
	 * five recent projects. It also replaces projectHistory with a fresh registry.
	 */
	public JMenu buildFileMenu() {

		JMenu menu = new JMenu("File");
		menu.setMnemonic('F');

		JMenuItem item = new JMenuItem("New Project");
		item.setMnemonic('N');
		item.setName("newproject");
		item.addActionListener(menuListener);
		menu.add(item);

		item = new JMenuItem("Open Project");
		item.setMnemonic('O');
		item.setName("openproject");
		item.addActionListener(menuListener);
		menu.add(item);

		item = new JMenuItem("Close Project");
		item.setMnemonic('C');
		item.setName("closeproject");
		item.addActionListener(menuListener);
		menu.add(item);

		item = new JMenuItem("Manage Projects");
		item.setMnemonic('M');
		item.setName("manageprojects");
		item.addActionListener(menuListener);
		menu.add(item);

		if (isProductionStudio) {

			menu.addSeparator();

			item = new JMenuItem("Add Images");
			item.setMnemonic('A');
			item.setName("addimages");
			item.addActionListener(menuListener);
			menu.add(item);

			item = new JMenuItem("Export Image Group");
			item.setMnemonic('E');
			item.setName("exportgroup");
			item.addActionListener(menuListener);
			lockableComponents.add(item);
			menu.add(item);
		}

		if (!SystemPreferences.isMacOs) {

			menu.addSeparator();

			item = new JMenuItem("Exit");
			item.setMnemonic('X');
			item.setName("exit");
			item.addActionListener(menuListener);
			menu.add(item);
		}

		projectHistory = ProjectRegistry.createDefault();

		HashMap entries = projectHistory.getEntriesByTimestamp();

		if (entries.size() > 0) {
			menu.addSeparator();
		}

		// The keys are the registry's timestamps, sorted ascending and then reversed, so the
		// newest comes first. Keys 100, 300 and 200 list as 300, 200, 100.
		ArrayList keys = new ArrayList(entries.keySet());
		Collections.sort(keys);
		Collections.reverse(keys);

		// the five most recent projects
		int i = 0;
		// The loop ends after five entries or when the keys run out. Each entry is numbered from
		// 1, and its digit is used as the mnemonic.
		for (Iterator iter = keys.iterator(); iter.hasNext()
				&& i < 5; i++) {
			ProjectRegistry.Entry entry = (ProjectRegistry.Entry) entries
					.get(iter.next());

			Integer val = new Integer(i + 1);
			String title = val + " " + entry.getTitle();

			item = createMenuItem(title, val.toString().charAt(0),
					new MenuOpenListener(entry));

			menu.add(item);
		}

		return menu;
	}

	/**
	 * Builds a whole new bar. The names given to items here are the keys that MenuActionListener
	 * dispatches on. Items that need a project go into lockableComponents, and composite items go
	 * into designerComponents.
	 */
	public JMenuBar buildMenuBar() {

		// Popup menus created while this default is false are heavyweight. The default is set back
		// to true at the end, so popups created elsewhere keep lightweight rendering.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		JMenuBar menuBar = new JMenuBar();

		fileMenu = buildFileMenu();

		menuBar.add(fileMenu);

		JMenuItem item;

		if (isProductionStudio) {

			JMenu menu = new JMenu("Composites");
			menu.setMnemonic('C');

			scratchMenuItem = new JMenuItem("New Composite", KeyEvent.VK_N);
			scratchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
					ActionEvent.CTRL_MASK));
			scratchMenuItem.setName("newcomposite");
			scratchMenuItem.addActionListener(menuListener);
			menu.add(scratchMenuItem);

			menu.addSeparator();

			scratchMenuItem = new JMenuItem("Save Composite", KeyEvent.VK_S);
			scratchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
					ActionEvent.CTRL_MASK));
			scratchMenuItem.setName("savecomposite");
			scratchMenuItem.addActionListener(menuListener);
			designerComponents.add(scratchMenuItem);
			menu.add(scratchMenuItem);

			scratchMenuItem = new JMenuItem("Save Composite As...");
			scratchMenuItem.setName("savecompositeas");
			scratchMenuItem.addActionListener(menuListener);
			designerComponents.add(scratchMenuItem);
			menu.add(scratchMenuItem);

			scratchMenuItem = new JMenuItem("Save As PSD");
			scratchMenuItem.setName("saveaspsd");
			scratchMenuItem.addActionListener(menuListener);
			designerComponents.add(scratchMenuItem);
			menu.add(scratchMenuItem);

			menu.addSeparator();

			scratchMenuItem = new JMenuItem("Save As Template...", KeyEvent.VK_A);
			scratchMenuItem.setName("savetemplateas");
			scratchMenuItem.addActionListener(menuListener);
			designerComponents.add(scratchMenuItem);
			menu.add(scratchMenuItem);

			menu.addSeparator();

			scratchMenuItem = new JMenuItem("Close Composite");
			scratchMenuItem.setName("close");
			scratchMenuItem.addActionListener(menuListener);
			designerComponents.add(scratchMenuItem);
			menu.add(scratchMenuItem);

			// The whole Composites menu, like the Edit menu below, is also disabled while no
			// project is open.
			lockableComponents.add(menu);
			menuBar.add(menu);

			editMenu = new JMenu("Edit");
			editMenu.setMnemonic('E');

			undoItem = new JMenuItem("Undo", KeyEvent.VK_Z);
			undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
					ActionEvent.CTRL_MASK));
			undoItem.setName("undo");
			undoItem.addActionListener(menuListener);
			designerComponents.add(undoItem);
			editMenu.add(undoItem);

			redoItem = new JMenuItem("Redo", KeyEvent.VK_Y);
			redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
					ActionEvent.CTRL_MASK));
			redoItem.setName("redo");
			redoItem.addActionListener(menuListener);
			designerComponents.add(redoItem);
			editMenu.add(redoItem);

			editMenu.addSeparator();

			JMenu alignMenu = new JMenu("Align Layers");
			designerComponents.add(alignMenu);

			JMenuItem alignItem = new JMenuItem("To Left");
			alignItem.addActionListener(menuListener);
			alignItem.setName("alignleft");
			designerComponents.add(alignItem);
			alignMenu.add(alignItem);

			alignItem = new JMenuItem("To Right");
			alignItem.addActionListener(menuListener);
			alignItem.setName("alignright");
			designerComponents.add(alignItem);
			alignMenu.add(alignItem);

			alignItem = new JMenuItem("To Top");
			alignItem.addActionListener(menuListener);
			alignItem.setName("aligntop");
			designerComponents.add(alignItem);
			alignMenu.add(alignItem);

			alignItem = new JMenuItem("To Bottom");
			alignItem.addActionListener(menuListener);
			alignItem.setName("alignbottom");
			designerComponents.add(alignItem);
			alignMenu.add(alignItem);

			editMenu.add(alignMenu);

			scratchMenuItem = new JMenuItem("Copy Layer(s)", KeyEvent.VK_C);
			scratchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
					ActionEvent.CTRL_MASK));
			scratchMenuItem.setName("copy");
			scratchMenuItem.addActionListener(menuListener);
			designerComponents.add(scratchMenuItem);
			editMenu.add(scratchMenuItem);

			scratchMenuItem = new JMenuItem("Paste Layer(s)", KeyEvent.VK_V);
			scratchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
					ActionEvent.CTRL_MASK));
			scratchMenuItem.setName("paste");
			scratchMenuItem.addActionListener(menuListener);
			designerComponents.add(scratchMenuItem);
			editMenu.add(scratchMenuItem);

			scratchMenuItem = new JMenuItem("Delete Layer(s)",
					KeyEvent.VK_DELETE);
			scratchMenuItem.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_DELETE, 0));
			scratchMenuItem.setName("deletelayer");
			scratchMenuItem.addActionListener(menuListener);
			designerComponents.add(scratchMenuItem);
			editMenu.add(scratchMenuItem);

			editMenu.addSeparator();

			JMenu layoutMenu = new JMenu("Layout");
			designerComponents.add(layoutMenu);

			JMenuItem layoutItem = new JMenuItem("Rotate 90");
			layoutItem.addActionListener(menuListener);
			layoutItem.setName("rotatelayout90");
			designerComponents.add(layoutItem);
			layoutMenu.add(layoutItem);

			layoutItem = new JMenuItem("Rotate 180");
			layoutItem.addActionListener(menuListener);
			layoutItem.setName("rotatelayout180");
			designerComponents.add(layoutItem);
			layoutMenu.add(layoutItem);

			layoutItem = new JMenuItem("Rotate 270");
			layoutItem.addActionListener(menuListener);
			layoutItem.setName("rotatelayout270");
			designerComponents.add(layoutItem);
			layoutMenu.add(layoutItem);

			layoutItem = new JMenuItem("Flip Horizontally");
			layoutItem.addActionListener(menuListener);
			layoutItem.setName("fliphorizontally");
			designerComponents.add(layoutItem);
			layoutMenu.add(layoutItem);

			layoutItem = new JMenuItem("Flip Vertically");
			layoutItem.addActionListener(menuListener);
			layoutItem.setName("flipvertically");
			designerComponents.add(layoutItem);
			layoutMenu.add(layoutItem);

			editMenu.add(layoutMenu);

			editMenu.addSeparator();

			scratchMenuItem = new JMenuItem("Canvas Size");
			scratchMenuItem.setName("canvassize");
			scratchMenuItem.addActionListener(menuListener);
			designerComponents.add(scratchMenuItem);
			editMenu.add(scratchMenuItem);

			lockableComponents.add(editMenu);
			menuBar.add(editMenu);
		}

		JMenu menu = new JMenu("View");
		menu.setMnemonic('V');

		lockableComponents.add(menu);

		if (!isProductionStudio) {

			item = new JMenuItem("Compare Images");
			item.setMnemonic('C');
			item.setName("compareimages");
			item.addActionListener(menuListener);
			menu.add(item);
		}

		// The filing check box is always created, because setFilingMode and the plain Mac Java 1.3
		// item both work through it, even when it is not placed in the menu.
		filingItem = new JCheckBoxMenuItem("Filing / Grouping");
		filingItem.setMnemonic('F');
		filingItem.setName("filingitem");
		filingItem.addItemListener(menuListener);

		if (SystemPreferences.isMacOs && SystemPreferences.isJava13) {
			scratchMenuItem = new JMenuItem("Filing / Grouping");
			scratchMenuItem.setMnemonic('F');
			scratchMenuItem.setName("viewfilinggrouping");
			scratchMenuItem.addActionListener(menuListener);
			menu.add(scratchMenuItem);
		} else {
			menu.add(filingItem);
		}

		if (isAlbumBuilder) {

			if (SystemPreferences.isMacOs && SystemPreferences.isJava13) {
				scratchMenuItem = new JMenuItem("Album Builder");
				scratchMenuItem.setMnemonic('B');
				scratchMenuItem.setName("viewbuildalbum");
				scratchMenuItem.addActionListener(menuListener);
				menu.add(scratchMenuItem);
			} else {
				albumItem = new JCheckBoxMenuItem("Album Builder");
				albumItem.setMnemonic('B');
				albumItem.setName("albumitem");
				albumItem.addItemListener(menuListener);
				menu.add(albumItem);
			}

			// The quick tools check box starts selected to match the toolbar the constructor
			// builds. It is placed in the menu only outside Mac OS.
			quickToolsItem = new JCheckBoxMenuItem("Quick Tools");
			quickToolsItem.setMnemonic('Q');
			quickToolsItem.setSelected(true);
			quickToolsItem.addItemListener(menuListener);
			quickToolsItem.setName("quicktoolsitem");

			if (!SystemPreferences.isMacOs)
				menu.add(quickToolsItem);

			JCheckBoxMenuItem digitalProductsTabItem = new JCheckBoxMenuItem(
					"Lab's Digital Products");
			digitalProductsTabItem.setMnemonic('D');
			digitalProductsTabItem.setSelected(SystemPreferences
					.getShowDigitalProductsTab());
			digitalProductsTabItem.addItemListener(menuListener);
			digitalProductsTabItem.setName("digitalproductstab");
			menu.add(digitalProductsTabItem);

			// labFlag comes from the lab's isShowTd value. It is set by loadLabInfo, and setLab
			// rebuilds the bar when it changes.
			if (labFlag) {

				menu.addSeparator();

				scratchMenuItem = new JMenuItem("Composite Designer");
				scratchMenuItem.addActionListener(menuListener);
				scratchMenuItem.setName("viewtemplate");
				scratchMenuItem.setMnemonic('C');
				menu.add(scratchMenuItem);
			}

		} else if (isProductionStudio) {

			menu.addSeparator();

			scratchMenuItem = new JMenuItem("Show / Hide Tools", KeyEvent.VK_S);
			scratchMenuItem.setName("showtools");
			scratchMenuItem.addActionListener(menuListener);
			menu.add(scratchMenuItem);

			JMenu gridSubMenu = new JMenu("Grid Options");
			gridSubMenu.setMnemonic('G');

			designerComponents.add(gridSubMenu);

			// The grid check boxes get no component name, so itemStateChanged handles them in its
			// null-name branch by comparing item identity.
			showRulerItem = new JCheckBoxMenuItem("Show Ruler");
			showRulerItem.setMnemonic('R');
			showRulerItem.setSelected(false);
			showRulerItem.addItemListener(menuListener);

			designerComponents.add(showRulerItem);
			gridSubMenu.add(showRulerItem);

			layerGuidesItem = new JCheckBoxMenuItem("Show Layer Guide Lines");
			layerGuidesItem.setMnemonic('L');
			layerGuidesItem.setSelected(false);
			layerGuidesItem.addItemListener(menuListener);

			designerComponents.add(layerGuidesItem);
			gridSubMenu.add(layerGuidesItem);

			customGuidesItem = new JCheckBoxMenuItem("Show Custom Guide Lines");
			customGuidesItem.setMnemonic('C');
			customGuidesItem.setSelected(false);
			customGuidesItem.addItemListener(menuListener);

			designerComponents.add(customGuidesItem);
			gridSubMenu.add(customGuidesItem);

			snapToGridItem = new JCheckBoxMenuItem("Enable Snap-To-Grid");
			snapToGridItem.setMnemonic('S');
			snapToGridItem.setSelected(SystemPreferences.getEnableSnapToGrid());
			snapToGridItem.addItemListener(menuListener);

			designerComponents.add(snapToGridItem);
			gridSubMenu.add(snapToGridItem);

			gridSubMenu.addSeparator();

			defaultGuidesItem = new JMenuItem("Add Default Guide Lines");
			defaultGuidesItem.setMnemonic('A');
			defaultGuidesItem.setName("adddefaultguides");
			defaultGuidesItem.addActionListener(menuListener);

			designerComponents.add(defaultGuidesItem);
			gridSubMenu.add(defaultGuidesItem);

			menu.add(gridSubMenu);

			// Index 0 of this menu shows the current zoom, and updateZoomMenu and the zoom
			// branches replace it. The separator and the preset items follow it.
			zoomMenu = new JMenu("Zoom");
			zoomMenu.setMnemonic('Z');

			designerComponents.add(zoomMenu);

			scratchMenuItem = new JMenuItem("100%");
			scratchMenuItem.setName("zoom100");
			scratchMenuItem.addActionListener(menuListener);

			designerComponents.add(scratchMenuItem);
			zoomMenu.add(scratchMenuItem);

			zoomMenu.addSeparator();

			scratchMenuItem = new JMenuItem(" 25%");
			scratchMenuItem.setName("zoom25");
			scratchMenuItem.addActionListener(menuListener);

			designerComponents.add(scratchMenuItem);
			zoomMenu.add(scratchMenuItem);

			scratchMenuItem = new JMenuItem(" 50%");
			scratchMenuItem.setName("zoom50");
			scratchMenuItem.addActionListener(menuListener);

			designerComponents.add(scratchMenuItem);
			zoomMenu.add(scratchMenuItem);

			scratchMenuItem = new JMenuItem("100%");
			scratchMenuItem.setName("zoom100");
			scratchMenuItem.addActionListener(menuListener);

			designerComponents.add(scratchMenuItem);
			zoomMenu.add(scratchMenuItem);

			scratchMenuItem = new JMenuItem("200%");
			scratchMenuItem.setName("zoom200");
			scratchMenuItem.addActionListener(menuListener);

			designerComponents.add(scratchMenuItem);
			zoomMenu.add(scratchMenuItem);

			scratchMenuItem = new JMenuItem("400%");
			scratchMenuItem.setName("zoom400");
			scratchMenuItem.addActionListener(menuListener);

			designerComponents.add(scratchMenuItem);
			zoomMenu.add(scratchMenuItem);

			menu.add(zoomMenu);

			menu.addSeparator();

			scratchMenuItem = new JMenuItem("View Slide Show", KeyEvent.VK_V);
			scratchMenuItem.setName("viewslideshow");
			scratchMenuItem.addActionListener(menuListener);
			menu.add(scratchMenuItem);
		}

		menuBar.add(menu);

		if (!isProductionStudio) {

			menu = new JMenu("Project");
			menu.setMnemonic('P');

			item = new JMenuItem("Add Images");
			item.setMnemonic('A');
			item.setName("addimages");
			item.addActionListener(menuListener);
			menu.add(item);

			item = new JMenuItem("Create Lab Order");
			item.setMnemonic('C');
			item.setName("createlaborder");
			item.addActionListener(menuListener);
			lockableComponents.add(item);
			menu.add(item);

			item = new JMenuItem("Export Image Group");
			item.setMnemonic('E');
			item.setName("exportgroup");
			item.addActionListener(menuListener);
			lockableComponents.add(item);
			menu.add(item);

			menuBar.add(menu);
		}

		menu = new JMenu("Setup");
		menu.setMnemonic('S');

		if (!isProductionStudio) {

			item = new JMenuItem("Packages");
			item.setMnemonic('a');
			item.setName("setuppackages");
			item.addActionListener(menuListener);
			lockableComponents.add(item);
			menu.add(item);

			item = new JMenuItem("Pricing");
			item.setMnemonic('P');
			item.setName("setuppricing");
			item.addActionListener(menuListener);
			lockableComponents.add(item);
			menu.add(item);
		}

		item = new JMenuItem("Preferences");
		item.setMnemonic('r');
		item.setName("setuppreferences");
		item.addActionListener(menuListener);
		lockableComponents.add(item);
		menu.add(item);

		if (isProductionStudio) {

			scratchMenuItem = new JMenuItem("Manage Templates", KeyEvent.VK_M);
			scratchMenuItem.setName("managetemplates");
			scratchMenuItem.addActionListener(menuListener);
			menu.add(scratchMenuItem);
		}

		lockableComponents.add(menu);
		menuBar.add(menu);

		toolsMenu = createToolsMenu('T', isProductionStudio);
		menuBar.add(toolsMenu);

		menu = new JMenu("Help");
		menu.setMnemonic('H');

		item = new JMenuItem("About " + appName);
		item.setMnemonic('A');
		item.setName("about");
		item.addActionListener(menuListener);
		menu.add(item);

		item = new JMenuItem("Online Help Documentation");
		item.setMnemonic('D');
		item.setName("onlinedocumentation");
		item.addActionListener(menuListener);
		menu.add(item);

		item = new JMenuItem("Online Video Tutorials");
		item.setMnemonic('V');
		item.setName("onlinevideotutorials");
		item.addActionListener(menuListener);
		menu.add(item);

		menuBar.add(menu);

		// The registration menu appears only while the product of the current edition is
		// unregistered.
		if ((isAlbumBuilder && !FeatureFlags.isProduct1Registered())
				|| (isProductionStudio && !FeatureFlags.isProduct9Registered())
				|| (isProjectionTool && !FeatureFlags.isProduct13Registered())) {

			menu = new JMenu("Register This Program");
			menu.setMnemonic('R');

			item = new JMenuItem("Register " + appName
					+ " (turn off Demo mode)");
			item.setMnemonic('R');
			item.setName("registerdslp");
			item.addActionListener(menuListener);
			menu.add(item);

			menuBar.add(menu);
		}

		// Lets mouseEntered close the designer's effects menu when the pointer reaches the menu
		// bar.
		menuBar.addMouseListener(this);
		JPopupMenu.setDefaultLightWeightPopupEnabled(true);

		return menuBar;
	}

	private JMenuItem createMenuItem(String title, char mnemonic,
			ActionListener listener) {
		JMenuItem item = new JMenuItem(title);
		item.setMnemonic(mnemonic);

		item.addActionListener(listener);

		return item;
	}

	/**
	 * Runs on each tab switch. Entering invoicing builds its toolbar. Leaving it for any other tab
	 * saves the current order and clears the panel. The navigator info is shown only on the edit
	 * tab. The production studio edition also applies or opens the layer color chooser.
	 */
	public void stateChanged(ChangeEvent e) {

		if (((JTabbedPane) e.getSource()).getSelectedComponent() == invoicingPanel) {
			invoicingPanel.buildToolBar();

			OrderPanel2 ip = invoicingPanel;

			ImageProject project = getProject();
			if (project != null && project.getCurrentOrder() != null) {
				project.setCurrentOrder(ip);
			}
		} else if (((JTabbedPane) e.getSource()).getSelectedComponent() == finishedPanel) {
			finishedPanel.refresh();
		} else {
			// The built flag marks an invoicing panel that was set up. It is cleared first, so
			// this save and clear run once for each time invoicing was shown.
			if (invoicingPanel.built) {
				instance.setCursor(new Cursor(Cursor.WAIT_CURSOR));

				invoicingPanel.built = false;

				if (project != null && project.getCurrentOrder() != null) {
					project.saveOrder(project.getCurrentOrder());
				}

				invoicingPanel.clear();

				// After clearing, a minimum-priority thread requests garbage collection five times
				// without holding up the tab switch.
				Thread t = new Thread(new Runnable() {
					public void run() {
						for (int i = 0; i < 5; i++)
							System.gc();
					}
				});

				t.setPriority(Thread.MIN_PRIORITY);

				t.start();

				instance.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}

		if (((JTabbedPane) e.getSource()).getSelectedComponent() != editPanel) {

			if (editPanel != null)
				editPanel.getImageNavigator().hideInfo();

		} else {

			if (editPanel != null) {
				editPanel.getImageNavigator().showInfo();
			}

		}

		if (((JTabbedPane) e.getSource()).getSelectedComponent() != lightTablePanel) {
			if (lightTablePanel.getToolBox() != null) {
				lightTablePanel.getToolBox().refreshRenamePanel();
			}
		}

		if (isProductionStudio) {
			if (((JTabbedPane) e.getSource()).getSelectedComponent() != designerPanel) {
				((GuidesEditor) designerPanel.getCompositeEditor())
						.applyLayerColor();

			} else {
				((GuidesEditor) designerPanel.getCompositeEditor())
						.openLayerColorChooser();
			}
		}
	}

	/**
	 * closeProject runs on a new thread, so its wait for a save does not block the caller, usually
	 * the event thread through windowClosing. The process exits only when closeProject returns
	 * true.
	 */
	public void exitApplication() {

		this.confirmDesignerClose();

		new Thread(new Runnable() {
			public void run() {
				if (closeProject()) {

					System.exit(0);
				}

			}
		}).start();

	}

	/**
	 * The default close operation is DO_NOTHING_ON_CLOSE, so this is the only path by which the
	 * close box ends the program.
	 */
	public void windowClosing(WindowEvent e) {
		exitApplication();
	}

	/**
	 * Registered dialogs are synced first. On Mac OS 10.2 the frame itself is also hidden while
	 * minimized and shown again on restore.
	 */
	public void windowIconified(WindowEvent e) {
		notifyListenersOfWindowState();
		if (SystemPreferences.isMacOs && SystemPreferences.isMacOs102) {
			this.setVisible(false);
		}
	}

	public void windowDeiconified(WindowEvent e) {
		notifyListenersOfWindowState();
		if (SystemPreferences.isMacOs && SystemPreferences.isMacOs102) {
			this.setVisible(true);
		}

		// The splash dialog is dropped on the first restore after being set.
		if (splashDialog != null) {
			splashDialog.setVisible(false);
			splashDialog = null;
		}

	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {

	}

	public void mouseEntered(MouseEvent e) {
		if (isProductionStudio) {
			getDesignerPanel().getCompositeEditor().hideEffectsMenu();
		}
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * The flag selects the production studio layout. Otherwise the proofing items follow what the
	 * lab catalog offers, and Proof Ordering appears for a version 5 lab. Check for Updates and
	 * Software Registration are always present.
	 */
	private JMenu createToolsMenu(char mnemonic, boolean flag) {

		JMenu menu1 = new JMenu("Tools");
		menu1.setMnemonic(mnemonic);

		JMenuItem item;

		if (!flag) {

			CatalogArchive info = labInfo;

			if (info.getCatalog().hasProofing()) {
				item = new JMenuItem(PROOFING_TEXT);
				item.setMnemonic(PROOFING_MNEMONIC);
				item.setName(FOLIO_DESIGNER_NAME);
				item.setToolTipText(PROOFING_TOOLTIP);
				item.addActionListener(menuListener);
				menu1.add(item);
			}

			if (info.getCatalog().hasLooseProofOrdering()) {
				item = new JMenuItem(LOOSE_PROOF_TEXT);
				item.setMnemonic('L');
				item.setName(PROOF_DESIGNER_NAME);
				item.setToolTipText(LOOSE_PROOF_TOOLTIP);
				item.addActionListener(menuListener);
				menu1.add(item);
			}

			if (this.isVersion5Lab) {
				item = new JMenuItem(PROOF_ORDERING_TEXT);
				item.setMnemonic('M');
				item.setName(PROOF_ORDERING_NAME);
				item.setToolTipText(PROOF_ORDERING_TOOLTIP);
				item.addActionListener(menuListener);
				menu1.add(item);
			}

			item = new JMenuItem("Batch Order Tool");
			item.setMnemonic('B');
			item.setName("proofbatchorderingtool");
			item.addActionListener(menuListener);
			lockableComponents.add(item);
			menu1.add(item);

			item = new JMenuItem(MANAGE_ORDERS_TEXT);
			item.setName(MANAGE_ORDERS_NAME);
			item.addActionListener(menuListener);
			menu1.add(item);
		}

		item = new JMenuItem("Check for Updates");
		item.setMnemonic('C');
		item.setName("checkforupdates");
		item.addActionListener(menuListener);
		menu1.add(item);

		item = new JMenuItem("Software Registration");
		item.setMnemonic('S');
		item.setName("registerdslp");
		item.addActionListener(menuListener);
		menu1.add(item);

		if (flag) {

			item = new JMenuItem("Import Background / PSD");
			item.setMnemonic('I');
			item.setName("importpsdfile");
			item.addActionListener(menuListener);
			designerComponents.add(item);
			menu1.add(item);
		}

		return menu1;
	}

	/**
	 * Returns null when the update thread does not start or when construction throws
	 * DesignException. The caller then retries on the next Manage Orders choice.
	 */
	OrderManageTool2 createOrderManager() {
		OrderManageTool2 manager = null;
		try {
			manager = new OrderManageTool2(labInfo);
			if (!manager.startUpdateThread())
				manager = null;
		} catch (DesignException e) {
			e.printStackTrace(System.err);
		}
		return manager;
	}

	/**
	 * Drops the cached manager so that the next Manage Orders choice builds a new one. Always
	 * returns true.
	 */
	public boolean releaseOrderManager() {
		if (orderManager != null)
			orderManager = null;
		return true;
	}

	/**
	 * Builds the designer from the catalog and the current project, and returns null when open()
	 * returns false or a DesignException is thrown.
	 */
	ProofingDesigner createDesignController() {
		ProofingDesigner controller = null;
		try {
			controller = new ProofingDesigner(labInfo.getCatalog(), project);
			if (!controller.open())
				controller = null;
		} catch (DesignException e) {
			e.printStackTrace(System.err);
		}
		return controller;
	}

	/**
	 * Returns true when no designer exists. Otherwise it returns the designer's answer to the
	 * close request.
	 */
	public boolean confirmDesignerClose() {
		boolean closed = true;
		if (designer != null)
			closed = designer.requestClose(false);
		return closed;
	}

	public void clearDesigner() {
		designer = null;
	}

	/**
	 * Sets the HasUserRunForcedHotFix preference and saves it. The constructor reads this
	 * preference to skip the first-run update fetch.
	 */
	public void applyPreferenceFlag(boolean enabled) {
		SystemPreferences.setHasUserRunForcedHotFix(true);
		SystemPreferences.saveSettings();
	}

	/**
	 * Handles every named menu item. The first chain covers the shared commands, and the second
	 * chain runs only in the production studio edition, for composite commands. Items without a
	 * name are ignored here.
	 */
	private class MenuActionListener implements ActionListener, ItemListener {

		final ImageMain main = ImageMain.this;

		public void actionPerformed(ActionEvent e) {
			String source = ((Component) e.getSource()).getName();

			if (source == null)
				return;

			// These dialogs are constructed inside doInBackground, on a worker rather than on the
			// event thread.
			if (source.equals("newproject")) {
				new SwingUtils.SwingWorker() {

					public Object doInBackground() {
						new NewProjectPanel(instance, projectHistory);

						return null;
					}
				}.execute();

			} else if (source.equals("openproject")) {
				new SwingUtils.SwingWorker() {

					public Object doInBackground() {
						new ProjectOpenDialog(instance);

						return null;
					}
				}.execute();
			} else if (source.equals("closeproject")) {
				new SwingUtils.SwingWorker() {

					public Object doInBackground() {
						closeProject();

						return null;
					}
				}.execute();
			} else if (source.equals("manageprojects")) {
				new SwingUtils.SwingWorker() {

					public Object doInBackground() {
						new ManageProjectsPanel(instance);

						return null;
					}
				}.execute();
			} else if (source.equals("exit")) {
				exitApplication();
			} else if (source.equals("compareimages")) {
				// Requires an open project, since the current group is read from it.
				new ImageCompareView(null, getProject().getCurrentGroup());
			} else if (source.equals("viewfilinggrouping")) {
				// The plain Mac Java 1.3 items flip the hidden check boxes. Their item listener
				// then applies filing or album mode.
				filingItem.setSelected(!filingItem.isSelected());
			} else if (source.equals("viewbuildalbum")) {
				albumItem.setSelected(!albumItem.isSelected());
			} else if (source.equals("addimages")) {
				new ProjectWindowOpener(instance, project);
			} else if (source.equals("createlaborder")) {
				new Thread() {
					public void run() {
						new CreateLabOrderDialog(instance);
					}
				}.start();
			} else if (source.equals("setuppricing")) {

				new AddPriceListDialog(instance, true);
			} else if (source.equals("setuppackages")) {

				new PackageDialog(instance);
			} else if (source.equals("setuppreferences")) {

				// The server setting is read before and after the preferences panel. The
				// comparison only sees the change if the constructor returns after the panel has
				// closed.
				boolean serverEnabled = SystemPreferences.isServerEnabled();

				new PreferencesPanel(instance);

				if (isProductionStudio) {
					boolean defaultGuides = (Boolean) getDesignerPanel()
							.getCompositeEditor().getPreferences().get(
									"DefaultGuides");

					setDefaultGuidesEnabled(defaultGuides);
				}

				try {

					boolean newServerEnabled = SystemPreferences
							.isServerEnabled();

					// The server is shut down when it was turned off, and started on the same port
					// when it was turned on. Bind and other IO failures get the same messages the
					// constructor uses.
					if (!newServerEnabled && serverEnabled) {
						// dispose of current server
						server.shutdown();
						server = null;
					} else if (newServerEnabled && !serverEnabled) {
						server = new FileTransferServer(16752);
						server.start();
					}

				} catch (BindException err) {
					String message = "<html>"
							+ "The Brightside server could not be started with this <p>"
							+ "instance of the program because there is already an <p>"
							+ "open instance of Brightside running a server or port 16752 <p>"
							+ "is not available for some other reason. <p>"
							+ "<p>"
							+ "If there is another instance of Brightside open that is <p>"
							+ "running the server and it is closed, you will be unable <p>"
							+ "to submit lab orders or edit high-resolution images from <p>"
							+ "another computer, even if this instance is still open. <p>";

					System.err.println(err);
					SwingUtils.showMessageLater(instance, message,
							"Required Port In Use", JOptionPane.WARNING_MESSAGE);
				} catch (IOException err) {
					String message = "<html>"
							+ "There was an error starting the Brightside server. Until <p>"
							+ "this is resolved, you will not be able to submit lab <p>"
							+ "orders and edit the high-resolution images from another <p>"
							+ "computer. In order to correct this, you must restart <p>"
							+ "the program. <p>";

					System.err.println(err);
					SwingUtils.showMessageLater(instance, message, "Server Error",
							JOptionPane.WARNING_MESSAGE);

				}

			} else if (source.equals("accountmanager")) {

				Runnable r = new AlbumHostingPanel(instance);

				SwingUtilities.invokeLater(r);
			} else if (MANAGE_ORDERS_NAME.equals(source)) {

				// A null result leaves the field null, so the next choice tries again.
				if (orderManager == null) orderManager = createOrderManager();
				if (orderManager != null) orderManager.showDialog();

			} else if (FOLIO_DESIGNER_NAME.equals(source)) {

				if (designer == null)
					designer = createDesignController();
				else
					designer.refresh();

			} else if (PROOF_DESIGNER_NAME.equals(source)) {

				new ProofOrderWizard(instance);

			} else if (PROOF_DESIGNER_NAME.equals(source)) {

				new ProofOrderWizard(instance);

			} else if (source.equals("proofbatchorderingtool")) {

				new BatchOrderPanel(instance);

			} else if (source.equals("checkforupdates")) {

				new LabUpdateManager(instance).checkForUpdates();

			} else if (source.equals("registerdslp")) {

				new RegistrationDialog(instance, true);

			} else if (source.equals("about")) {

				showStartupDialog();

			} else if (source.equals("onlinedocumentation")) {

				openHelpPage();

			} else if (source.equals("onlinevideotutorials")) {

				openVideoTutorials();

			} else if (source.equals("exportgroup")) {

				if (isProductionStudio) {

					new ExportLowResDialog(instance,
							(ImageGroup) getLightTablePanel().getGroup(),
							getProject());
				} else {
					new ImageGroupExporter(instance,
							(ImageGroup) getLightTablePanel().getGroup(),
							getProject());
				}

			} else if (source.equals("viewtemplate")) {

				openProofOrdering();

			}

			// The names above are checked again here. Shared names match nothing in this chain, so
			// each event is handled by at most one branch.
			if (isProductionStudio) {

				if (source.equals("newcomposite")) {
					instance.showDesignerTab();

					instance.getDesignerPanel().getCompositeEditor().openNewComposite(null,
							null);
				} else if (source.equals("opencomposite")) {
				} else if (source.equals("savecomposite")) {
					// Nothing happens without an open composite. Otherwise the composite is marked
					// dirty first, so saveIfModified always writes it.
					if (instance.getDesignerPanel().getCompositeEditor().getComposite() == null)
						return;

					instance.getDesignerPanel().getCompositeEditor().getComposite().setDirty(
							true);

					instance.getDesignerPanel().getCompositeEditor().saveIfModified(false);

				} else if (source.equals("savecompositeas")) {

					instance.getDesignerPanel().getCompositeEditor().saveCompositeAs();

				} else if (source.equals("saveaspsd")) {

					// An unregistered product can export only while the trial check passes.
					if (!FeatureFlags.isProduct9Registered()
							&& !FeatureFlags.checkProductionStudioTrial(instance))
						return;

					instance.getDesignerPanel().getCompositeEditor().exportPsd();

				} else if (source.equals("close")) {
					main.refreshAfterProjectClose();
				} else if (source.equals("savetemplateas")) {

					instance.getDesignerPanel().getCompositeEditor().saveAsTemplate();

				} else if (source.equals("importpsdfile")) {
					instance.getDesignerPanel().repaintAll();
				} else if (source.equals("managetemplates")) {
					new TemplateManager(instance.getDesignerPanel().getCompositeEditor());
				} else if (source.equals("showtools")) {
					instance.getDesignerPanel().getCompositeEditor().toggleToolsPanel();
				} else if (source.equals("alignleft")) {
					instance.getDesignerPanel().getCompositeEditor().getComposite()
							.alignLayers(0);
				} else if (source.equals("alignright")) {
					instance.getDesignerPanel().getCompositeEditor().getComposite()
							.alignLayers(1);
				} else if (source.equals("aligntop")) {
					instance.getDesignerPanel().getCompositeEditor().getComposite()
							.alignLayers(2);
				} else if (source.equals("alignbottom")) {
					instance.getDesignerPanel().getCompositeEditor().getComposite()
							.alignLayers(3);
				} else if (source.equals("deletelayer")) {
					instance.getDesignerPanel().getCompositeEditor().removeSelectedLayer();
				} else if (source.equals("copy")) {
					instance.getDesignerPanel().getCompositeEditor().snapshotLayers();
				} else if (source.equals("paste")) {
					instance.getDesignerPanel().getCompositeEditor().restoreLayerSnapshot();
				} else if (source.equals("undo")) {
					instance.getDesignerPanel().getCompositeEditor().undo();
				} else if (source.equals("redo")) {
					instance.getDesignerPanel().getCompositeEditor().redo();
				} else if (source.equals("rotatelayout90")) {
					instance.getDesignerPanel().getCompositeEditor().getComposite()
							.rotate90();
				} else if (source.equals("rotatelayout180")) {
					instance.getDesignerPanel().getCompositeEditor().getComposite()
							.rotate180();
				} else if (source.equals("rotatelayout270")) {
					instance.getDesignerPanel().getCompositeEditor().getComposite()
							.rotate270();
				} else if (source.equals("fliphorizontally")) {
					instance.getDesignerPanel().getCompositeEditor().getComposite()
							.flipHorizontally();
				} else if (source.equals("flipvertically")) {
					instance.getDesignerPanel().getCompositeEditor().getComposite()
							.flipVertically();
				} else if (source.equals("viewslideshow")) {
					new SlideShowFrame(main.project.getCompositeGroup()
							.getImages());
				} else if (source.equals("showruler")) {
					instance.getDesignerPanel().getCompositeEditor().setRuler(
							!instance.getDesignerPanel().getCompositeEditor()
									.isFitToWindow());

				} else if (source.equals("canvassize")) {
					new CanvasSizeDialog(instance.getDesignerPanel().getCompositeEditor()
							.getComposite(), instance.getDesignerPanel()
							.getCompositeEditor(), instance);
				} else if (source.equals("zoom25")) {

					// Each zoom preset sets the editor zoom and replaces the indicator item at
					// index 0 with a new item for that preset.
					instance.getDesignerPanel().getCompositeEditor().setZoom(0.25f);
					JMenuItem item = new JMenuItem(" 25%");
					item.setName("zoom25");
					item.addActionListener(this);
					main.zoomMenu.remove(0);
					main.zoomMenu.add(item, 0);
				} else if (source.equals("zoom50")) {

					instance.getDesignerPanel().getCompositeEditor().setZoom(0.5f);
					JMenuItem item = new JMenuItem(" 50%");
					item.setName("zoom50");
					item.addActionListener(this);
					main.zoomMenu.remove(0);
					main.zoomMenu.add(item, 0);
				} else if (source.equals("zoom100")) {

					instance.getDesignerPanel().getCompositeEditor().setZoom(1.0f);
					JMenuItem item = new JMenuItem("100%");
					item.setName("zoom100");
					item.addActionListener(this);
					main.zoomMenu.remove(0);
					main.zoomMenu.add(item, 0);
				} else if (source.equals("zoom200")) {

					instance.getDesignerPanel().getCompositeEditor().setZoom(2.0f);
					JMenuItem item = new JMenuItem("200%");
					item.setName("zoom200");
					item.addActionListener(this);
					main.zoomMenu.remove(0);
					main.zoomMenu.add(item, 0);

				} else if (source.equals("zoom400")) {
					instance.getDesignerPanel().getCompositeEditor().setZoom(4.0f);
					JMenuItem item = new JMenuItem("400%");
					item.setName("zoom400");
					item.addActionListener(this);
					main.zoomMenu.remove(0);
					main.zoomMenu.add(item, 0);

				} else if (source.equals("preferences")) {
					instance.getDesignerPanel().getCompositeEditor().getPreferences()
							.show(main);
					instance.getDesignerPanel().getCompositeEditor().refreshGuides();
					boolean defaultGuides = (Boolean) instance.getDesignerPanel()
							.getCompositeEditor().getPreferences().get(
									"DefaultGuides");

					setDefaultGuidesEnabled(defaultGuides);
				} else if (source.equals("adddefaultguides")) {
					instance.getDesignerPanel().getCompositeEditor().applyDefaultGuides();
				}

			}
		}

		public void itemStateChanged(ItemEvent e) {

			String source = ((Component) e.getSource()).getName();

			if (source != null) {

				// Checking the box builds the bar when it is missing. Any other event closes the
				// current bar and drops it.
				if (source.equals("quicktoolsitem")) {

					if (e.getStateChange() == ItemEvent.SELECTED
							&& quickTools == null)
						quickTools = new QuickToolBar(instance);
					else {

						quickTools.close();
						quickTools = null;
						instance.repaint();
					}

				} else if (source.equals("albumitem")) {

					// When the trial is near its end, switching album mode on first asks
					// checkAlbumBuilderTrial. A refusal unchecks the box, and that fires a
					// deselect event that turns album mode off.
					if (e.getStateChange() == ItemEvent.SELECTED
							&& FeatureFlags.isAlbumBuilderTrialNearEnd()) {
						if (FeatureFlags.checkAlbumBuilderTrial(instance)) {
							setAlbumMode(e.getStateChange() == ItemEvent.SELECTED);
						} else {
							((JCheckBoxMenuItem) e.getSource()).setState(false);
						}
					} else {
						setAlbumMode(e.getStateChange() == ItemEvent.SELECTED);
					}

				} else if (source.equals("filingitem")) {

					setFilingMode(e.getStateChange() == ItemEvent.SELECTED);

				} else if ("digitalproductstab".equals(source)) {

					toggleDigitalProductsTab((JCheckBoxMenuItem) e.getSource());

				}

			} else {

				// Unnamed items are the production studio grid check boxes, matched by identity.
				// The editor is relaid out after any of them changes.
				if (isProductionStudio) {

					Object source1 = e.getItem();

					if (source1 == showRulerItem) {

						getDesignerPanel().getCompositeEditor().setRuler(
								showRulerItem.isSelected());

					} else if (source1 == layerGuidesItem) {

						getDesignerPanel().getCompositeEditor().setLayerGuides(
								layerGuidesItem.isSelected());

					} else if (source1 == customGuidesItem) {

						getDesignerPanel().getCompositeEditor().setCustomGuides(
								customGuidesItem.isSelected());

					} else if (source1 == snapToGridItem) {

						getDesignerPanel().getCompositeEditor().setSnapToGrid(
								snapToGridItem.isSelected());

					}

					getDesignerPanel().getCompositeEditor().invalidate();
					getDesignerPanel().getCompositeEditor().validate();
					getDesignerPanel().getCompositeEditor().repaint();
				}
			}
		}
	};

	/**
	 * Opens a recent project in order: it closes the current project, connects to its location,
	 * opens it under a progress dialog, then locks it. All of this runs on a worker.
	 */
	class MenuOpenListener implements ActionListener {

		private ProjectRegistry.Entry entry = null;
		final ImageMain main = ImageMain.this;

		public MenuOpenListener(ProjectRegistry.Entry entry) {
			this.entry = entry;
		}

		public void actionPerformed(ActionEvent e) {

			new SwingUtils.SwingWorker() {

				public Object doInBackground() {

					// If the current project refuses to close, the open is abandoned before
					// anything changes.
					if (!main.closeProject())
						return null;

					final ProgressDialog progress = new ProgressDialog(instance, 0,
							instance.getBounds(), true);

					progress.setDialogTitle("Opening " + entry.getTitle());
					progress
							.setCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

					// The progress dialog is shown from its own thread so that this worker keeps
					// going while the dialog is up.
					new Thread() {
						public void run() {
							progress.setVisible(true);
						}
					}.start();

					try {

						PathEntry location = entry.getLocation();

						// A project on this computer drops any remote server. A project elsewhere
						// must connect to its host first, or the open stops with a message.
						if (location.equals(SystemPreferences.localComputerLocation)) {
							RemoteFileClient.clearServer();
						} else {

							if (!RemoteFileClient
									.connectToHost(location.getName())) {

								String message = "<html>Unable to find computer "
										+ location.getName() + ". <p>";

								SwingUtils.showMessageLater(instance, message,
										"Connect Error",
										JOptionPane.WARNING_MESSAGE);
								progress.close();

								return null;
							}
						}

						SystemPreferences.setCurrentLocation(location);

						ImageProject project = ImageProject.openProject(entry.getFile(),
								progress, instance);

						// A host name means another process holds the lock, so the import queue is
						// cancelled and the user is told which host has it. An empty string opens
						// the project after a warning.
						String openInstance = main.lockProject(project);
						if (openInstance != null && !openInstance.equals("")) {

							project.getImportQueue().cancel();

							String message = "<html>This project file is already in use on the <p>"
									+ "following machine: "
									+ "<center><p><p>"
									+ openInstance
									+ "</center><p><p>"
									+ "In order to open the project, you need to close <p> "
									+ "the open instance first.<p>";

							SwingUtils.showMessageLater(instance, message,
									"Error Loading Project",
									JOptionPane.WARNING_MESSAGE);
						} else {
							if (openInstance != null
									&& openInstance.equals("")) {

								String message = "<html>We were unable to acquire a lock on the project. This is most <p>"
										+ "likely because the operating system does not support the type <p>"
										+ "of file lock we are trying to acquire. <p>"
										+ "<p>"
										+ "Before continuing, please make sure all open instances of this <p>"
										+ "project are closed (including on other computers if this computer <p>"
										+ "is being used as a server), as this can potentially corrupt the <p>"
										+ "project.";

								if (!SwingUtils.showMessage(instance, message,
										"Unable to Lock Project",
										JOptionPane.WARNING_MESSAGE, true))
									SwingUtils.showMessageLater(instance, message,
											"Unable to Lock Project",
											JOptionPane.WARNING_MESSAGE);
							}

							// On success, the file of the same name in the project name files
							// directory has its modification time set to now.
							File regFile = new File(SystemPreferences
									.getProjectNameFilesDir().getPath(), entry
									.getFile().getName());

							regFile.setLastModified(System.currentTimeMillis());
						}

					} catch (ImageProject.HaltOpenProjectException err) {
					} catch (Exception err) {
						// A HaltOpenProjectException is ignored silently. Any other exception is
						// printed and reported. The progress dialog is closed in every case that
						// reaches the end.
						err.printStackTrace();

						String message = "<html>There was an error loading your project. Please try <p>"
								+ "to load the project again. If the problem persists <p>"
								+ "please notify Brightside of the following error: <p>"
								+ err.toString();

						SwingUtils.showMessageLater(instance, message,
								"Error Loading Project", JOptionPane.ERROR_MESSAGE);

					}

					progress.close();

					return null;
				}
			}.execute();
		}
	}

	/**
	 * Splash shown during startup. Outside Mac OS it fakes transparency: it paints a screen
	 * capture of the area behind it and then draws the image on top.
	 */
	private class SplashWindow extends JWindow {
		private static final long serialVersionUID = 0L;

		private Image splashImage = null;
		private Image background = null;

		public SplashWindow(JFrame frame) {
			super(frame);

			splashImage = MonthNames.getSplashImage();

			if (splashImage != null) {

				// The window takes the image's size. Without an image it keeps a zero size and is
				// never shown.
				setSize(splashImage.getWidth(null), splashImage
						.getHeight(null));
			}

			Dimension screenSize = Toolkit.getDefaultToolkit()
					.getScreenSize();

			Rectangle windowSize = getBounds();

			// The window is centered on the screen. A 600 by 400 splash on a 1920 by 1080 screen
			// is placed at (660, 340).
			setLocation((screenSize.width - windowSize.width) / 2,
					(screenSize.height - windowSize.height) / 2);

			((JPanel) getContentPane()).setOpaque(false);
			((JPanel) getContentPane()).setBackground(Color.green);

			// The screen area under the window is captured before the window appears, so the
			// capture holds what was behind it.
			if (!SystemPreferences.isMacOs && splashImage != null) {

				try {
					Robot bot = new Robot();

					background = bot.createScreenCapture(getBounds());

				} catch (AWTException ignored) {
					ignored.printStackTrace();
				}
			} else {

				// On Mac OS, or when there is no image, fully transparent backgrounds are used
				// instead of a capture.
				setBackground(new Color(0, 0, 0, 0));
				getContentPane().setBackground(new Color(0, 0, 0, 0));
			}

			if (splashImage != null)
				setVisible(true);
		}

		/**
		 * The capture is drawn first and the splash image over it at the origin, so the clear
		 * parts of the image show the captured screen.
		 */
		public void paint(Graphics g) {
			super.paint(g);

			if (background != null)
				g.drawImage(background, 0, 0, this);

			if (splashImage != null)
				g.drawImage(splashImage, 0, 0, this);
		}
	}
}
