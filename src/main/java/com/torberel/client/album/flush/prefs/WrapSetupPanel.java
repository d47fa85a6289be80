/*
 * Builds a settings page for making gallery wrap templates. The user enters a template name and
 * group, canvas and wrapped-area sizes in inches, a default print size and the text for the
 * wrapped sides. Each edit of the four size fields repaints a preview that scales the canvas to
 * fit its box and overlays the layers from BorderedExporter.createWrapLayers. Generate Template
 * passes the same values to a BorderedExporter and renders it, and shows any exception in an error
 * dialog. buildUI must run before any handler, because the handlers use the components it creates.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.gen.BorderedExporter;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SystemPreferences;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import info.clearthought.layout.TableLayout;

public class WrapSetupPanel extends TitledPrefsPanel implements ActionListener, DocumentListener
{
  private static final String DEFAULT_WRAP_TEXT = "Wrapped Area";

  /**
   * Each sub-panel uses this as the width of its first column, so the labels on the left line up
   * across sections.
   */
  private static final int FIELD_WIDTH = SystemPreferences.isMacOs
    ? 160
    : 130;

  private static final int GAP = 10;
  private static final int PADDING = 2;

  private JTextField nameField = null;
  private JComboBox groupBox = null;

  private JTextField canvasWidthField = null;
  private JTextField canvasHeightField = null;
  private JTextField wrapWidthField = null;
  private JTextField wrapHeightField = null;

  private JTextField topField = null;
  private JTextField bottomField = null;
  private JTextField leftField = null;
  private JTextField rightField = null;
  private JCheckBox sameTextCheck = null;

  private JComboBox printSizeBox = null;
  private JButton generateButton = null;
  private JPanel previewPanel = null;
  private JButton helpButton = null;

  private List printSizes = null;
  private List groups = null;

  private Window owner = null;

  public WrapSetupPanel(List printSizes, List groups)
  {
    this.printSizes = printSizes;
    this.groups = groups;
  }

  public void buildUI(Window owner)
  {
    this.owner = owner;

    double padDouble = PADDING;
    double fillDouble = TableLayout.FILL;
    double prefDouble = TableLayout.PREFERRED;

    // GAP / 2 is integer division, so 10 / 2 gives 5 before it is widened to a double.
    double margin = GAP / 2;
    double vGap = GAP / 2;

    // The columns are a 5-pixel margin, a filling content column and a help column at preferred
    // width. Row 0 has zero height, and content sits in rows 1, 3, 5, 7, 9 and 11. Row 10 fills,
    // so extra height falls between the preview and the footnote.
    double[][] size =
    {
      { margin, fillDouble, prefDouble },
      { 0, prefDouble, vGap + 1, prefDouble, padDouble, prefDouble, vGap, prefDouble, padDouble + 1, prefDouble, fillDouble, prefDouble }
    };

    setLayout(new TableLayout(size));

    helpButton = new JButton(ResourceLoader.loadImageIcon("help-tool.png"));
    helpButton.setBorderPainted(false);
    helpButton.setContentAreaFilled(false);
    helpButton.setToolTipText("Help");
    helpButton.addActionListener(this);
    helpButton.setOpaque(false);

    double[][] helpSize =
    {
      { fillDouble },
      { fillDouble }
    };

    JPanel helpPanel = new JPanel(new TableLayout(helpSize));
    helpPanel.add(helpButton, "0,0,r,t");

    // The help panel spans rows 0 to 1 of the last column. Because row 0 has no height, the button
    // sits beside the template section, pinned to the top right by its own layout.
    add(helpPanel, "2,0,2,1");
    add(buildTemplatePanel(), "1,1");
    add(buildCanvasPanel(), "1,3");
    add(buildPrintSizePanel(), "1,5");
    add(buildWrapPanel(), "1,7");
    add(buildButtonPanel(), "1,9");
    // The asterisk ties this footnote to the Default Print Size label.
    add(new JLabel("<html>* <strong>= required for ordering"), "1,11");
  }

  public void loadValues()
  {
    nameField = null;
    groupBox = null;

    canvasWidthField = null;
    canvasHeightField = null;
    wrapWidthField = null;
    wrapHeightField = null;

    topField = null;
    bottomField = null;
    leftField = null;
    rightField = null;
    sameTextCheck = null;

    printSizeBox = null;
    generateButton = null;
    previewPanel = null;
    helpButton = null;
  }

  private JPanel buildTemplatePanel()
  {
    double fillDouble = TableLayout.FILL;
    double prefDouble = TableLayout.PREFERRED;

    double[][] size =
    {
      { FIELD_WIDTH, GAP, prefDouble, fillDouble },
      { prefDouble, PADDING + 1, prefDouble }
    };

    JPanel panel = new JPanel(new TableLayout(size));

    nameField = new JTextField();
    groupBox = createGroupBox();

    panel.add(new JLabel("Template Name:", JLabel.LEFT), "0,0");
    panel.add(nameField, "2,0");

    panel.add(new JLabel("Template Group:", JLabel.LEFT), "0,2");
    panel.add(groupBox, "2,2");

    return panel;
  }

  private JPanel buildCanvasPanel()
  {
    double fillDouble = TableLayout.FILL;
    double prefDouble = TableLayout.PREFERRED;

    // This 20-pixel width is used as the horizontal gap on both sides of the "x" column.
    double vGapWide = GAP * 2;

    // Rows 0 and 4 hold the canvas and wrap fields, rows 2 and 6 hold the W and H captions under
    // them, and row 3 fills.
    double[][] size =
    {
      { FIELD_WIDTH, GAP, prefDouble, vGapWide, prefDouble, vGapWide, prefDouble, fillDouble },
      { prefDouble, 1, prefDouble, fillDouble, prefDouble, 1, prefDouble }
    };

    JPanel panel = new JPanel(new TableLayout(size));

    // Each size field registers this panel as its document listener, so typing in any of them
    // repaints the preview.
    canvasWidthField = createNumberField();
    canvasHeightField = createNumberField();
    wrapWidthField = createNumberField();
    wrapHeightField = createNumberField();

    panel.add(new JLabel("Canvas Size (in):", JLabel.LEFT), "0,0");
    panel.add(canvasWidthField, "2,0");
    panel.add(new JLabel("x", JLabel.CENTER), "4,0");
    panel.add(canvasHeightField, "6,0");

    panel.add(new JLabel("W", JLabel.CENTER), "2,2");
    panel.add(new JLabel("H", JLabel.CENTER), "6,2");

    panel.add(new JLabel("Wrapped Area (in):", JLabel.LEFT), "0,4");
    panel.add(wrapWidthField, "2,4");
    panel.add(new JLabel("x", JLabel.CENTER), "4,4");
    panel.add(wrapHeightField, "6,4");

    panel.add(new JLabel("W", JLabel.CENTER), "2,6");
    panel.add(new JLabel("H", JLabel.CENTER), "6,6");

    return panel;
  }

  private JPanel buildWrapPanel()
  {
    double prefDouble = TableLayout.PREFERRED;
    double fillDouble = TableLayout.FILL;

    double[][] size =
    {
      { FIELD_WIDTH, GAP, prefDouble, GAP, prefDouble },
      { prefDouble, fillDouble, prefDouble, fillDouble, prefDouble, fillDouble, prefDouble, fillDouble, prefDouble }
    };

    JPanel panel = new JPanel(new TableLayout(size));

    int fieldLength = SystemPreferences.isMacOs
      ? 20
      : 25;

    topField = new JTextField(DEFAULT_WRAP_TEXT, fieldLength);
    bottomField = new JTextField(DEFAULT_WRAP_TEXT, fieldLength);
    leftField = new JTextField(DEFAULT_WRAP_TEXT, fieldLength);
    rightField = new JTextField(DEFAULT_WRAP_TEXT, fieldLength);

    JLabel bottomLabel = new JLabel("Bottom");
    JLabel leftLabel = new JLabel("Left");
    JLabel rightLabel = new JLabel("Right");

    sameTextCheck = new JCheckBox("Use same text for all sides", false);
    // When checked, this disables the bottom, left and right fields and greys their labels,
    // leaving only the top text active.
    sameTextCheck.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        boolean enabled = (e.getStateChange() != ItemEvent.SELECTED);

        bottomField.setEnabled(enabled);
        leftField.setEnabled(enabled);
        rightField.setEnabled(enabled);

        Color newColor = (enabled)
          ? Color.BLACK
          : Color.GRAY;

        bottomLabel.setForeground(newColor);
        leftLabel.setForeground(newColor);
        rightLabel.setForeground(newColor);
      }
    });

    // The box was built unchecked and the listener is already attached, so this change from false
    // to true fires it. The other three fields therefore start disabled.
    sameTextCheck.setSelected(true);

    panel.add(new JLabel("Text for Wrapped Areas:", JLabel.LEFT), "0,0");

    panel.add(new JLabel("Top", JLabel.LEADING), "2,0");
    panel.add(topField, "4,0");

    panel.add(bottomLabel, "2,2");
    panel.add(bottomField, "4,2");

    panel.add(leftLabel, "2,4");
    panel.add(leftField, "4,4");

    panel.add(rightLabel, "2,6");
    panel.add(rightField, "4,6");

    panel.add(sameTextCheck, "4,8");

    return panel;
  }

  private JPanel buildPrintSizePanel()
  {
    double fillDouble = TableLayout.FILL;
    double prefDouble = TableLayout.PREFERRED;

    double[][] size =
    {
      { FIELD_WIDTH, GAP, prefDouble },
      { fillDouble }
    };

    JPanel panel = new JPanel(new TableLayout(size));

    printSizeBox = createPrintSizeBox();

    panel.add(new JLabel("<html>Default Print Size*:", JLabel.LEFT), "0,0");
    panel.add(printSizeBox, "2,0");

    return panel;
  }

  private JPanel buildButtonPanel()
  {
    double padDouble = PADDING;
    double fillDouble = TableLayout.FILL;
    double prefDouble = TableLayout.PREFERRED;

    // The preview cell is fixed at 150 by 125 pixels.
    int previewWidth = 150;
    int previewHeight = 125;

    generateButton = new JButton("Generate Template");
    generateButton.addActionListener(this);

    double halfExtraWidth = 0;
    // If the button is 190 pixels wide, extraWidth is 40 and each side column gets 20. The button
    // spans columns 1 to 3 and so gets its full width, while the preview stays 150 wide and
    // centred. If the button is narrower than 150, the side columns are 0.
    double extraWidth = generateButton.getPreferredSize().getWidth() - previewWidth;

    if (extraWidth > 0)
    {
      halfExtraWidth = extraWidth / 2;
    }

    double[][] size =
    {
      { fillDouble, halfExtraWidth, previewWidth, halfExtraWidth, fillDouble },
      { prefDouble, fillDouble, previewHeight, padDouble, prefDouble }
    };

    JPanel panel = new JPanel(new TableLayout(size));

    previewPanel = createPreviewPanel();

    panel.add(new JLabel("Preview", JLabel.CENTER), "1,0,3,0");
    panel.add(previewPanel, "2,2");

    panel.add(generateButton, "1,4,3,4");

    return panel;
  }

  private JTextField createNumberField()
  {
    // Each field is 3 columns wide with centred text.
    JTextField field = new JTextField(3);
    field.setHorizontalAlignment(JTextField.CENTER);
    field.getDocument().addDocumentListener(this);

    return field;
  }

  private JComboBox createGroupBox()
  {
    JComboBox box = new JComboBox();
    // "None" is a String, so getSelectedGroup returns null when it is chosen.
    box.addItem("None");

    for (Iterator i = groups.iterator(); i.hasNext();)
    {
      box.addItem(i.next());
    }

    return box;
  }

  private JComboBox createPrintSizeBox()
  {
    JComboBox box = new JComboBox();
    // As with groups, choosing "None" makes getSelectedPrintSize return null.
    box.addItem("None");

    for (Iterator i = printSizes.iterator(); i.hasNext();)
    {
      box.addItem(i.next());
    }

    return box;
  }

  private JPanel createPreviewPanel()
  {
    JPanel panel = new JPanel()
    {
      // super.paint draws the light grey background first. The white canvas is drawn only when
      // both canvas sizes are positive, and the wrap layers only when both wrap sizes are positive
      // too.
      public void paint(Graphics g)
      {
        super.paint(g);

        Rectangle2D bounds = computeWrapBounds();

        if (bounds != null)
        {
          fillCanvas(g, bounds);

          Dimension wrapSize = computeWrapSize(bounds);

          if (wrapSize != null)
          {
            drawWrapLayers(g, bounds, wrapSize);
          }
        }
      }

      private Rectangle2D computeWrapBounds()
      {
        Rectangle2D bounds = null;

        double canvasWidth = getCanvasWidth(WrapSetupPanel.this);
        double canvasHeight = getCanvasHeight(WrapSetupPanel.this);

        // Blank, non-numeric, zero or negative canvas sizes give null bounds, so only the grey
        // background is shown.
        if ((canvasWidth > 0) && (canvasHeight > 0))
        {
          Insets insets = getInsets();
          Dimension size = getSize();

          double panelWidth = size.getWidth() - (insets.left + insets.right);
          double panelHeight = size.getHeight() - (insets.top + insets.bottom);

          double panelRatio = panelWidth / panelHeight;
          double canvasRatio = canvasWidth / canvasHeight;

          // The canvas is fitted to the panel with its aspect ratio kept. If the panel is 150x125
          // with a 1-pixel border, the inner area is 148x123. A 20x10 canvas then takes the second
          // branch: factor 7.4, height 74, extraHeight 49, so the bounds are x 1, y 25.5, width
          // 148, height 74.
          if (panelRatio > canvasRatio)
          {
            double factor = panelHeight / canvasHeight;
            double adjustedWidth = canvasWidth * factor;
            double extraWidth = panelWidth - adjustedWidth;

            bounds = new Rectangle2D.Double(
              insets.left + (extraWidth / 2), insets.top,
              panelWidth - extraWidth, panelHeight);
          }
          else if (panelRatio < canvasRatio)
          {
            double factor = panelWidth / canvasWidth;
            double adjustedHeight = canvasHeight * factor;
            double extraHeight = panelHeight - adjustedHeight;

            bounds = new Rectangle2D.Double(
              insets.left, insets.top + (extraHeight / 2),
              panelWidth, panelHeight - extraHeight);
          }
          else
          {
            bounds = new Rectangle2D.Double(
              insets.left, insets.top, panelWidth, panelHeight);
          }

          // Rounding to whole pixels keeps the int casts in fillCanvas from truncating. In the
          // example above, y 25.5 becomes 26.
          bounds.setRect(
            Math.round(bounds.getX()), Math.round(bounds.getY()),
            Math.round(bounds.getWidth()), Math.round(bounds.getHeight()));
        }

        return bounds;
      }

      private Dimension computeWrapSize(Rectangle2D bounds)
      {
        Dimension wrapSize = null;

        double wrapWidth = getWrapWidth(WrapSetupPanel.this);
        double wrapHeight = getWrapHeight(WrapSetupPanel.this);

        if ((wrapWidth > 0) && (wrapHeight > 0))
        {
          // The wrap size is scaled by the same fraction as the canvas. A 1.5-inch wrap on a
          // 20-inch canvas drawn 148 pixels wide gives round(11.1) = 11. paint uses the result
          // only to decide whether layers are drawn.
          wrapSize = new Dimension(
            (int) Math.round(((getWrapWidth(WrapSetupPanel.this) / getCanvasWidth(WrapSetupPanel.this)) * bounds.getWidth())),
            (int) Math.round(((getWrapHeight(WrapSetupPanel.this) / getCanvasHeight(WrapSetupPanel.this)) * bounds.getHeight())));
        }

        return wrapSize;
      }

      private void fillCanvas(Graphics g, Rectangle2D bounds)
      {
        g.setColor(Color.WHITE);
        g.fillRect(((int) bounds.getX()), ((int) bounds.getY()),
          ((int) bounds.getWidth()), ((int) bounds.getHeight()));
      }

      private void drawWrapLayers(Graphics g, Rectangle2D bounds, Dimension wrapSize)
      {

        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(BorderedExporter.borderColor);

        // Each layer area is treated as a fraction of the canvas. An x of 0.1 on a 148-pixel
        // canvas at offset 1 becomes 15.8, drawn at 16.
        List layers = BorderedExporter.createWrapLayers(
          getCanvasWidth(WrapSetupPanel.this), getCanvasHeight(WrapSetupPanel.this),
          getWrapWidth(WrapSetupPanel.this), getWrapHeight(WrapSetupPanel.this));

        double offsetX = bounds.getX();
        double offsetY = bounds.getY();
        double width = bounds.getWidth();
        double height = bounds.getHeight();

        // This starts at full opacity, so the composite is replaced only when a layer's alpha
        // differs from the one set before it.
        float lastAlpha = 1.0f;

        for (Iterator i = layers.iterator(); i.hasNext();)
        {
          BorderedExporter.WrapLayerDisplayInfo info = (BorderedExporter.WrapLayerDisplayInfo) i.next();

          Rectangle2D area = info.getArea();

          Rectangle2D scaledBounds = new Rectangle2D.Double(
            offsetX + (area.getX() * width),
            offsetY + (area.getY() * height),
            area.getWidth() * width, area.getHeight() * height);

          float currentAlpha = info.getAlpha();

          if (currentAlpha != lastAlpha)
          {
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, currentAlpha));
            lastAlpha = currentAlpha;
          }

          g2d.fillRect((int) Math.round(scaledBounds.getX()),
            (int) Math.round(scaledBounds.getY()), (int) Math.round(scaledBounds.getWidth()),
            (int) Math.round(scaledBounds.getHeight()));
        }
      }
    };

    panel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
    panel.setBackground(Color.LIGHT_GRAY);

    return panel;
  }

  /**
   * The four read methods parse their field each time they are called and return 0 for blank or
   * unparsable text.
   */
  private double readCanvasWidth()
  {
    return parseField(canvasWidthField);
  }

  private double readCanvasHeight()
  {
    return parseField(canvasHeightField);
  }

  private double readWrapWidth()
  {
    return parseField(wrapWidthField);
  }

  private double readWrapHeight()
  {
    return parseField(wrapHeightField);
  }

  private double parseField(JTextField field)
  {
    double value = 0;

    try
    {
      // Double.parseDouble ignores surrounding whitespace. Text such as "" or "abc" throws and
      // leaves 0, while negative numbers and "NaN" pass through, and the preview's
      // greater-than-zero checks reject them.
      value = Double.parseDouble(field.getText());
    }
    catch (NumberFormatException e)
    {
      // use default value
    }

    return value;
  }

  public boolean isEnabled(boolean serverDB, boolean partialClient, boolean fullClient, boolean online, boolean isWindows)
  {
    // The page is offered only when both online and isWindows are true; the other flags are
    // ignored.
    if (online && isWindows)
    {
      return true;
    }

    return false;
  }

  public String toString()
  {
    return "Gallery Wrap Setup";
  }

  public String getTitle()
  {
    return toString();
  }

  public void changedUpdate(DocumentEvent e)
  {
    refreshPreview(e);
  }

  public void insertUpdate(DocumentEvent e)
  {
    refreshPreview(e);
  }

  public void removeUpdate(DocumentEvent e)
  {
    refreshPreview(e);
  }

  private void refreshPreview(DocumentEvent e)
  {
    // The event is not inspected; any change to any size field repaints the whole preview.
    previewPanel.repaint();
  }

  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();

    // The source is compared by identity with the two buttons this panel registered itself on.
    if (source == generateButton)
    {
      try
      {
        generateTemplate();
      }
      catch (Exception ex)
      {
        // The message shows the exception's toString after the HTML heading, and the stack trace
        // is also printed.
        SwingUtils.showMessageLater((Component) this,
          (Object) new StringBuffer("<html>An error was encountered while generating the template. <br><br>").append(ex).toString(),
          "Error Generating Template", JOptionPane.ERROR_MESSAGE);
        ex.printStackTrace();
      }
    }
    else if (source == helpButton)
    {
      showHelp();
    }
  }

  private void generateTemplate()
    throws Exception
  {
    BorderedExporter exporter = null;

    PrintSize printSize = getSelectedPrintSize();
    TemplateGroup group = getSelectedGroup();

    // When the same-text box is checked, only the top text goes to the exporter. Otherwise all
    // four texts are passed to the longer constructor. Sizes are read again here, so unparsable
    // entries reach the exporter as 0.
    if (sameTextCheck.isSelected())
    {
      exporter = new BorderedExporter(
        nameField.getText(), group, printSize,
        readCanvasWidth(), readCanvasHeight(), readWrapWidth(), readWrapHeight(),
        topField.getText());
    }
    else
    {
      exporter = new BorderedExporter(
        nameField.getText(), group, printSize,
        readCanvasWidth(), readCanvasHeight(), readWrapWidth(), readWrapHeight(),
        topField.getText(), bottomField.getText(), leftField.getText(), rightField.getText());
    }

    exporter.render();
  }

  private PrintSize getSelectedPrintSize()
  {
    PrintSize printSize = null;

    Object selectedObj = printSizeBox.getSelectedItem();

    // A "None" entry or no selection gives null. The help text says templates without a default
    // size cannot be ordered directly.
    if (selectedObj instanceof PrintSize)
    {
      printSize = (PrintSize) selectedObj;
    }

    return printSize;
  }

  private TemplateGroup getSelectedGroup()
  {
    TemplateGroup group = null;

    Object selectedObj = groupBox.getSelectedItem();

    if (selectedObj instanceof TemplateGroup)
    {
      group = (TemplateGroup) selectedObj;
    }

    return group;
  }

  private void showHelp()
  {
    String message =
      "<html><strong>Template Name</strong> - The name for the template that will be generated.<br><br>" +
        "<strong>Template Group</strong> - The group in which the template will be placed (will be placed in the<br>" +
        "All Templates group regardless).<br><br>" +
        "<strong>Canvas Size</strong> - The width and height of the canvas (in inches).<br><br>" +
        "<strong>Wrapped Area</strong> - The width and height of the area that needs to be wrapped around the<br>" +
        "side of the canvas (in inches).<br><br>" +
        "<strong>Default Print Size</strong> - The default print size used for ordering if the template is<br>" +
        "opened in Digital Products. If no default size is set, users will not be able to order directly<br>" +
        "from the Digital Products screen when using this template. This association can be modified<br>" +
        "after generating the template by using the Default Size Setup (you may need to restart the<br>" +
        "software to see recently generated templates).<br><br>" +
        "<strong>Preview</strong> - Shows a preview of the template that will be generated based on the canvas<br>" +
        "size and wrapped area provided. The wrapped text is not displayed as part of this preview.<br><br>" +
        "<strong>Generate Template</strong> - Generates a template based on the specified parameters. You can<br>" +
        "find this template on the templates tab in the Composite Designer after it has been generated.<br>";

    ImageIcon helpIcon = ResourceLoader.loadImageIcon("help-icon.png");
    JOptionPane.showMessageDialog(owner, message, "Help", JOptionPane.INFORMATION_MESSAGE, helpIcon);
  }

  // used by preview panel only
  static double getCanvasWidth(WrapSetupPanel panel)
  {
    // Each of these accessors calls the matching read method, so every preview paint parses the
    // same fields several times.
    return panel.readCanvasWidth();
  }

  static double getCanvasHeight(WrapSetupPanel panel)
  {
    return panel.readCanvasHeight();
  }

  static double getWrapWidth(WrapSetupPanel panel)
  {
    return panel.readWrapWidth();
  }

  static double getWrapHeight(WrapSetupPanel panel)
  {
    return panel.readWrapHeight();
  }
}
