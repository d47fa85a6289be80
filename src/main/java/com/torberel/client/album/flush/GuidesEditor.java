/*
 * Specializes the composite editor for guide handling: it builds the window title, places default
 * guides from stored preferences, re-applies the ruler, layer-guide, custom-guide and snap
 * settings from the grid toggle, and closes and reopens the shadow and mask windows around layer
 * color work. Preference values come from the editor's preference map unless
 * ImageMain.isProductionStudio is set, in which case SystemPreferences supplies them. The guide
 * setters write through to SystemPreferences and save at once. applyLayerColor records which
 * windows it closed in hiddenLayers, and openLayerColorChooser reopens exactly those and then
 * empties the record, so the second only has an effect after the first.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.utils.SystemPreferences;

import java.util.ArrayList;

public class GuidesEditor extends CompositeEditor {

    public GuidesEditor(FlushEditor album, ImageMain client) {
        super(album, client);
    }

    /**
     * Appends the project name when a project is open and the path with a .comp suffix when the
     * path is non-empty; for example, project "Proj" and path "cover" give appName + ": Proj
     * (cover.comp)".
     */
    protected void updateTitle(String path) {
        String title = ImageMain.appName;
        if (imageMain.getProject() != null) {
            title += ": " + imageMain.getProject().getProjectName();
        }
        if (path != null && !path.equals("")) {
            title += " (" + path + ".comp" + ")";
        }
        frame.getFrame().setTitle(title);
    }

    /**
     * Disables the designer controls and closes the shadow and mask windows of the designer
     * panel's composite editor before the base class closes the composite.
     */
    public void closeComposite() {
        imageMain.disableDesignerControls();
        imageMain.getDesignerPanel().getCompositeEditor().toggleShadowWindow(false);
        imageMain.getDesignerPanel().getCompositeEditor().toggleMaskWindow(false);
        super.closeComposite();
    }

    /**
     * Does nothing when no composite is open.
     */
    public void applyDefaultGuides() {
        if (composite == null) {
            return;
        }

        final int SPACING = 0;

        boolean percentSelected = false;
        double value = 0.0d;

        // Reading the map assumes both keys are present; a missing key makes the unboxing call
        // throw NullPointerException.
        if (!ImageMain.isProductionStudio) {
            percentSelected = ((Boolean) preferences.get("InchesSelected")).booleanValue();
            value = ((Double) preferences.get("Value")).doubleValue();
        } else {
            percentSelected = SystemPreferences.getInchesSelected();
            value = SystemPreferences.getValue() / 100.0;
        }

        // Both branches yield a factor that is scaled by the composite size; for example, a factor
        // of 0.1 on an 800-pixel-wide composite gives 80, and with the flag set and a template
        // width of 10 this becomes 80 * 100 / 10 = 800.
        double newValueX = value * composite.getWidth();
        double newValueY = value * composite.getHeight();

        if (percentSelected) {
            //Need to convert to pixels.
            newValueX *= 100;
            newValueY *= 100;
            newValueX /= composite.getTemplateWidth();
            newValueY /= composite.getTemplateHeight();
        }

        // Use addGuides to apply the spacing.
        addGuides(newValueX, newValueY, SPACING);

        invalidate();
        validate();
        repaint();
    }

    /**
     * Each guide feature that preferences enable is switched to match the grid toggle; a feature
     * that preferences disable keeps its current state rather than being turned off.
     */
    public void refreshGuides() {
        this.nudgeMode = false;
        boolean gridToggled = gridToggle.isSelected();
        int id = 0;
        boolean isRuler = false;
        boolean isLayerGuides = false;
        boolean isLockGuides = false;
        boolean isSnapToGrid = false;

        if (!ImageMain.isProductionStudio) {
            isRuler = ((Boolean) preferences.get("Ruler")).booleanValue();
            isLayerGuides = ((Boolean) preferences.get("LayerGuides")).booleanValue();
            isLockGuides = ((Boolean) preferences.get("CustomGuides")).booleanValue();

            isSnapToGrid = ((Boolean) preferences.get("SnapToGrid")).booleanValue();
        } else {
            isRuler = SystemPreferences.getRuler();
            isLayerGuides = SystemPreferences.getLayerGuides();
            isLockGuides = SystemPreferences.getCustomGuides();

            isSnapToGrid = SystemPreferences.getSnapToGrid();
        }

        if (isRuler) {
            setRuler(gridToggled);
        }
        if (isLayerGuides) {
            setLayerGuides(gridToggled);
        }
        if (isLockGuides) {
            setCustomGuides(gridToggled);
        }
        if (isSnapToGrid) {
            setSnapToGrid(gridToggled);
        }

        frame.setFlags(gridToggled, isRuler, isLayerGuides, isLockGuides);

        invalidate();
        validate();
        repaint();
    }

    /**
     * Persists immediately, so every call also runs SystemPreferences.saveSettings.
     */
    public void setCustomGuides(boolean onOff) {
        this.customGuides = onOff;
        SystemPreferences.setShowCustomGuideLines(customGuides);
        SystemPreferences.saveSettings();
    }

    public void setLayerGuides(boolean onOff) {
        this.layerGuides = onOff;
        SystemPreferences.setShowLayerGuideLines(layerGuides);
        SystemPreferences.saveSettings();
    }

    /**
     * Names of the windows ("shadow", "mask") that applyLayerColor closed and that are still to be
     * reopened; a second applyLayerColor can add a name twice, which contains does not mind.
     */
    private ArrayList hiddenLayers = new ArrayList();

    public void openLayerColorChooser() {
        if (hiddenLayers.contains("shadow")) {
            toggleShadowWindow(true);
        }
        if (hiddenLayers.contains("mask")) {
            toggleMaskWindow(true);
        }
        // Replaced rather than kept, so the next applyLayerColor starts from an empty record.
        hiddenLayers = new ArrayList();
    }

    public void applyLayerColor() {
        if (shadowWindow != null) {
            toggleShadowWindow(false);
            hiddenLayers.add("shadow");
        }
        if (maskWindow != null) {
            toggleMaskWindow(false);
            hiddenLayers.add("mask");
        }
    }
}
