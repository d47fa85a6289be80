/*
 * Stand-in for org.dm.webkit's page icon holder (see DMWebKitView): shows the page's icon image.
 */
package org.dm.webkit;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

public class IconHolder extends JComponent {
    private Image image;

    public IconHolder() {
        setSize(16, 16);
        setPreferredSize(new Dimension(16, 16));
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        }
    }
}
