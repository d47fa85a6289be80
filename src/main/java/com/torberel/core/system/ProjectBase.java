/*
 * Holds a project's name, id and working folders for subclasses, which supply the parser step and
 * the final check. loadProject fills in the name and id from a metadata file through the inner
 * reader. createFolders makes the project folder when ready, then the three image subfolders, and
 * calls getParser. checkFolders later runs isOk and deletes those folders again.
 */
package com.torberel.core.system;

import com.torberel.core.metadata.CatalogArchive;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.ui.common.ProgressView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.xml.sax.Attributes;

public abstract class ProjectBase {

	/**
	 * Text keys the inner reader matches to fill projectName and projectId.
	 */
	protected static final String PROJECT_NAME_KEY = "project-name";
	protected static final String PROJECT_ID_KEY = "project-id";

	/**
	 * Names of the subfolders that createFolders creates under the project folder.
	 */
	protected static final String REMOTED_IMAGES_DIR_NAME = "remoted-images";
	protected static final String ROTATED_IMAGES_DIR_NAME = "rotated-images";
	protected static final String REDUCED_IMAGES_DIR_NAME = "reduced-images";

	protected String projectName = null;
	protected String projectId = null;
	protected File projectDir = null;
	protected File dataDir = null;
	protected File sourceDir = null;
	protected File tempDir = null;

	protected File thumbnailDir = null;
	protected File remotedImages = null;
	protected File rotatedImages = null;
	protected File reducedImages = null;

	/**
	 * Decides whether createFolders creates projectDir itself and whether checkFolders deletes it.
	 */
	protected boolean ready = false;

	protected abstract boolean getParser();

	protected abstract boolean isOk();
	
	/**
	 * True when no progress view is given or the view still runs; false only once a given view has
	 * stopped.
	 */
	protected final boolean isValidStep(ProgressView progress) {
		boolean result = true;
		if (progress != null && ! progress.isRunning()) {
			result = false;
		}
		return(result);
	}
	/**
	 * Milliseconds since the epoch, as decimal text.
	 */
	protected String currentTimestamp() {
		return(String.valueOf(System.currentTimeMillis()));
	}
	// PROTECTED CLASSES
	class ProjectFileReader extends MetadataReader {
		
		ProjectFileReader() {
			// nothing todo here
		}

		// PUBLIC
		public void handleText(String textKey, String textValue) {
			// Other keys are ignored; matching values land in the outer instance's fields.
			if (textKey.equals(PROJECT_NAME_KEY)) {
				setProjectName(textValue);
			} else if (textKey.equals(PROJECT_ID_KEY)) {
				setProjectId(textValue);
			}
		}

		public void handleElementStart(String elementName, Attributes elementMeta) {
			// nothing to do here
		}

		// PRIVATE
		private void setProjectName(String name) {
			projectName = name;
		}

		private void setProjectId(String id) {
			projectId = id;
		}
	}

	public String getProjectName() {
		return(projectName);
	}
	public String getProjectId() {
		return(projectId);
	}

	/**
	 * Returns the result of parseStream. A missing file prints its stack trace to standard error
	 * and returns false.
	 */
	public boolean loadProject(File projectFile) {
		boolean result = false;
		try {
			FileInputStream projectInput = new FileInputStream(projectFile);
			if (projectInput != null) {
				ProjectFileReader projectReader = new ProjectFileReader();
				if (projectReader != null) {
					result = projectReader.parseStream(projectInput);
				}
			}
		} catch (FileNotFoundException noProjectFile) {
			noProjectFile.printStackTrace(System.err);
		}
		return(result);
	}

	// PUBLIC INTERFACE
	public boolean createFolders() {
		boolean result = true;
		if (isReady()) {
			// mkdir returns false when the folder already exists, which skips every later step.
			// When not ready, this step is skipped and the result stays true.
			result = getProjectDir().mkdir();
		}
		if (result) {
			remotedImages = new File(getProjectDir() + File.separator + REMOTED_IMAGES_DIR_NAME);
			// Registers the folder for deletion when the JVM exits. An existing folder is emptied
			// and a missing one is created; the rotated and reduced folders follow the same
			// pattern.
			remotedImages.deleteOnExit();
			if (remotedImages.exists()) {
				result = CatalogArchive.clearDirectory(remotedImages);
			} else {
				result = remotedImages.mkdir();
			}
		}
		if (result) {
			rotatedImages = new File(getProjectDir() + File.separator + ROTATED_IMAGES_DIR_NAME);
			rotatedImages.deleteOnExit();
			if (rotatedImages.exists()) {
				result = CatalogArchive.clearDirectory(rotatedImages);
			} else {
				result = rotatedImages.mkdir();
			}
		}
		if (result) {
			reducedImages = new File(getProjectDir() + File.separator + REDUCED_IMAGES_DIR_NAME);
			reducedImages.deleteOnExit();
			if (reducedImages.exists()) {
				result = CatalogArchive.clearDirectory(reducedImages);
			} else {
				result = reducedImages.mkdir();
			}
		}
		if (result) {
			// Runs only after all three folders have succeeded.
			result = getParser();
		}
		return(result);
	}
	public boolean checkFolders() {
		// invoke all operations and then determine result
		boolean result = isOk() &
		                 CatalogArchive.deleteDirectory(reducedImages) &
		                 CatalogArchive.deleteDirectory(rotatedImages) &
		                 CatalogArchive.deleteDirectory(remotedImages);
		// projectDir is removed only when ready, mirroring createFolders, and its result is folded
		// into the others with &=.
		if (isReady()) {
			result &= CatalogArchive.deleteDirectory(projectDir);
		}
		return(result);
	}

	public File getDataDir() {
		return(dataDir);
	}

	public File getTemplatesDir() {
		// Resolves the templates folder under getDataDir and creates it on demand; null means
		// creation failed.
		File templatesDir = new File(getDataDir(), "templates");
		if (templatesDir != null && ! templatesDir.exists()) {
			if (! templatesDir.mkdir()) {
				templatesDir = null;
			}
		}
		return(templatesDir);
	}

	public File getLayoutsDir() {
		File layoutsDir = new File(getDataDir(), "layouts");
		if (layoutsDir != null && ! layoutsDir.exists()) {
			if (! layoutsDir.mkdir()) {
				layoutsDir = null;
			}
		}
		return(layoutsDir);
	}

	public File getLayoutDir() {
		// Resolves the same layouts folder as getLayoutsDir.
		File templateDir = new File(getDataDir(), "layouts");
		if (templateDir != null && ! templateDir.exists()) {
			if (! templateDir.mkdir()) {
				templateDir = null;
			}
		}
		return(templateDir);
	}

	public File getProjectDir() {
		return(projectDir);
	}

	public File getSourceDir() {
		return(sourceDir);
	}

	public File getThumbnailDir() {
		return(thumbnailDir);
	}

	public File getRemotedImages() {
		return(remotedImages);
	}

	protected File getRotatedImages() {
		return(rotatedImages);
	}

	protected File getReducedImages() {
		return(reducedImages);
	}
	
	public boolean isReady() {
		return(ready);
	}
}
