/*
 * Keeps a text layer's caption in step with an image. updateCaption picks the caption text by the
 * mode set at construction, writes it into the inherited text editor, and then calls
 * effectiveOpacity, which lays the editor out again only when that text is not blank. The
 * XML-restoring constructor passes no mode, so mode keeps its MODE_TEXT initial value.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageData;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

public class CaptionLayer extends TextLayer {

    public static final int MODE_TEXT = 0;
    public static final int MODE_TEXT_AND_TITLE = 1;
    public static final float DEFAULT_FONT_SIZE = 12.0f;
    //which text to be displayed, text only or text and title
    private int mode = MODE_TEXT;

    /**
     * Clears the editor text after the parent constructor runs, so a new caption shows nothing
     * until updateCaption fills it.
     */
    public CaptionLayer(TemplatePanel2 editor, int templateIndex, Rectangle2D placeBounds, ImageProject imageProject, Color frameColor, int mode) {
        super(editor, templateIndex, placeBounds, imageProject, frameColor, false);
        textEditor.setText("");
        this.mode = mode;
    }

    public CaptionLayer(TemplatePanel2 editor, int templateIndex, Rectangle2D placeBounds, ImageProject imageProject, Color frameColor) {
        this(editor, templateIndex, placeBounds, imageProject, frameColor, MODE_TEXT);
    }

    public CaptionLayer(TemplatePanel2 editor, ImageProject imageProject, Element layerElement, boolean aThumbnailRender, boolean isTemplateElement) throws Exception {
        super(editor, imageProject, layerElement, aThumbnailRender, isTemplateElement);
    }

    /**
     * With MODE_TEXT_AND_TITLE and both arguments present, the caption is the group name, a
     * newline, then the display name, e.g. "Summer\nbeach.jpg". String.valueOf turns a null group
     * name into the text "null".
     */
    public void updateCaption(ImageData aData, ImageGroup group) {
        String textCaption;

        switch (mode) {
            case MODE_TEXT_AND_TITLE:
                if (group != null && aData != null) {
                    textCaption = new StringBuffer(String.valueOf(group.getName())).append("\n").append(aData.getDisplayName()).toString();
                    break;
                }
                //without a group, fall back to the text only caption
            case MODE_TEXT:
                // Reached directly for MODE_TEXT or by falling through from the title case. A null
                // aData falls on to the default case and gives an empty caption, as does any other
                // mode value.
                if (aData != null) {
                    textCaption = aData.getDisplayName();
                    break;
                }
            default:
                textCaption = "";
                break;
        }

        textEditor.setText(textCaption);
        effectiveOpacity();
    }

    //lay out and repaint the caption when it has text
    public void effectiveOpacity() {
        // Because of trim, a caption of only spaces or newlines counts as empty and the editor is
        // left as it is.
        if (!textEditor.getText().trim().equals("")) {
            textEditor.resetAttributes();
            textEditor.updateBounds();
        }
    }

    /**
     * Returns the mode field unchanged, as given to the constructor or left at MODE_TEXT.
     */
    public int renameMaskFile() {
        return mode;
    }

    public String getDisplayName() {
        return "Caption Layer";
    }
}
