/*
 * Finds pairs of image layers in a composite whose sides or border lines sit within a few pixels
 * of each other without matching exactly. It lets the user choose which of these to snap together,
 * and moves the layers as choices are checked or unchecked. checkAlignment drives the flow: the
 * constructor snapshots each layer's bounds and builds eight AlignmentNode sides per layer,
 * findMisalignments turns near matches into LayerModOption entries, and buildControls shows one
 * checkbox per option while a JNumberPanel glass pane numbers the layers. Toggling a checkbox
 * links or unlinks two nodes, and every node in a linked group is set to the snapshot value of the
 * node whose layer comes first in the composite's layer list. After buildControls, the glass pane
 * must be put back with restoreGlassPane.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

/**
 * Holds the bounds snapshot, the alignment graph and the option checkboxes for one alignment
 * check, and is its own listener for the Select All, Clear All, Apply and Cancel buttons,
 * dispatching on the action command strings set in buildControls.
 */
public class LayerAlignmentPanel extends JPanel implements ActionListener
{
    /**
     * Alignment kinds: each value indexes ALIGN_DESCRIPTIONS, and each border kind (6 to 11) is
     * its edge kind plus 6, which buildControls uses to pair them. Kinds 0 to 3 also equal
     * AlignmentNode.SIDE_LEFT to SIDE_BOTTOM, which onOptionToggled relies on when it adds them to
     * a side number.
     */
    private static final int ALIGN_LEFT_EDGES = 0;
    private static final int ALIGN_TOP_EDGES = 1;
    private static final int ALIGN_RIGHT_EDGES = 2;
    private static final int ALIGN_BOTTOM_EDGES = 3;
    private static final int ALIGN_RIGHT_TO_LEFT = 4;
    private static final int ALIGN_BOTTOM_TO_TOP = 5;
    private static final int ALIGN_LEFT_BORDERS = 6;
    private static final int ALIGN_LEFT_BORDERS_ALIAS = 0x06;
    private static final int ALIGN_TOP_BORDERS = 7;
    private static final int ALIGN_RIGHT_BORDERS = 8;
    private static final int ALIGN_BOTTOM_BORDERS = 9;
    private static final int ALIGN_RIGHT_BORDER_TO_LEFT = 10;
    private static final int ALIGN_BOTTOM_BORDER_TO_TOP = 11;

    /**
     * Matches the twelve entries of ALIGN_DESCRIPTIONS.
     */
    private static final int ALIGN_MODE_COUNT = 12;

    /**
     * Checkbox texts indexed by alignment kind. buildControls replaces %1 with the first layer's
     * index and %2 with the second layer's index in the composite's layer list, the same numbers
     * JNumberPanel draws over the layers. For kinds 4 and 10 the sentence names layer %2 first.
     */
    private static final String[] ALIGN_DESCRIPTIONS = new String[] {
        "Align the left side of layer %1 with the left side of layer %2.", 
        "Align the top side of layer %1 with the top side of layer %2.", 
        "Align the right side of layer %1 with the right side of layer %2.",
        "Align the bottom side of layer %1 with the bottom side of layer %2.", 
        "Align the right side of layer %2 with the left side of layer %1.", 
        "Align the top side of layer %1 with the bottom side of layer %2.", 
        "Align the left most border of layer %1 with the left most border "
        + "of layer %2.", "Align the top most border of layer %1 with the "
        + "top most border of layer %2.", 
        "Align the right most border of layer %1 with the right most "
        + "border of layer %2.", 
        "Align the bottom most border of layer %1 with the bottom most "
        + "border of layer %2.", 
        "Align the right most border of layer %2 with the left most border "
        + "of layer %1.", 
        "Align the top most border of layer %1 with the bottom most border "
        + "of layer %2."
    };

    /**
     * Pixel distances strictly below these count as near, so a distance of exactly 5 is not
     * reported. The first value applies to left and right tests, the Y value to top and bottom
     * tests.
     */
    private static final double SNAP_TOLERANCE = 5;
    private static final double SNAP_TOLERANCE_Y = 5;

    /**
     * Layer to AVValues snapshot taken in the constructor. AlignmentNode.getTargetEdgeValue reads
     * these pre-alignment values, which is why unchecking an option can put a layer back where it
     * started.
     */
    private HashMap valuesByLayer = null;
    private HashMap scratchMap = null;
    public TemplatePanel2 composite = null;
    private Component savedGlassPane = null;
    private JPanel optionsPanel = null;
    /**
     * Maps both checkboxes of a preferred/secondary pair to their shared ButtonPair; boxes without
     * a partner have no entry, which is how the select-all code tells them apart.
     */
    private HashMap buttonPairs = null;
    /**
     * Indented edge-option boxes, paired or not; the second Select All step checks exactly these.
     */
    private ArrayList secondaryBoxes = null;
    /**
     * Non-indented border-option boxes; the first Select All step checks exactly these.
     */
    private ArrayList preferredBoxes = null;
    /**
     * Set by the Apply and Cancel buttons. It starts true, so a dialog closed without either
     * button leaves the checked alignments in place.
     */
    public boolean confirmed = true;
    public JDialog owningDialog = null;
    /**
     * All AlignmentNode objects, eight per layer in layer order. onOptionToggled finds nodes here
     * by layer and side through AlignmentNode.equals, so the link lists that matter live on these
     * instances, not on the probe nodes used for lookup.
     */
    private ArrayList alignmentNodes = null;

    /**
     * Takes the snapshot of every layer's current bounds and builds the node graph with no links.
     * It must run before any layer is moved, because later alignments and resets all take their
     * values from this snapshot.
     */
    public LayerAlignmentPanel(TemplatePanel2 comp)
    {
        composite = comp;
        valuesByLayer = new HashMap();
        scratchMap = new HashMap();
        buttonPairs = new HashMap();
        alignmentNodes = new ArrayList();
        secondaryBoxes = new ArrayList();
        preferredBoxes = new ArrayList();
        ArrayList layers = comp.getLayers();

        for(int i = 0; i < layers.size(); i++)
        {
            // Keyed by the layer objects from getLayers; getValues and findMisalignments look
            // values up with the same objects.
            valuesByLayer.put(layers.get(i), new AVValues((ImageLayer)layers.get(i)));

            // One node for each side number 0 to 7, so any layer and side that onOptionToggled
            // looks up exists as long as the layer was in the composite here.
            for(int j = 0; j < AlignmentNode.SIDE_COUNT; j++)
                alignmentNodes.add(new AlignmentNode((ImageLayer)layers.get(i), j, this));
        }
    }

