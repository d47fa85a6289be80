package com.torberel.client;

import com.torberel.utils.XmlUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Record of one import: the folder the images came from and the time stamp that each image
 * imported with it keeps as its import id. Saved in project.xml as an import-instance element.
 */
public class ImportFolder {
	private static final String TAG = "import-instance";
	private static final String FOLDER_TAG = "folder";
	private static final String TIME_STAMP_TAG = "time-stamp";

	private File folder;
	private long timeStamp;

	public ImportFolder(File folder) {
		this(folder, System.currentTimeMillis());
	}

	public ImportFolder(File folder, long timeStamp) {
		this.folder = folder;
		this.timeStamp = timeStamp;
	}

	public ImportFolder(Element e) {
		String path = XmlUtils.getChildText(e, FOLDER_TAG);
		folder = path == null ? null : new File(path);
		String stamp = XmlUtils.getChildText(e, TIME_STAMP_TAG);
		timeStamp = stamp == null ? 0 : Long.parseLong(stamp.trim());
	}

	public Element toElement(Document doc) {
		Element e = doc.createElement(TAG);
		if (folder != null) {
			e.appendChild(XmlUtils.createTextElement(doc, FOLDER_TAG, folder.getPath()));
		}
		e.appendChild(XmlUtils.createTextElement(doc, TIME_STAMP_TAG, String.valueOf(timeStamp)));
		return e;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
