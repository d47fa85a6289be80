/*
 * Declares what a host of the composite editor must supply: its Swing parts (panel, toolbar,
 * frame), the template browser and list, switches for showing, enabling, editing and busy state,
 * selection clearing, repainting and layout, display flags, a modified flag and a link to a parent
 * host. An implementing class must provide every one of these methods.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;

import javax.swing.JFrame;

/**
 * The host in which a CompositeEditor runs.
 */
public interface LayerHost {
	/**
	 * Interface methods are implicitly public and abstract, so the abstract keyword here changes
	 * nothing and a member without public is still public.
	 */
	abstract void update();
	abstract void hide();
	abstract void show();
	public javax.swing.JPanel getPanel();
	abstract void setEnabledState(boolean state);
	abstract void setVisibleState(boolean state);
	abstract void setEditable(boolean b);
	abstract void addLayerTo(ImageData img,CropSet crops, AlbumImage area);
	abstract TemplateBrowserPanel getTemplateBrowser();
	abstract CompositeEditor getCompositeEditor();
	abstract void clearSelection();
    abstract TemplateListPanel getTemplateList();
    abstract void repaintAll();
    abstract void layoutAll();
    abstract javax.swing.JToolBar getToolBar();
    abstract boolean isActive();
    abstract void setFlags(boolean show,
						   boolean ruler,
						   boolean layerGuides,
						   boolean customGuides);
    abstract void setModified(boolean isModified);
    public abstract void refreshView();
	abstract int getIndex();
	abstract JFrame getFrame();	
	
	/**
	 * Returns the parent host.
	 * @return LayerHost: the parent host
	 */
	public abstract LayerHost getParentHost();
	
	abstract void setBusy(boolean b);
}