    /**
     * Compares every ordered pair of distinct layers and returns one LayerModOption for each side
     * or border pair that is within the snap tolerance in pixels but not exactly equal as stored
     * values. Stored positions are multiplied by the composite size and rounded to pixels for the
     * tolerance test. Right-side tests use the width field and bottom-side tests the height field,
     * the same fields AlignmentNode moves for those sides. Returns an empty list when nothing is
     * near.
     */
    public ArrayList findMisalignments()
    {
        ArrayList mods = new ArrayList();
        Dimension size = null;
        // These are used to hold intermediate calculations
        float value1 = -1;
        float value2 = -1;
        float value3 = -1;
        float value4 = -1;
        double dx1origin = -1;
        double dy1origin = -1;
        double w1origin = -1;
        double h1origin = -1;
        double dx2origin = -1;
        double dy2origin = -1;
        double w2origin = -1;
        double h2origin = -1;
        // Every pixel conversion below depends on this size; a zero width or height would make the
        // border fractions infinite or NaN.
        size = composite.getSize();

        // Loop through all of the layers of the composite
        for(Iterator layerIt = valuesByLayer.keySet().iterator(); layerIt.hasNext();)
        {
            ImageLayer l1 = (ImageLayer)layerIt.next();
            AVValues vals1 = (AVValues)valuesByLayer.get(l1);
            // Border width in pixels is the area border width times the editor scale; dividing by the
            // composite size turns it into a fraction. Example: border width times scale of 10 on a
            // 1000-pixel width gives 0.01, so the left border lies 5 pixels outside x.
            float layer1BorderWidth = l1.getAreaBorderWidth()*
                            composite.getEditor().getZoom();
            float layer1BorderWidthX = layer1BorderWidth/(float)size.getWidth();
            float layer1BorderWidthY = layer1BorderWidth/(float)size.getHeight();
            // Values become whole pixels here. The tolerance tests use these rounded values, while
            // the not-already-equal tests use the raw values.
            dx1origin = Math.round(size.getWidth() * vals1.x);
            dy1origin = Math.round(size.getHeight()*vals1.y);
            w1origin = Math.round(size.getWidth() * vals1.width);
            h1origin = Math.round(size.getHeight()*vals1.height);

            // Compare against every layer of the composite
            for(Iterator layer2It = valuesByLayer.keySet().iterator(); layer2It.hasNext();)
            {
                ImageLayer l2 = (ImageLayer)layer2It.next();
                AVValues vals2 = (AVValues)valuesByLayer.get(l2);
                float layer2BorderWidth = l2.getAreaBorderWidth()*
                                composite.getEditor().getZoom();
                float layer2BorderWidthX = layer2BorderWidth/(float)size.getWidth();
                float layer2BorderWidthY = layer2BorderWidth/(float)size.getHeight();

                // If we're looking at the same layer, do nothing
                if(l1.equals(l2))
                    continue;

                // Example for the left-edge test below: on a 1000-pixel-wide composite, x values
                // 0.100 and 0.103 round to 100 and 103. That is a distance of 3, under the
                // tolerance, and the values differ, so ALIGN_LEFT_EDGES is added. Identical
                // values, or a distance of 5 or more, add nothing.
                dx2origin = Math.round(size.getWidth() * vals2.x);
                dy2origin = Math.round(size.getHeight()*vals2.y);
                w2origin = Math.round(size.getWidth() *vals2.width);
                h2origin = Math.round(size.getHeight()*vals2.height);

                // Check for left edge alignment
                if(Math.abs(dx1origin - dx2origin) < SNAP_TOLERANCE &&
                    vals1.x != vals2.x)
                    mods.add(new LayerModOption(l1, l2, ALIGN_LEFT_EDGES));

                // Check for top edge alignment.
                if(Math.abs(dy1origin - dy2origin) < SNAP_TOLERANCE_Y &&
                    vals1.y != vals2.y)
                    mods.add(new LayerModOption(l1, l2, ALIGN_TOP_EDGES));

                // Check for right edge alignment
                if(Math.abs(w1origin - w2origin) < SNAP_TOLERANCE &&
                    vals1.width != vals2.width)
                    mods.add(new LayerModOption(l1,l2, ALIGN_RIGHT_EDGES));

                // Check for bottom edge alignment.
                if(Math.abs(h1origin - h2origin) < SNAP_TOLERANCE_Y &&
                    vals1.height != vals2.height)
                    mods.add(new LayerModOption(l1,l2, ALIGN_BOTTOM_EDGES));

                // Right to left alignment
                if(Math.abs(dx1origin - w2origin) < SNAP_TOLERANCE &&
                    vals1.x != vals2.width)
                    mods.add(new LayerModOption(l1, l2, ALIGN_RIGHT_TO_LEFT));

                // Bottom to top alignment
                if(Math.abs(dy1origin - h2origin) < SNAP_TOLERANCE_Y &&
                    vals1.y != vals2.height)
                    mods.add(new LayerModOption(l1, l2, ALIGN_BOTTOM_TO_TOP));

                // Left border alignment
                double leftDist = Math.abs(dx1origin - layer1BorderWidthX*(float)size.getWidth()/2.0f - 
                                (dx2origin - layer2BorderWidthX*(float)size.getWidth()/2.0f));
                // Border tests shift each edge outward by half that layer's border width, so two
                // layers with different borders can be near on their border lines while their
                // edges are not. Example: edges at 100 and 94 pixels are 6 apart and fail the edge
                // test. With border widths of 10 and 0 pixels, the border lines fall at 95 and 94,
                // a distance of 1, so ALIGN_LEFT_BORDERS is reported. Only an exact zero
                // difference counts as already aligned.
                double leftBorderDiff = vals1.x - layer1BorderWidthX/2 - (
                    vals2.x - layer2BorderWidthX/2);

                if(leftDist < SNAP_TOLERANCE &&
                    leftBorderDiff != 0)
                    mods.add(new LayerModOption(l1, l2, ALIGN_LEFT_BORDERS));

                // Top border alignment
                double topDist = Math.abs(dy1origin - layer1BorderWidthY*(float)size.getHeight()/2.0f - 
                                (dy2origin - layer2BorderWidthY*(float)size.getHeight()/2.0f));
                double topBorderDiff = vals1.y - layer1BorderWidthY/2 - (
                    vals2.y - layer2BorderWidthY/2);

                if(topDist < SNAP_TOLERANCE_Y &&
                    topBorderDiff != 0)
                    mods.add(new LayerModOption(l1, l2, ALIGN_TOP_BORDERS));

                // Right border alignment
                double rightDist = Math.abs(w1origin + layer1BorderWidthX*(float)size.getWidth()/2.0f - 
                                (w2origin + layer2BorderWidthX*(float)size.getWidth()/2.0f));
                // Right and bottom border lines lie half a border width beyond the width or height
                // value, so the half-width is added instead of subtracted.
                double rightBorderDiff = vals1.width + layer1BorderWidthX/2 - (
                    vals2.width + layer2BorderWidthX/2);

                if(rightDist < SNAP_TOLERANCE &&
                    rightBorderDiff != 0)
                    mods.add(new LayerModOption(l1, l2, ALIGN_RIGHT_BORDERS));

                // Bottom border alignment
                double bottomDist = Math.abs(h1origin + layer1BorderWidthY*(float)size.getHeight()/2.0f - 
                                (h2origin + layer2BorderWidthY*(float)size.getHeight()/2.0f));
                double bottomBorderDiff = vals1.height + layer1BorderWidthY/2 - (
                    vals2.height + layer2BorderWidthY/2);


                if(bottomDist < SNAP_TOLERANCE_Y &&
                    bottomBorderDiff != 0)
                    mods.add(new LayerModOption(l1, l2, ALIGN_BOTTOM_BORDERS));

                // Right border to left border alignment
                double leftRightDist = Math.abs(dx1origin - layer1BorderWidthX*(float)size.getWidth()/2.0f - 
                                (w2origin + layer2BorderWidthX*(float)size.getWidth()/2.0f));
                // Cross test of layer 1's left border line against layer 2's right border line;
                // the result depends on which layer is first, and the outer loops try both orders.
                double leftRightBorderDiff = vals1.x - layer1BorderWidthX/2 - (
                    vals2.width + layer2BorderWidthX/2);


                if(leftRightDist < SNAP_TOLERANCE &&
                    leftRightBorderDiff != 0)
                    mods.add(new LayerModOption(l1, l2, ALIGN_RIGHT_BORDER_TO_LEFT));

                // Bottom border to top border alignment
                double topBottomDist = Math.abs(dy1origin - layer1BorderWidthY*(float)size.getHeight()/2.0f - 
                                (h2origin + layer2BorderWidthY*(float)size.getHeight()/2.0f));
                double topBottomBorderDiff = vals1.y - layer1BorderWidthY/2 - (
                    vals2.height + layer2BorderWidthY/2);

                if(topBottomDist < SNAP_TOLERANCE_Y &&
                    topBottomBorderDiff != 0)
                    mods.add(new LayerModOption(l1, l2, ALIGN_BOTTOM_BORDER_TO_TOP));
            }
        }

        // Remove duplicate options
        ArrayList uniques = new ArrayList();
        // Each pair of layers is visited in both orders, so same-side options appear twice.
        // LayerModOption.equals treats swapped layers as equal for those kinds, so contains keeps
        // only the first. Cross-kind options from the two orders test different sides and are both
        // kept when both are found.
        for(int iCount = 0; iCount < mods.size(); iCount++)
        {
            if(!uniques.contains(mods.get(iCount)))
                uniques.add(mods.get(iCount));
        }

        // The order follows the HashMap's key iteration, so the option order, and with it the row
        // order in buildControls, is not tied to the layer list.
        return uniques;
    }

