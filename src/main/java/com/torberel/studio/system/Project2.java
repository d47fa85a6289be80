package com.torberel.studio.system;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.core.system.ProjectBase;
import com.torberel.core.ui.common.ProgressView;

/**
 * A project of the studio system: a project folder of the program that the order tools open on
 * demand. Orders that come from the same project share one instance.
 */
public abstract class Project2 extends ProjectBase {

	protected ImageProject project = null;

	public String getName() {
		return getProjectName();
	}

	/** The opened project, or null before load succeeded. */
	public ImageProject getProject() {
		return project;
	}

	/**
	 * Opens the project in the project folder once; later calls reuse it. The project open in the
	 * main window is used as it is. False when it cannot be opened.
	 */
	public boolean load(ProgressView progress) {
		ImageProject open = ImageMain.instance == null ? null : ImageMain.instance.getProject();
		if (open != null && getProjectId() != null && getProjectId().equals(open.getProjectId())) {
			project = open;
		}
		if (project == null && getProjectDir() != null && isValidStep(progress)) {
			try {
				project = ImageProject.openProject(getProjectDir(), null, false, null, true);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		return project != null;
	}
}
