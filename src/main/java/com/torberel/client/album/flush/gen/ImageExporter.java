package com.torberel.client.album.flush.gen;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.utils.PrintSize;

import java.awt.Dimension;
import java.io.File;

/**
 * A template generator that lays out a template of the given size
 * and writes it to a file using the given TemplateGroup and print size
 */
public abstract class ImageExporter {
	
	// exporter params
	private String fileName = null;
	private TemplateGroup settings = null;
	private PrintSize profile = null;
	private double scaleX = 0, scaleY = 0;
	
	public ImageExporter(String fileName, TemplateGroup settings, PrintSize profile, double scaleX, double scaleY) {
		this.fileName = fileName;
		this.settings = settings;
		this.profile = profile;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	
	/**
	 * Writes the template specified by the exporter params
	 */
	public File render() throws Exception {
		ImageProject project = ImageMain.instance.getProject();
		
		// The preview editor is embedded at a fixed 600x600 size and is used only to build and
		// write this template.
		CompositeEditor previewRender = CompositeEditor.newEmbedded(ImageMain.instance, new Dimension(600, 600));
		// The template is sized from the scale factors passed to the constructor; the print size
		// is applied next, before any layers are laid out.
		TemplatePanel2 template = TemplatePanel2.createSized(project, previewRender, scaleX, scaleY, 72);
		template.setPrintSize(profile);
		// Subclasses add their layers here, after the print size is set.
		layout(template);	
		return previewRender.writeTemplate(template, fileName, settings, false);
	}

	/**
	 * Adds the layers to the template; called once per render, before the template is written.
	 */
	protected abstract void layout(TemplatePanel2 template);

	
}