    /**
     * Builds the controls that let the user choose which alignments to apply.
     */
    public void buildControls(ArrayList options)
    {
        // Main grid. The columns are a margin, stretching content, a preferred-width button area
        // and a margin. The rows are a margin, the heading, 250 pixels of help text, the
        // Select/Clear buttons, a 300-pixel option list, the bottom buttons and a margin. The add
        // constraints below use these column,row indices.
        double[][] mainSizes = new double[][] {
            {5, TableLayout.FILL, TableLayout.PREFERRED, 5}, 
            {5, 25, 250, TableLayout.PREFERRED, 300, TableLayout.PREFERRED, 5}
        };
        setLayout(new TableLayout(mainSizes));

        JLabel tempLabel = new JLabel("<html><font size=5><b>Directions");
        add(tempLabel, "1,1");
        tempLabel = null;

        tempLabel = new JLabel("<html>" + 
                                        "To align specific layers at your discretion, select the checkbox next to each <p>" + 
                                        "alignment option you wish to have activated. You may only select one of each set <p>" + 
                                        "of check boxes, with each set being separated by a line. The indented check <p>" + 
                                        "boxes indicate \"secondary\" options, while the non-indented check boxes <p>" + 
                                        "indicate the \"preferred\" options. The preferred option will always be to align <p>" + 
                                        "the borders of a layer. Note that while aligning the border edges of two layers <p>" + 
                                        "is usually preferable, aligning the actual edges of two layers will almost <p>" + 
                                        "always be more exact.<p><p>" + 
                                        "Clicking \"Select All\" will first check all preferred options. Clicking it a <p>" +
                                        "second time will check all secondary options. Clicking it a third time will <p>" + 
                                        "first check all preferred options, and then will additionally check any unpaired <p>" + 
                                        "secondary options. A fourth click will return you to only preferred options <p>" + 
                                        "checked. Clicking \"Clear All\" will always clear any selected check boxes. <p><p>" +
                                        "As you select alignment options, you will be able to see your composite update <p>" + 
                                        "to conform to the options. When you are satisfied with the layers you have <p>" + 
                                        "selected to align, select \"Apply changes and continue.\" If you no longer wish <p>" + 
                                        "to align any layers, simply click \"Cancel changes and continue\" and any checked <p>" + 
                                        "boxes will be deselected, returning the layers to their pre-alignment values.<p><p>"
                                    );
        // The help text spans columns 1 to 2 of row 2 and scrolls within its fixed height.
        add(new JScrollPane(tempLabel), "1,2,2,2");
        tempLabel = null;

        double[][] smallSizes = new double[][] {
            {5, TableLayout.PREFERRED,    5, TableLayout.PREFERRED, 5}, 
            {5, TableLayout.PREFERRED, 5}
        };
        JPanel panTemp = new JPanel();
        panTemp.setLayout(new TableLayout(smallSizes));

        JButton butTemp = new JButton("Select All");
        butTemp.setActionCommand("selectAll");
        butTemp.addActionListener(this);
        panTemp.add(butTemp, "1,1");
        butTemp = null;

        butTemp = new JButton("Clear All");
        butTemp.setActionCommand("clearAll");
        butTemp.addActionListener(this);
        panTemp.add(butTemp, "3,1");
        add(panTemp, "2,3");
        panTemp = null;
        butTemp = null;

        // Prepare for actual options
        ArrayList layers = composite.getLayers();
        optionsPanel = new JPanel();
        // Options grid: column 1 is a 20-pixel indent that only preferred boxes span into, column
        // 2 holds the text, and column 3 is a right margin. The grid starts with two 5-pixel rows,
        // and insertRow below adds each checkbox and separator row between them.
        double[][] optSizes = new double[][] {
            {5, 20, TableLayout.FILL, 20}, 
            {5, 5}
        };
        TableLayout optLayout = new TableLayout(optSizes);
        optionsPanel.setLayout(optLayout);
        JCheckBox box = null;
        String textTemp = "";

        /*
         * Sort the options into preferred (border) and secondary (edge)
         * options, pairing each preferred option with its matching
         * secondary option
         */
        HashMap secondaryToPrimary = new HashMap();
        // Options are sorted in one pass. An edge option (kind 0 to 5) is paired with its border
        // option (kind plus 6) if that border option was already seen; otherwise it is queued as
        // secondary. A border option always becomes primary and claims any queued edge option of
        // the matching kind for the same layers. Example: ALIGN_LEFT_EDGES for layers A and B
        // followed by ALIGN_LEFT_BORDERS for A and B leaves one primary with a mapped secondary
        // and an empty secondary list.
        ArrayList primaryButtons = new ArrayList();
        ArrayList secondaryButtons = new ArrayList();
        int curRow = 0;
        for(int iCount = 0; iCount < options.size(); iCount++)
        {
            // Find the primary or secondary button for this option.
            LayerModOption thisOpt = (LayerModOption)options.get(iCount);
            if(thisOpt.alignType < ALIGN_LEFT_BORDERS)
            {
                // Probe for the matching border kind; the list's contains uses
                // LayerModOption.equals, so a fresh object finds an equal entry.
                LayerModOption searchOpt = new LayerModOption(thisOpt.firstLayer,
                                                                thisOpt.secondLayer,
                                                                thisOpt.alignType+6);
                if(primaryButtons.contains(searchOpt))
                {
                    secondaryToPrimary.put(searchOpt, thisOpt);
                }
                else
                {
                    secondaryButtons.add(thisOpt);
                }
            }
            else
            {
                primaryButtons.add(thisOpt);
                LayerModOption searchOpt = new LayerModOption(thisOpt.firstLayer,
                                                                thisOpt.secondLayer,
                                                                thisOpt.alignType-6);
                if(secondaryButtons.contains(searchOpt))
                {
                    secondaryToPrimary.put(thisOpt, searchOpt);
                    // remove uses equals, so it drops the first queued option equal to the probe,
                    // which is the one just mapped.
                    secondaryButtons.remove(searchOpt);
                }
            }
        }

        // Each primary gets a checkbox row, then its paired secondary on an indented row if one
        // was mapped, then a separator. curRow is bumped before every insertRow, so rows are
        // inserted at 1, 2, 3 and so on, ahead of the trailing margin row.
        for(int iCount = 0; iCount < primaryButtons.size(); iCount++)
        {
            ButtonPair pair = new ButtonPair();
            curRow++;
            final LayerModOption choice = (LayerModOption)primaryButtons.get(iCount);
            // The placeholders become the layers' positions in composite.getLayers(); a layer
            // missing from that list would show as -1.
            textTemp = ALIGN_DESCRIPTIONS[choice.alignType];
            textTemp = textTemp.replaceAll("%1", new StringBuffer(String.valueOf(layers.indexOf(choice.firstLayer))).toString());
            textTemp = textTemp.replaceAll("%2", new StringBuffer(String.valueOf(layers.indexOf(choice.secondLayer))).toString());

            box = new JCheckBox(textTemp);
            // An item event fires on any change of state, including changes made in code by Select
            // All, Clear All and ButtonPair, so every selection change links or unlinks the
            // option's nodes.
            box.addItemListener(new ItemListener() {
               public void itemStateChanged(ItemEvent ev)
               {
                  onOptionToggled(choice, ev);
               }
            });

            // Hovering marks both layers of the option in the number overlay, and leaving removes
            // one entry for each, so enter and exit must stay balanced.
            box.addMouseListener(new MouseAdapter() {
               public void mouseEntered(MouseEvent ev)
               {
                  setHighlight(choice, true);
               }

               public void mouseExited(MouseEvent ev)
               {
                  setHighlight(choice, false);
               }
            });

            // Preferred boxes span columns 1 to 2, so they start at the indent column; secondary
            // boxes start in column 2 and appear indented.
            optLayout.insertRow(curRow, TableLayout.PREFERRED);
            optionsPanel.add(box, "1," + curRow + ",2," + curRow);
            preferredBoxes.add(box);

            // Add a check and remove it from the second list, if it's there
            if(secondaryToPrimary.containsKey(choice))
            {
                // The pair is stored under the preferred box now and under the secondary box once
                // it exists. setSecond must follow setFirst, because it registers the pair as a
                // listener on both buttons.
                pair.setFirst(box);
                buttonPairs.put(box, pair);

                curRow++;
                final LayerModOption choice2 = (LayerModOption)secondaryToPrimary.get(choice);
                textTemp = ALIGN_DESCRIPTIONS[choice2.alignType];
                textTemp = textTemp.replaceAll("%1", new StringBuffer(String.valueOf(layers.indexOf(choice2.firstLayer))).toString());
                textTemp = textTemp.replaceAll("%2", new StringBuffer(String.valueOf(layers.indexOf(choice2.secondLayer))).toString());

                box = new JCheckBox(textTemp);
                box.addItemListener(new ItemListener() {
                   public void itemStateChanged(ItemEvent ev)
                   {
                      onOptionToggled(choice2, ev);
                   }
                });

                box.addMouseListener(new MouseAdapter() {
                   public void mouseEntered(MouseEvent ev)
                   {
                      setHighlight(choice2, true);
                   }

                   public void mouseExited(MouseEvent ev)
                   {
                      setHighlight(choice2, false);
                   }
                });

                optLayout.insertRow(curRow, TableLayout.PREFERRED);
                optionsPanel.add(box, "2," + curRow);
                pair.setSecond(box);
                buttonPairs.put(box, pair);
                secondaryBoxes.add(box);
                // Takes this option out of the unpaired list so the loop below does not give it a
                // second checkbox.
                secondaryButtons.remove(choice2);
            }
            // Increment the row count for a separator
            curRow++;
            optLayout.insertRow(curRow, TableLayout.PREFERRED);
            optionsPanel.add(new JSeparator(), "1," + curRow + ",2," + curRow);
        }

        // Remaining secondary options have no border partner. Each gets an indented box and its
        // own separator, with no ButtonPair.
        for(int iCount = 0; iCount < secondaryButtons.size(); iCount++)
        {
            curRow++;

            final LayerModOption choice = (LayerModOption)secondaryButtons.get(iCount);
            textTemp = ALIGN_DESCRIPTIONS[choice.alignType];
            textTemp = textTemp.replaceAll("%1", new StringBuffer(String.valueOf(layers.indexOf(choice.firstLayer))).toString());
            textTemp = textTemp.replaceAll("%2", new StringBuffer(String.valueOf(layers.indexOf(choice.secondLayer))).toString());

            box = new JCheckBox(textTemp);
            box.addItemListener(new ItemListener() {
             public void itemStateChanged(ItemEvent ev)
             {
                onOptionToggled(choice, ev);
             }
            });

            box.addMouseListener(new MouseAdapter() {
               public void mouseEntered(MouseEvent ev)
               {
                  setHighlight(choice, true);
               }

               public void mouseExited(MouseEvent ev)
               {
                  setHighlight(choice, false);
               }
            });

            optLayout.insertRow(curRow, TableLayout.PREFERRED);
            optionsPanel.add(box, "2," + curRow);
            secondaryBoxes.add(box);
            curRow++;
            optLayout.insertRow(curRow, TableLayout.PREFERRED);
            optionsPanel.add(new JSeparator(), "1," + curRow + ",2," + curRow);
        }

        // Horizontal scrolling is turned off, so the option list only scrolls vertically inside
        // its 300-pixel row.
        JScrollPane scroll = new JScrollPane(optionsPanel);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createLoweredBevelBorder());
        add(scroll, "1,4,2,4");

