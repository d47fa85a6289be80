/*
 * Shows a modal dialog that asks for a name and a print width and height for a new composite
 * image, then builds the composite and hands it to the editor. The constructor stores its
 * collaborators and calls showDialog, which first calls prepareDefaults to work out an unused
 * default name and the last-used size from the project preferences. Cancel disposes the dialog,
 * while the Create button or the Enter key runs submit. submit checks the name and both numbers,
 * builds a TemplatePanel2 through createComposite, saves changed values back to the preferences,
 * gives the composite to the listener and disposes the dialog.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.ProjectPreferences;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class CompositeDialog implements ActionListener {

    private static final String HORIZONTAL = "Horizontal";

    protected JDialog dialog = null;
    protected CompositeEditor listener = null;
    protected JFrame owner = null;
    protected JTextField nameField = null;
    protected ImageProject project = null;
    protected JTextField widthField = null;
    protected JTextField heightField = null;

    /**
     * Suggested full name, counter included, set by prepareDefaults; submit compares the entered
     * name with it to decide whether preferences must be saved.
     */
    protected String defaultName = null;
    /**
     * Suggested name with any numeric "_n" suffix stripped, before a counter is appended.
     */
    private String baseName = null;
    protected String defaultWidth = null;
    protected String defaultHeight = null;

    public CompositeDialog(CompositeEditor listener, JFrame owner, ImageProject project, String defaultWidth, String defaultHeight) {
        this.listener = listener;
        this.owner= owner;
        this.project = project;
        // The dialog is modal, so this call blocks until the dialog is disposed and the
        // constructor returns only after the user cancels or creates.
        showDialog(defaultWidth,defaultHeight);
    }
    /**
     * Non-null arguments override the width and height taken from preferences.
     */
    protected void showDialog(String defaultWidth, String defaultHeight) {
        dialog = new JDialog(owner, "New Composite", true);
        double rowHeight = SystemPreferences.isMacOs ? 45 : 30;
        int labelRow = SystemPreferences.isMacOs ? 55 : 45;
        // The first array gives column widths and the second row heights; a constraint such as
        // "3,3,9,3" spans columns 3 to 9 in row 3, and "1,3" is the 75-pixel column in the
        // 22-pixel row.
        double[][] size = {
            {10, 75, 5,40,15,labelRow,5,40,5,40,TableLayout.FILL,10},
            {10, 40, 15, 22,15,22,15,rowHeight, 20,28,10}};
        Container pane = dialog.getContentPane();
        pane.setLayout(new TableLayout(size));

        JLabel title = new JLabel("<html><font size=5>Create New Composite Image");
        pane.add(title, "1,1,10,1");

        pane.add(new JLabel("Name :", SwingConstants.RIGHT),"1,3");
        // Must run before the fields are built, since it sets defaultName, defaultWidth and
        // defaultHeight, which are read below.
        prepareDefaults();
        nameField = new JTextField(defaultName);
        nameField.selectAll();
        pane.add(nameField,"3,3,9,3");
        JPanel myPane = (JPanel)pane;

        // WHEN_IN_FOCUSED_WINDOW lets Enter submit from whichever field has focus. The cast relies
        // on the default JDialog content pane being a JPanel.
        myPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW ).put
            (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "VK_ENTER");
        myPane.getActionMap().put("VK_ENTER",new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                submit();
            }
        });

        if (defaultWidth==null) defaultWidth = this.defaultWidth;
        pane.add(new JLabel("*Width:", SwingConstants.RIGHT),"1,5");
        widthField = new JTextField(defaultWidth);
        widthField.selectAll();
        pane.add(widthField,"3,5");

        if (defaultHeight == null) defaultHeight = this.defaultHeight;
        pane.add(new JLabel("*Height:", SwingConstants.RIGHT),"5,5");
        heightField = new JTextField(defaultHeight);
        heightField.selectAll();
        pane.add(heightField,"7,5");

        pane.add(new JLabel(
            "<html>*Estimate the biggest print you plan on making from this composite." +
"You will still be able to order any size print from it.")
            ,"1,7,10,7");

        // The two 0.5 fractional columns share the leftover width, which centres the 100 and 140
        // pixel button columns.
        double[][] buttonSize =
            {{0.5,100, 10, 140,0.5},{TableLayout.FILL}};
        JPanel buttons = new JPanel( new TableLayout(buttonSize));

        JButton cancel = new JButton("Cancel");
        cancel.setActionCommand("cancel");
        cancel.addActionListener(this);
        buttons.add(cancel,"1,0");

        JButton create = new JButton("Create Composite");
        create.setActionCommand("create");
        create.addActionListener(this);
        buttons.add(create,"3,0");

        pane.add(buttons,"1,9,10,9");

        int height = SystemPreferences.isMacOs ? 270 : 255;

        dialog.setSize(370, height);
        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
        dialog.setResizable(false);
        dialog.setVisible(true);
    }

    /**
     * Picks the default name. A trailing "_" plus an integer is stripped, so "Trip_003" becomes
     * "Trip", while "Trip_x" and "Trip_" stay whole because parseInt throws. index > 0 keeps a
     * leading underscore.
     */
    protected void prepareDefaults() {
        ProjectPreferences preferences = project.getSettings();
        String defaultName = preferences.getUserCompositeName();
        if (defaultName==null || "".equals(defaultName))
            defaultName = "Composite";

        int index = defaultName.lastIndexOf("_");
        if (index > 0) {
            String end = defaultName.substring(index+1);

            try {
                Integer. parseInt(end);
                defaultName = defaultName.substring(0,index);
            } catch (NumberFormatException ex) {
                // not the suffix we are looking for
            }
        }

        String defaultFullName = defaultName;
        // Names from both the project and its trash group count as taken.
        ArrayList all = project.getAllImages();
        ArrayList trash = project.getTrashGroup().getImages();
        HashMap names = new HashMap();

        for (int i=0;i<all.size();i++)
            names.put(((ImageData)all.get(i)).getName3(), all.get(i));

        for (int i=0;i<trash.size();i++)
            names.put(((ImageData)trash.get(i)).getName3(), trash.get(i));

        // append a three-digit counter until the name is not taken
        int val = 0;
        // With "Trip.comp" taken the loop tries "Trip_001", "Trip_002" and so on; 12 becomes
        // "012", and values from 100 up get no padding.
        while (names.containsKey(defaultFullName+".comp")) {
            val++;
            String digits = String.valueOf(val);
            if (val < 10)
                digits = "00"+digits;
            else if (val < 100)
                digits = "0"+digits;
            defaultFullName = defaultName+"_"+digits;
        }
        baseName = defaultName;
        this.defaultName = defaultFullName;

        // Size falls back to 10 by 8 when no earlier value was stored.
        defaultWidth = preferences.getCompositeLastUsedWidth();
        if (defaultWidth == null || "".equals(defaultWidth))
            defaultWidth = "10";
        defaultHeight = preferences.getCompositeLastUsedHeight();
        if (defaultHeight == null || "".equals(defaultHeight))
            defaultHeight = "8";

    }

    /**
     * Commands other than "cancel" and "create" are ignored, as is a null command.
     */
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        if (cmd == null)
            return;

        if (cmd.equals("cancel"))
            dialog.dispose();

        else if (cmd.equals("create"))
            submit();
    }

    /**
     * Checks run in order and each failure shows a warning and returns, leaving the dialog open
     * for another try.
     */
    protected void submit() {
        String name = nameField.getText();
        if (name != null)
            name = name.trim();

        if ((name==null) || "".equals(name)) {
            SwingUtils. showMessageLater(dialog,
                "Please enter in a name for the new composite.", "Enter Name", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (FileUtils.containsIllegalCharacters(name)) {
            SwingUtils.showMessageLater(dialog,
                "<html>Please do not use any of the following characters:" +
                "<br><br>\\ &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp;" +
                " &quot; &nbsp; &lt; &nbsp; &gt; &nbsp; | &nbsp; ~" +
                "<br><br> in the image name.", "No Special Characters",
                JOptionPane.WARNING_MESSAGE);
                return;
        }

        // Requires at least one letter, digit or underscore, so "---" is rejected while "a-b"
        // passes.
        if (!name.matches(".*\\w.*")) {
            SwingUtils.showMessageLater(dialog,
            "<html>The name you have chosen is illegal. Names " +
            "<p>must contain more then just punctuation.",
            "Choose Different Name",
            JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Everything from the last dot on is dropped, unless that dot is the first character, so
        // "Trip.v2" is checked and saved as "Trip".
        if (name.lastIndexOf(".") > 0)
            name = name.substring(0,name.lastIndexOf("."));

        Set keys = project.getImageIds();
        boolean nameTaken = false;

        // Each project image name is compared without its extension and ignoring case, so "trip"
        // clashes with an existing "Trip.comp".
        for (Iterator i = keys.iterator();i.hasNext();) {
            String img = project.getImageById((String)i.next()).getName3();
            int index = img.lastIndexOf('.');
            if (index >= 0)
                img = img.substring(0,index);
            if (name.equalsIgnoreCase(img)) {
                nameTaken = true;
                break;
            }
        }

        if (nameTaken) {
            SwingUtils.showMessageLater(dialog,
            "<html>The name you have chosen is already used by another " +
            "<p>image in this project. Please choose a different name",
            "Choose Different Name", JOptionPane.WARNING_MESSAGE);
            return;
        }
        double width =0;

        // Any parse failure, and any value below 1 thrown into the same catch, gives the warning;
        // "0.5" fails, "1" and "12.5" pass.
        try {
            width = Double.parseDouble(widthField.getText().trim());
            if (width < 1)
                throw new NumberFormatException();
        } catch (Exception ex) {
            SwingUtils.showMessageLater(dialog,
            "<html>Please enter in numbers greater<p> then 1 for the width and height",
            "Numbers Only", JOptionPane.WARNING_MESSAGE);
            return;
        }

        double height = 0;


        try {
            height = Double.parseDouble(heightField.getText().trim());
            if (height < 1)
                throw new NumberFormatException();
        } catch (Exception ex) {
            SwingUtils. showMessageLater(dialog,
            "<html>Please enter in numbers greater<p> than 1 for the width and height",
            "Numbers Only", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The composite gets its size and name before writeDescription is called, so the written
        // description reflects them.
        TemplatePanel2 composite =
            createComposite();
        composite.setTemplateWidth(width);
        composite.setTemplateHeight(height);
        composite.setDescription(name);
        composite.writeDescription();
        // Preferences are written only when the name, width or height differs from the suggested
        // default. The name compared and stored is the one with its extension dropped, and the
        // next prepareDefaults strips its counter again.
        if (!defaultName.equals(name) || !defaultHeight.equals(heightField.getText().trim())
            || !defaultWidth.equals(widthField.getText().trim())) {
            ProjectPreferences preferences =
            project.getSettings();
            preferences.setUserCompositeName(name);
            preferences.setCompositeLastUsedHeight(heightField.getText().trim());
            preferences.setCompositeLastUsedWidth(widthField.getText().trim());
            preferences.save();
        }

        // The listener receives the finished composite before the dialog closes.
        listener.setComposite(composite);
        dialog.dispose();
    }

    /**
     * Factory for the object submit configures; overriding it changes what gets built without
     * touching the validation.
     */
    protected TemplatePanel2 createComposite() {
        return new TemplatePanel2(
                project, listener);
    }
}
