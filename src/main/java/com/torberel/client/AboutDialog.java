/*
 * Builds and shows a small non-modal About window over the main application frame as soon as the
 * object is constructed, and disposes it when OK is pressed; the object listens to its own button,
 * so construction is its whole life cycle.
 */
package com.torberel.client;

import com.torberel.utils.SwingUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

public class AboutDialog implements ActionListener
{
  private ImageMain owner = null;
  private JDialog aboutDialog = null;
  
  public AboutDialog()
  {
    owner = ImageMain.instance;
    showAboutDialog();
  }
  
  private void showAboutDialog()
  {
    aboutDialog = new JDialog(owner, "About");
    Container container = aboutDialog.getContentPane();
    double rows[][] = {{10, TableLayout.FILL, 10}, {10, 30, 10, 25, 10, 25, 20, 10, 25, TableLayout.FILL, 28, 10}};
    container.setLayout(new TableLayout(rows));
    String version = ImageMain.fullVersion;
    JLabel label = new JLabel("<html><b><font size=5>"+ImageMain.appName, JLabel.CENTER);
    container.add(label, "1,1");
    container.add(new JLabel("<html><font size=4><span align=center>By Acme Imaging", JLabel.CENTER), "1,3");
    container.add(new JLabel("Copyright 2002 - 2008", JLabel.CENTER), "1,5");
    container.add(new JLabel("All Rights Reserved", JLabel.CENTER), "1,6");
    container.add(new JLabel("Version: "+version, JLabel.CENTER), "1,8");
    
    //add buttons
    JPanel buttonPanel = new JPanel();
    // The two 0.5 columns share the leftover width equally, which keeps the preferred-width OK
    // button centred.
    double cols[][] = {{.5, TableLayout.PREFERRED, .5}, {TableLayout.FILL}};
    buttonPanel.setLayout(new TableLayout(cols));
    JButton button = new JButton("OK");
    button.addActionListener(this);
    buttonPanel.add(button, "1,0");  
    container.add(buttonPanel, "1,10");
    
    int addSize = 100;
    if(ImageMain.isProjectionTool)
      addSize = 50;
    // Width follows the bold title label: its preferred width plus 100 pixels of margin, or plus
    // 50 in the projection tool, while the height stays fixed at 235.
    aboutDialog.setSize((int)label.getPreferredSize().getWidth()+addSize, 235);
    aboutDialog.setLocation(SwingUtils.getLocationRelativeTo(aboutDialog, owner));
    aboutDialog.setVisible(true);
  }
  
  public void actionPerformed(ActionEvent event)
  { aboutDialog.dispose(); }
}