        /*
         * We now add the control buttons to the bottom of the window
         */
        double[][] bottomSizes = new double[][] {
            {TableLayout.FILL, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL}, 
            {5, TableLayout.PREFERRED, 5}
        };
        JPanel panBottom = new JPanel();
        panBottom.setLayout(new TableLayout(bottomSizes));
        JButton butAccept = new JButton("Apply changes and continue");
        JButton butDecline = new JButton("Cancel changes and continue");

        // The continue and cancel commands are handled by actionPerformed, which disposes
        // owningDialog, so setOwningDialog must have been called before either button is pressed.
        butAccept.setActionCommand("continue");
        butAccept.addActionListener(this);
        panBottom.add(butAccept, "1,1");

        butDecline.setActionCommand("cancel");
        butDecline.addActionListener(this);
        panBottom.add(butDecline, "3,1");

        // The c,c suffix centres the button panel in the cell spanning columns 1 to 2 of row 5.
        add(panBottom, "1,5,2,5,c,c");
        // Because the number overlay is installed here, every caller of buildControls must later
        // call restoreGlassPane.
        installGlassPane();
    }

    /**
     * Adds an alignment number panel to the album so that the user will know which
     * layer is which during alignment.
     */
    private void installGlassPane()
    {
        // Sets the composite editor's zoom before the overlay is placed from the layers' screen
        // bounds.
        composite.getEditor().setZoom(1);

        ArrayList layers = composite.getLayers();
        JNumberPanel numPan = new JNumberPanel(layers);
        // The frame's current glass pane is kept so restoreGlassPane can put it back.
        this.savedGlassPane = composite.getEditor().getFrame().getFrame().getGlassPane();
        this.savedGlassPane.setVisible(true);
        numPan.setVisible(true);
        // Swapping the glass pane and then invalidating, validating and repainting the frame makes
        // it lay out and paint with the number overlay.
        composite.getEditor().getFrame().getFrame().setGlassPane(numPan);
        composite.getEditor().getFrame().getFrame().invalidate();
        composite.getEditor().getFrame().getFrame().validate();
        composite.getEditor().getFrame().getFrame().repaint();
    }

    public void restoreGlassPane()
    {
        // Does nothing if the overlay was never installed.
        if(this.savedGlassPane == null)
            return;

        // Assumes the frame's glass pane is still the JNumberPanel set by installGlassPane; any
        // other component there makes this cast throw ClassCastException.
        JNumberPanel numPan = (JNumberPanel)composite.getEditor().getFrame().getFrame().getGlassPane();
        this.savedGlassPane.setVisible(false);
        numPan.setVisible(false);
        composite.getEditor().getFrame().getFrame().setGlassPane(this.savedGlassPane);
        composite.getEditor().getFrame().getFrame().invalidate();
        composite.getEditor().getFrame().getFrame().validate();
        composite.getEditor().getFrame().getFrame().repaint();
    }

    public void setHighlight(LayerModOption choice, boolean active)
    {
        // Only acts while the number overlay is installed. After restoreGlassPane the glass pane
        // is the saved component, and hovering has no effect.
        Component c = composite.getEditor().getFrame().getFrame().getGlassPane();
        if(c instanceof JNumberPanel)
        {
            ((JNumberPanel)c).setLayerSelected(choice.firstLayer, active);
            ((JNumberPanel)c).setLayerSelected(choice.secondLayer, active);
            c.repaint();
        }
    }

    /**
     * Cycle position for Select All. Step 0 checks the preferred boxes, step 1 the secondary
     * boxes, and step 2 every box with pairs resolved to their preferred box, after which it
     * returns to 0. Clear All does not reset it.
     */
    private int selectAllStep = 0;
    public void actionPerformed(ActionEvent ev)
    {
        // Every step first clears all boxes, so each active link is undone through the item
        // listeners before the new set is checked.
        if(ev.getActionCommand().startsWith("selectAll"))
        {
            if(selectAllStep == 0)
            {
                JCheckBox box = null;
                JCheckBox box2 = null;
                for(int iCount = 0; iCount < optionsPanel.countComponents(); iCount++)
                {
                    if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
                        ((JCheckBox)optionsPanel.getComponent(iCount)).setSelected(false);
                }

                for(int iCount = optionsPanel.countComponents()-1; iCount >= 0; iCount--)
                {
                    if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
                    {
                        JCheckBox but = (JCheckBox)optionsPanel.getComponent(iCount);
                        if(preferredBoxes.contains(but))
                            but.setSelected(true);
                        else
                            but.setSelected(false);
                    }
                }
                selectAllStep++;
                return;
            }

            if(selectAllStep == 1)
            {
                JCheckBox box = null;
                JCheckBox box2 = null;
                for(int iCount = 0; iCount < optionsPanel.countComponents(); iCount++)
                {
                    if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
                        ((JCheckBox)optionsPanel.getComponent(iCount)).setSelected(false);
                }

                for(int iCount = optionsPanel.countComponents()-1; iCount >= 0; iCount--)
                {
                    if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
                    {
                        JCheckBox but = (JCheckBox)optionsPanel.getComponent(iCount);
                        if(secondaryBoxes.contains(but))
                            but.setSelected(true);
                        else
                            but.setSelected(false);
                    }
                }
                selectAllStep++;
                return;
            }

            if(selectAllStep == 2)
            {
                JCheckBox box = null;
                JCheckBox box2 = null;
                for(int iCount = 0; iCount < optionsPanel.countComponents(); iCount++)
                {
                    if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
                        ((JCheckBox)optionsPanel.getComponent(iCount)).setSelected(false);
                }

                // Walking backwards visits each pair's secondary box before its preferred box,
                // because the preferred box was added to optionsPanel first. For one pair: the
                // secondary is checked and the pair logic leaves only it checked; then the
                // preferred is checked and the pair logic clears the secondary, leaving only the
                // preferred. Unpaired secondary boxes stay checked.
                for(int iCount = optionsPanel.countComponents()-1; iCount >= 0; iCount--)
                {
                    if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
                    {
                        JCheckBox curBox = (JCheckBox)optionsPanel.getComponent(iCount);
                        curBox.setSelected(true);
                        // setSelected fires no ActionEvent, so ButtonPair's own listener does not
                        // run here, and the one-of-two rule is applied by hand.
                        if(buttonPairs.containsKey(curBox))
                        {
                            ButtonPair pair = (ButtonPair)buttonPairs.get(curBox);
                            if(pair.getButton(1).equals(curBox))
                            {
                                pair.getButton(1).setSelected(false);
                                pair.getButton(2).setSelected(false);
                                pair.getButton(1).setSelected(true);
                            }
                            else
                            {
                                pair.getButton(2).setSelected(false);
                                pair.getButton(1).setSelected(false);
                                pair.getButton(2).setSelected(true);
                            }
                        }
                    }
                }
                selectAllStep = 0;
                return;
            }
        }
        else if(ev.getActionCommand().equals("clearAll"))
        {
            // Each deselection fires an item event that unlinks that option's nodes; once a node
            // loses its last link, it returns to its snapshot value.
            for(int iCount = 0; iCount < optionsPanel.countComponents(); iCount++)
            {
                if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
                    ((JCheckBox)optionsPanel.getComponent(iCount)).setSelected(false);
            }
            return;
        }
        else if(ev.getActionCommand().equals("continue"))
        {
            // Apply keeps the current layer positions; disposing the dialog lets the modal
            // setVisible call in checkAlignment return.
            this.confirmed = true;
            this.owningDialog.dispose();
        }
        else if(ev.getActionCommand().equals("cancel"))
        {
            // Cancel only records the choice. checkAlignment then clears the boxes, and that moves
            // the layers back.
            this.confirmed = false;
            this.owningDialog.dispose();
        }
    }

    /**
     * Turns an option into two AlignmentNode sides, links them when the box is checked or unlinks
     * them when it is unchecked, and then repaints the composite so the moved layers show. Border
     * cases set both sides to SIDE_LEFT_BORDER and fall through into the matching edge case, which
     * adds the edge kind; edge cases start from 0. Example: ALIGN_TOP_BORDERS gives 4 +
     * ALIGN_TOP_EDGES = 5, which is SIDE_TOP_BORDER, while ALIGN_TOP_EDGES alone gives 1,
     * SIDE_TOP.
     */
    protected void onOptionToggled(LayerModOption choice, ItemEvent ev)
    {
        ImageLayer layer1 = choice.firstLayer;
        ImageLayer layer2 = choice.secondLayer;

        AlignmentNode target1 = null;
        AlignmentNode target2 = null;
        int value1 = 0;
        int value2 = 0;

        // Border options use the border sides, which follow the four edge sides
        if(ev.getStateChange() == ItemEvent.SELECTED)
        {
            // The user has checked this alignment option
            switch(choice.alignType)
            {
                case ALIGN_LEFT_BORDERS:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_LEFT_EDGES:
                    value1 += ALIGN_LEFT_EDGES; value2 += ALIGN_LEFT_EDGES;
                    // indexOf matches by layer and side, so the probe node built here finds the
                    // shared node in alignmentNodes. A layer that was not present when the panel
                    // was built would give index -1, and get would throw.
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.connect(target2);
                    break;

                case ALIGN_TOP_BORDERS:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_TOP_EDGES:
                    value1 += ALIGN_TOP_EDGES; value2 += ALIGN_TOP_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.connect(target2);
                    break;

                case ALIGN_RIGHT_BORDERS:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_RIGHT_EDGES:
                    value1 += ALIGN_RIGHT_EDGES; value2 += ALIGN_RIGHT_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.connect(target2);
                    break;

                case ALIGN_BOTTOM_BORDERS:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_BOTTOM_EDGES:
                    value1 += ALIGN_BOTTOM_EDGES; value2 += ALIGN_BOTTOM_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.connect(target2);
                    break;

                case ALIGN_RIGHT_BORDER_TO_LEFT:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_RIGHT_TO_LEFT:
                    // Cross kind: layer 1's left side (0, or 4 with borders) is linked to layer
                    // 2's right side (2, or 6).
                    value1 += ALIGN_LEFT_EDGES; value2 += ALIGN_RIGHT_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.connect(target2);
                    break;

                case ALIGN_BOTTOM_BORDER_TO_TOP:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_BOTTOM_TO_TOP:
                    // Cross kind: layer 1's top side (1, or 5 with borders) is linked to layer 2's
                    // bottom side (3, or 7).
                    value1 += ALIGN_TOP_EDGES; value2 += ALIGN_BOTTOM_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.connect(target2);
                    break;

                // Any other kind links nothing; the repaint below still runs.
                default:
                    break;
            }
        }
        else
        {
            // The user has unchecked this alignment option
            switch(choice.alignType)
            {
                case ALIGN_LEFT_BORDERS:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_LEFT_EDGES:
                    value1 += ALIGN_LEFT_EDGES; value2 += ALIGN_LEFT_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    // Unlinking uses the same side numbers as the cases above, so a check followed
                    // by an uncheck removes exactly the link pair that was added.
                    target1.disconnect(target2);
                    break;

                case ALIGN_TOP_BORDERS:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_TOP_EDGES:
                    value1 += ALIGN_TOP_EDGES; value2 += ALIGN_TOP_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.disconnect(target2);
                    break;

                case ALIGN_RIGHT_BORDERS:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_RIGHT_EDGES:
                    value1 += ALIGN_RIGHT_EDGES; value2 += ALIGN_RIGHT_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.disconnect(target2);
                    break;

                case ALIGN_BOTTOM_BORDERS:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_BOTTOM_EDGES:
                    value1 += ALIGN_BOTTOM_EDGES; value2 += ALIGN_BOTTOM_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.disconnect(target2);
                    break;

                case ALIGN_RIGHT_BORDER_TO_LEFT:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_RIGHT_TO_LEFT:
                    value1 += ALIGN_LEFT_EDGES; value2 += ALIGN_RIGHT_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.disconnect(target2);
                    break;

                case ALIGN_BOTTOM_BORDER_TO_TOP:
                    value1 = AlignmentNode.SIDE_LEFT_BORDER; value2 = AlignmentNode.SIDE_LEFT_BORDER;
                case ALIGN_BOTTOM_TO_TOP:
                    value1 += ALIGN_TOP_EDGES; value2 += ALIGN_BOTTOM_EDGES;
                    target1 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer1, value1, this)));
                    target2 = (AlignmentNode)alignmentNodes.get(alignmentNodes.indexOf(new AlignmentNode(layer2, value2, this)));
                    target1.disconnect(target2);
                    break;

                default:
                    break;
            }
        }

        composite.repaint();
    }

    public void setOwningDialog(JDialog owner)
    {
        this.owningDialog = owner;
    }

    /**
     * Deselects every box, which through the item listeners unlinks every checked option and
     * returns each node to its snapshot value.
     */
    public void clearSelections()
    {
        for(int iCount = 0; iCount < optionsPanel.countComponents(); iCount++)
        {
            if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
                ((JCheckBox)optionsPanel.getComponent(iCount)).setSelected(false);
        }
    }

    /**
     * Does the same as the third Select All step without touching selectAllStep: it checks all
     * preferred boxes and every unpaired secondary box, and leaves paired secondaries unchecked.
     */
    public void selectAllOptions()
    {
       JCheckBox box = null;
       JCheckBox box2 = null;
       for(int iCount = 0; iCount < optionsPanel.countComponents(); iCount++)
       {
           if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
               ((JCheckBox)optionsPanel.getComponent(iCount)).setSelected(false);
       }

       for(int iCount = optionsPanel.countComponents()-1; iCount >= 0; iCount--)
       {
           if(optionsPanel.getComponent(iCount) instanceof JCheckBox)
           {
               JCheckBox curBox = (JCheckBox)optionsPanel.getComponent(iCount);
               curBox.setSelected(true);
               if(buttonPairs.containsKey(curBox))
               {
                   ButtonPair pair = (ButtonPair)buttonPairs.get(curBox);
                   if(pair.getButton(1).equals(curBox))
                   {
                       pair.getButton(1).setSelected(false);
                       pair.getButton(2).setSelected(false);
                       pair.getButton(1).setSelected(true);
                   }
                   else
                   {
                       pair.getButton(2).setSelected(false);
                       pair.getButton(1).setSelected(false);
                       pair.getButton(2).setSelected(true);
                   }
               }
           }
       }
   }

    /**
     * Returns the edge values recorded for the specified layer when this
     * panel was created.
     */
    public AVValues getValues(ImageLayer choice)
    {
        // Returns null for a layer that was not in the composite when this panel was built.
        return (AVValues)valuesByLayer.get(choice);
    }

    /**
     * Checks all of the layers in a composite to ensure that no two borders
     * fall within SNAP_TOLERANCE pixels of each other on the top, right, left,
     * or bottom side. Asks the user if they want to allow all selected chnages
     * or if they want to walk through the changes before deciding.
     */
    public static void checkAlignment(TemplatePanel2 composite)
    {
        // The constructor snapshots the layer bounds now, before anything is moved, and
        // findMisalignments reads that snapshot.
        LayerAlignmentPanel panel = new LayerAlignmentPanel(composite);
        ArrayList mods = panel.findMisalignments();
        // When no near match exists, nothing is shown and the preference below is left unchanged.
        if(mods.size() > 0)
        {
            String message = "<html>Some of your composite's layers are mis-aligned" 
                                + "<p>with each other. How would you like to fix them?" 
                                + "<p><table><tr>" 
                                + "<td><b>Don't Fix</b></td><td> - </td><td>This will continue without fixing</td>" 
                                + "</tr><tr>" 
                                + " <p>" 
                                + "</tr><tr>" 
                                + "<td><b>Fix All</b></td><td> - </td><td>This will automatically fix everything for you.</td>" 
                                + "</tr><td> <p></tr><tr><td><b>Manually Fix</b></td><td> - </td><td>This will show you a screen where you can </td>" +
                                        "</td><tr>" +
                                        "<td></td><td></td><td>see what changes will be made.</td>" +
                                        "</tr>" +
                                        "</table>" +
                                        "<html>";
            String[] options = new String[] {"Fix All", "Manually Fix", "Don't Fix"};
            // The code below reads element 0 as an Integer index into options and element 1 as the
            // Boolean state of the checkbox.
            Object[] results = SwingUtils.showOptionDialogWithCheckbox(
                composite.getEditor().getFrame().getFrame(), message, "Fix alignment problems?",    
                0, 3, 
                null, options, options[0], "Don't show this message again.");

            // Index 0 is Fix All. The controls are built only to create the checkboxes and their
            // listeners, the overlay that buildControls installs is removed at once, and
            // selectAllOptions then checks the preferred set, which moves the layers through the
            // item listeners.
            if(((Integer)results[0]).intValue() == 0)
            {
                // Fix all. Build the panel in the background and hit "All"
                panel.buildControls(mods);

                panel.restoreGlassPane();

                panel.selectAllOptions();
            }
            else if(((Integer)results[0]).intValue() == 1)
            {
                // Manually fix. Show a JDialog with layer controls
                JDialog dialog = new JDialog(composite.getEditor().getFrame().getFrame(), 
                                                                "Select Layers to Align", true);
                // The dialog is attached before buildControls so the Apply and Cancel buttons can
                // dispose it.
                panel.setOwningDialog(dialog);
                panel.buildControls(mods);
                dialog.getContentPane().add(panel);
                dialog.pack();
                dialog.setResizable(false);
                // The dialog is modal, so this call blocks until Apply or Cancel disposes it or it
                // is closed another way.
                dialog.setVisible(true);
                panel.restoreGlassPane();

                // After Cancel every box is cleared, and the item listeners move each layer back
                // to its snapshot value.
                if(!panel.confirmed)
                    panel.clearSelections();
            }
            // The preference is stored for every choice, Don't Fix included. It holds the inverse
            // of the checkbox, so a ticked box stores false.
            composite.getEditor().getPreferences().setPref("SavePrefs", "EnableAlignmentVerification",
                new Boolean(!((Boolean)results[1]).booleanValue()));
        }
    }



    /**
     * Plain copy of a layer's getMaxBounds at construction time. The panel's stored copies serve
     * as the pre-alignment reference, and setEdgeValue builds a fresh one to keep the other three
     * sides as they are.
     */
    public static class AVValues
    {
        public double x = 0;
        public double y = 0;
        public double width = 0;
        public double height = 0;

        public AVValues(ImageLayer layer)
        {
            Rectangle2D sizes = layer.getMaxBounds();
            this.x = sizes.getX();
            this.y = sizes.getY();
            this.width = sizes.getWidth();
            this.height = sizes.getHeight();
        }
    }

    /**
     * One proposed alignment of a given kind between two layers; its equals is what
     * ArrayList.contains and remove use throughout findMisalignments and buildControls.
     */
    public static class LayerModOption
    {
        public ImageLayer firstLayer = null;
        public ImageLayer secondLayer = null;
        public int alignType = -1;

        public LayerModOption(ImageLayer firstLayer, ImageLayer secondLayer,
                        int alignmentType)
        {
            this.firstLayer = firstLayer;
            this.secondLayer = secondLayer;
            this.alignType = alignmentType;
        }

        /**
         * Gives only the kind number, without the layers.
         */
        public String toString()
        {
            return new StringBuffer().append(alignType).toString();
        }

        /**
         * Two options are equal when the kind and both layers match in order. For the same-side
         * kinds 0 to 3 and 6 to 9 they are also equal with the layers swapped, since
         * left-with-left for A and B is the same pairing as for B and A. Cross kinds 4, 5, 10 and
         * 11 stay order-sensitive. This option's layers must be non-null.
         */
        public boolean equals(Object o)
        {
            if(!(o instanceof LayerModOption))
                return false;
            boolean retValue = true;

            LayerModOption other = (LayerModOption)o;
            if(this.alignType != other.alignType)
                retValue = false;

            if(!this.firstLayer.equals(other.firstLayer))
                retValue = false;

            if(!this.secondLayer.equals(other.secondLayer))
                retValue = false;

            // Same-side alignments are equal regardless of the layer order
            if((this.alignType >= ALIGN_LEFT_EDGES && this.alignType <= ALIGN_BOTTOM_EDGES)
                || (this.alignType >= ALIGN_LEFT_BORDERS && this.alignType <= ALIGN_BOTTOM_BORDERS))
            {
                if(this.alignType == other.alignType &&
                    this.firstLayer.equals(other.secondLayer) &&
                    this.secondLayer.equals(other.firstLayer))
                {
                    return true;
                }
            }

            return retValue;
        }
    }

    /**
     * Lets at most one of two checkboxes stay checked after a user click. It listens for
     * ActionEvents, which setSelected calls in code do not fire, so code that selects boxes must
     * apply the same rule itself.
     */
    public static class ButtonPair implements ActionListener
    {
        private JToggleButton firstButton = null;
        private JToggleButton secondButton = null;

        public void setFirst(JToggleButton firstButton)
        {
            this.firstButton = firstButton;
        }
        
        /**
         * Must be called after setFirst, because it registers this pair on both buttons; until it
         * runs, neither button has the pair as a listener.
         */
        public void setSecond(JToggleButton secondButton)
        {
            this.secondButton = secondButton;
            this.firstButton.addActionListener(this);
            this.secondButton.addActionListener(this);
        }

        /**
         * 1 gives the preferred box and 2 the secondary box; any other number gives null.
         */
        public JToggleButton getButton(int which)
        {
            if(which == 1)
                return this.firstButton;
            if(which == 2)
                return this.secondButton;
            return null;
        }

        /**
         * Only a click that leaves the source checked does anything. Both boxes are cleared before
         * the source is checked again, so through their item listeners the other option is
         * unlinked and the source option is unlinked and relinked. Unchecking a box leaves its
         * partner alone.
         */
        public void actionPerformed(ActionEvent ev)
        {
            JToggleButton source = (JToggleButton)ev.getSource();
            if(source.isSelected())
            {
                if(source == firstButton)
                {
                    firstButton.setSelected(false);
                    secondButton.setSelected(false);
                    firstButton.setSelected(true);
                }
                else
                {
                    secondButton.setSelected(false);
                    firstButton.setSelected(false);
                    secondButton.setSelected(true);
                }
            }
        }
    }

    /**
     * Glass-pane overlay that draws each layer's index in a white disc at the layer's top-left
     * corner, ringed in green while the layer is in selectedLayers and in black otherwise.
     */
    public static class JNumberPanel extends JComponent
    {
        ArrayList layers = null;
        /**
         * Layers to ring in green. setLayerSelected adds or removes one entry at a time, so a
         * layer stays green while any entry for it remains.
         */
        ArrayList selectedLayers = null;

        public JNumberPanel(ArrayList layers)
        {
            super();
            this.layers = layers;
            this.selectedLayers = new ArrayList();
        }

        public void setLayerSelected(ImageLayer layer, boolean selected)
        {
            if(selected)
                this.selectedLayers.add(layer);
            else
                this.selectedLayers.remove(layer);
        }

        /**
         * Converts each layer's screen bounds into frame coordinates by adding the canvas's
         * on-screen position and subtracting the frame's. getLocationOnScreen throws if the canvas
         * or frame is not showing.
         */
        public void paintComponent(Graphics g)
        {
            Graphics2D g2d = (Graphics2D)g;

            int layerX = 0, layerY = 0, x = 0, y = 0;
            for(int iCount = 0; iCount < layers.size(); iCount++)
            {
                layerX = (int)((ImageLayer)layers.get(iCount)).getScreenBounds().getX();
                layerY = (int)((ImageLayer)layers.get(iCount)).getScreenBounds().getY();
                // Example: a layer at x 30, on a canvas whose screen x is 200, in a frame whose
                // screen x is 150, is drawn at x 80 on the overlay.
                x = layerX + 
                (int)((ImageLayer)layers.get(iCount)).getCanvas().getLocationOnScreen().getX() - 
                (int)((ImageLayer)layers.get(iCount)).getCanvas().getEditor().getFrame().getFrame().getLocationOnScreen().getX();
                y = layerY +
                (int)((ImageLayer)layers.get(iCount)).getCanvas().getLocationOnScreen().getY() -
                (int)((ImageLayer)layers.get(iCount)).getCanvas().getEditor().getFrame().getFrame().getLocationOnScreen().getY();

                if(SystemPreferences.isMacOs)
                {
                    y -= 18;
                    x = x+2;
                }

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                                        RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                        RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                                        RenderingHints.VALUE_RENDER_QUALITY);

                // When selected, a 44-pixel green disc starting 2 pixels up and to the left leaves
                // a 2-pixel green ring around the 40-pixel white disc; otherwise a 42-pixel black
                // disc leaves a 1-pixel ring.
                if(this.selectedLayers.contains((ImageLayer)layers.get(iCount)))
                {
                    g2d.setColor(Color.GREEN);
                    g2d.fillOval(x-2, y-2, 44, 44);
                }
                else
                {
                    g2d.setColor(Color.BLACK);
                    g2d.fillOval(x-1, y-1, 42, 42);
                }
                g2d.setColor(Color.WHITE);
                g2d.fillOval(x, y, 40, 40);
                g2d.setColor(Color.BLACK);
                g2d.setFont(new Font("paint", Font.BOLD, 20));
                // The label is the layer's index in the list, the same number buildControls puts
                // into the option texts.
                g2d.drawString(new StringBuffer(String.valueOf(iCount)).toString(), x+15, y+28);
            }
        }
    }

    /**
     * One side of one layer, as a node in an undirected graph; linked nodes form a group whose
     * members are all set to one shared value. The left, top, right and bottom sides use the
     * layer's x, y, width and height fields, and the border sides use the same fields offset by
     * half the layer's border width.
     */
    public static class AlignmentNode
    {
        /**
         * Edge sides 0 to 3 equal the panel's ALIGN_LEFT_EDGES to ALIGN_BOTTOM_EDGES, and each
         * border side is its edge side plus SIDE_LEFT_BORDER; onOptionToggled depends on both.
         */
        public static final int SIDE_LEFT = 0;
        public static final int SIDE_TOP = 1;
        public static final int SIDE_RIGHT = 2;
        public static final int SIDE_BOTTOM = 3;
        public static final int SIDE_LEFT_BORDER = 4;
        public static final int SIDE_LEFT_BORDER_ALIAS = 0x04;
        public static final int SIDE_TOP_BORDER = 5;
        public static final int SIDE_RIGHT_BORDER = 6;
        public static final int SIDE_BOTTOM_BORDER = 7;
        /**
         * Nodes per layer; the panel constructor builds one for each side number below this.
         */
        public static final int SIDE_COUNT = 8;

        public ImageLayer layer = null;
        public int side = -1;
        /**
         * Adjacency list. Each link is stored on both nodes, and the same neighbour can appear
         * more than once.
         */
        public LinkedList linkedNodes = null;
        /**
         * Gives access to the snapshot values and to the composite's layer order used by
         * findEarliestVisited.
         */
        private LayerAlignmentPanel owner = null;

        public AlignmentNode(ImageLayer layer, int side, LayerAlignmentPanel owner)
        {
            this.layer = layer;
            this.side = side;
            this.owner = owner;
            this.linkedNodes = new LinkedList();
        }

        /**
         * Adds the link in both directions. Only if the two nodes were in separate groups is every
         * node of the merged group set to the snapshot value of its earliest node; if they were
         * already joined, their values agree and nothing moves. Example: linking B's left side to
         * A's left side, with A first in the layer list, moves B's left side to A's original left.
         */
        public void connect(AlignmentNode other)
        {
            // Must be checked before the links are added, since afterwards the two nodes are
            // always connected.
            boolean alreadyConnected = isConnected(this, other);

            this.linkedNodes.add(other);
            other.linkedNodes.add(this);

            if(!alreadyConnected)
            {
                AlignmentNode earliest = findEarliest(this);
                propagateEdge(earliest.getTargetEdgeValue(), earliest);
            }
        }

        /**
         * Removes one link in each direction. If the nodes are still joined through other links
         * nothing moves; otherwise each of the two resulting groups is reset to the snapshot value
         * of its own earliest node, so a node left with no links returns to its own original
         * value.
         */
        public void disconnect(AlignmentNode other)
        {
            this.linkedNodes.remove(other);
            other.linkedNodes.remove(this);

            if(!isConnected(this, other))
            {
                AlignmentNode earliest = findEarliest(this);
                propagateEdge(earliest.getTargetEdgeValue(), earliest);

                earliest = findEarliest(other);
                propagateEdge(earliest.getTargetEdgeValue(), earliest);
            }
        }

        /**
         * Moves this node's side of the layer to value, in the units of getMaxBounds, and leaves
         * the other three fields as they currently are. For a border side, value is the border
         * line, so the edge is placed half a border width inward. Example: a left-border value of
         * 0.095 with a border fraction of 0.01 sets x to 0.1.
         */
        public void setEdgeValue(double value)
        {
            Dimension size = layer.getCanvas().getSize();
            double borderWidth = 0;
            double borderWidth_W = 0;
            double borderWidth_H = 0;
            borderWidth = layer.getAreaBorderWidth()*
                                    layer.getCanvas().getEditor().getZoom();
            // The border width goes through the canvas's scaleToHeight before being divided by the
            // canvas width or height. getTargetEdgeValue computes it the same way, so a border
            // value read there and written here lands on the same edge.
            borderWidth_W = (double)layer.getCanvas().scaleToHeight((float)borderWidth)/
                                    size.getWidth();
            borderWidth_H = (double)layer.getCanvas().scaleToHeight((float)borderWidth)/
                                    size.getHeight();
            // A fresh snapshot of the current bounds, not the panel's stored one, so sides moved
            // by other groups are kept.
            AVValues values = new AVValues(layer);

            if(side == SIDE_LEFT)
            {
                layer.setPosition(new Rectangle2D.Double(value, values.y, values.width, values.height));
            }
            else if(side == SIDE_TOP)
            {
                layer.setPosition(new Rectangle2D.Double(values.x, value, values.width, values.height));
            }
            else if(side == SIDE_RIGHT)
            {
                layer.setPosition(new Rectangle2D.Double(values.x, values.y, value, values.height));
            }
            else if(side == SIDE_BOTTOM)
            {
                layer.setPosition(new Rectangle2D.Double(values.x, values.y, values.width, value));
            }
            else if(side == SIDE_LEFT_BORDER)
            {
                layer.setPosition(new Rectangle2D.Double(value+borderWidth_W/2.0, values.y, values.width, values.height));
            }
            else if(side == SIDE_TOP_BORDER)
            {
                layer.setPosition(new Rectangle2D.Double(values.x, value+borderWidth_H/2.0, values.width, values.height));
            }
            else if(side == SIDE_RIGHT_BORDER)
            {
                layer.setPosition(new Rectangle2D.Double(values.x, values.y, value-borderWidth_W/2.0, values.height));
            }
            else if(side == SIDE_BOTTOM_BORDER)
            {
                layer.setPosition(new Rectangle2D.Double(values.x, values.y, values.width, value-borderWidth_H/2.0));
            }
        }

        /**
         * Current position of this side, read from the layer's bounds as they are now; border
         * sides are offset by half the border width divided by the canvas width or height.
         */
        public double getEdgeValue()
        {
            Dimension size = layer.getCanvas().getSize();
            double value = 0;
            double borderWidth = layer.getAreaBorderWidth()*
                                    layer.getCanvas().getEditor().getZoom();
            double borderWidth_W = borderWidth/(double)((float)size.getWidth());
            double borderWidth_H = borderWidth/(double)((float)size.getHeight());
            Rectangle2D bounds = layer.getMaxBounds();

            if(side == SIDE_LEFT)
            {
                value = bounds.getX();
            }
            else if(side == SIDE_TOP)
            {
                value = bounds.getY();
            }
            else if(side == SIDE_RIGHT)
            {
                value = bounds.getWidth();
            }
            else if(side == SIDE_BOTTOM)
            {
                value = bounds.getHeight();
            }
            else if(side == SIDE_LEFT_BORDER)
            {
                value = bounds.getX() - (borderWidth_W/2.0);
            }
            else if(side == SIDE_TOP_BORDER)
            {
                value = bounds.getY() - (borderWidth_H/2.0);
            }
            else if(side == SIDE_RIGHT_BORDER)
            {
                value = bounds.getWidth() + (borderWidth_W/2.0);
            }
            else if(side == SIDE_BOTTOM_BORDER)
            {
                value = bounds.getHeight() + (borderWidth_H/2.0);
            }

            return value;
        }

        /**
         * The value a group is aligned to when this node is its earliest. It is the side position
         * from the snapshot taken when the panel was built, so repeated links and unlinks always
         * start from the original layout rather than from positions already moved.
         */
        public double getTargetEdgeValue()
        {
            Dimension size = layer.getCanvas().getSize();
            double value = 0;
            double borderWidth = layer.getAreaBorderWidth()*
                                    layer.getCanvas().getEditor().getZoom();
            double borderWidth_W = (double)layer.getCanvas().scaleToHeight((float)borderWidth)/
                                    size.getWidth();
            double borderWidth_H = (double)layer.getCanvas().scaleToHeight((float)borderWidth)/
                                    size.getHeight();
            // The stored snapshot, not the layer's current bounds.
            AVValues values = owner.getValues(layer);

            if(side == SIDE_LEFT)
            {
                value = values.x;
            }
            else if(side == SIDE_TOP)
            {
                value = values.y;
            }
            else if(side == SIDE_RIGHT)
            {
                value = values.width;
            }
            else if(side == SIDE_BOTTOM)
            {
                value = values.height;
            }
            else if(side == SIDE_LEFT_BORDER)
            {
                value = values.x - (borderWidth_W/(double)2);
            }
            else if(side == SIDE_TOP_BORDER)
            {
                value = values.y - (borderWidth_H/(double)2);
            }
            else if(side == SIDE_RIGHT_BORDER)
            {
                value = values.width + (borderWidth_W/(double)2);
            }
            else if(side == SIDE_BOTTOM_BORDER)
            {
                value = values.height + (borderWidth_H/(double)2);
            }

            return value;
        }

        /**
         * Nodes are equal when layer and side match. This lets onOptionToggled find the shared
         * instance with a probe node, and it is what the visited lists and LinkedList.remove
         * compare with.
         */
        public boolean equals(Object other)
        {
            if(!(other instanceof AlignmentNode))
                return false;

            AlignmentNode node = (AlignmentNode)other;
            if(layer.equals(node.layer) && side == node.side)
                return true;
            else
                return false;
        }

        /**
         *  Recursively visits this node and any linked nodes, setting the specified
         * edge to have the specified value.
         */
        public static void propagateEdge(double value, AlignmentNode node)
        {
            // Each call starts its own visited list, so the walk stops at nodes it has already set
            // even when the links form cycles.
            propagateEdgeTo(value, node, new ArrayList());
        }

        public static void propagateEdgeTo(double value, AlignmentNode node, ArrayList visited)
        {
            visited.add(node);
            // Every node in the group gets the same value, and each node's setEdgeValue applies it
            // to its own layer and side, so layers with different border widths end up with their
            // border lines at the same value.
            node.setEdgeValue(value);

            for(int iCount = 0; iCount < node.linkedNodes.size(); iCount++)
            {
                if(!visited.contains(node.linkedNodes.get(iCount)))
                    propagateEdgeTo(value, (AlignmentNode)node.linkedNodes.get(iCount), visited);
            }
        }

        /**
         *  Recursively visits linked nodes, returning the node whose layer comes first
         * in the composite's list of layers.
         */
        public static AlignmentNode findEarliest(AlignmentNode node)
        {
            return findEarliestVisited(node, new ArrayList());
        }

        /**
         * Depth-first walk over the group that keeps the node whose layer has the lowest index in
         * the composite's layer list; on a tie, the node found first is kept. Example: a group
         * over layers with indices 3, 1 and 2 returns the node on layer 1.
         */
        public static AlignmentNode findEarliestVisited(AlignmentNode node, ArrayList visited)
        {
            visited.add(node);
            AlignmentNode curEarliest = node;
            AlignmentNode nodeBelow = null;

            for(int iCount = 0; iCount < node.linkedNodes.size(); iCount++)
            {
                if(!visited.contains(node.linkedNodes.get(iCount)))
                {
                    nodeBelow = findEarliestVisited((AlignmentNode)node.linkedNodes.get(iCount), visited);
                    if(nodeBelow.owner.composite.getLayers().indexOf(nodeBelow.layer) <
                        curEarliest.owner.composite.getLayers().indexOf(curEarliest.layer))
                    {
                        curEarliest = nodeBelow;
                    }
                }
            }

            return curEarliest;
        }

        /**
         *  Returns true if one of the nodes specified is reachable by any number of hops from the other.
         */
        public static boolean isConnected(AlignmentNode node, AlignmentNode other)
        {
            return isConnectedVisited(node, other, new ArrayList());
        }

        /**
         * Depth-first search that marks each node before testing its neighbours and stops looping
         * once a path is found. A node with no links always gives false.
         */
        public static boolean isConnectedVisited(AlignmentNode node, AlignmentNode other, ArrayList visited)
        {
            visited.add(node);
            boolean retVal = false;

            for(int iCount = 0; iCount < node.linkedNodes.size() && !retVal; iCount++)
            {
                if(!visited.contains(node.linkedNodes.get(iCount)))
                {
                    if(node.linkedNodes.get(iCount).equals(other))
                        retVal = true;
                    else
                        retVal = isConnectedVisited((AlignmentNode)node.linkedNodes.get(iCount), other, visited);
                }
            }

            return retVal;
        }
    }
}
