/*
 * Shows a page inside a scroll pane, with optional rulers on all four sides, and lets the user
 * drag new guides off those rulers. The page sits in the centre cell of a 3x3 TableLayout whose
 * outer rows and columns are either zero or margin wide, so toggling the rulers only resizes those
 * cells. computeTicks derives the pixel spacing and mark style of every tick from the page's pixel
 * size and template size, and paint draws them outward from the page centre in both directions,
 * recomputing them when the page has been resized. A press on a ruler creates a GuideLine on the
 * page, drags move it, and a release outside the page removes it.
 */
package com.torberel.client.album.flush;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.MouseInputListener;

import info.clearthought.layout.TableLayout;

public class RulerPanel extends JPanel implements MouseInputListener {

    /**
     * Width in pixels of each ruler strip; it is used both for the layout cells and as the drawing
     * offset in paint.
     */
    private static final double margin = 20;
    /**
     * Ticks per template unit before computeTickScale halves it, and the step that computeFitSize
     * snaps the page size to.
     */
    private static final int gridStep = 8;

    private CompositeEditor editor = null;
    private TableLayout layout = null;
    private TemplatePanel2 page = null;

    /**
     * Pixel distance between adjacent ticks, set by computeTicks.
     */
    private double xUnit = 0;
    private double yUnit = 0;
    /**
     * Page size cached when the ticks were last computed; paint compares it with the current size
     * to decide whether to recompute.
     */
    private Dimension pageSize = null;
    /**
     * One row per tick, counted from the centre outward: [0] the BasicStroke, [1] the mark length
     * as an Integer, [2] the label text or null.
     */
    private Object[][] xTicks = null;
    private Object[][] yTicks = null;
    private JScrollPane scrollPane = null;

    /**
     * Remembers the ruler state so setPage can restore it after rebuilding the layout.
     */
    private boolean rulersVisible = false;
    private boolean hovered = false;
    /**
     * Guide created by the current press, or null when no drag is in progress.
     */
    private GuideLine dragGuide = null;

    public RulerPanel(CompositeEditor editor) {
        this.editor = editor;
        addMouseListener(this);
        addMouseMotionListener(this);
        initLayout();
    }

    /**
     * Creates a guide where the pointer is and adds it to the page; mouseDragged then moves it.
     * Nothing happens while the editor is locked or custom guides are off.
     */
    public void mousePressed(MouseEvent event) {
        if (editor.isLocked() || !editor.isCustomGuides()) {
            return;
        }
        RulerPanel ruler = this;
        Rectangle r = ruler.getBounds();
        Point p = event.getPoint();
        TemplatePanel2 page = editor.getComposite();
        // A press whose x lies between the side rulers is on the top or bottom ruler and makes a
        // horizontal guide (orientation 0), placed by y relative to the page; otherwise a press
        // between the top and bottom rulers is on a side ruler and makes a vertical guide
        // (orientation 1), placed by x.
        if (p.x - margin > 0 && p.x + margin < r.getWidth()) {
            //horizontal guide, positioned by y
            dragGuide = new GuideLine(page, 0, (int) (p.getY() - page.getLocation().getY()), 0);
            this.setCursor(new Cursor(Cursor.MOVE_CURSOR));
            editor.getComposite().setCursor(new Cursor(Cursor.MOVE_CURSOR));
        } else if (p.y > margin && p.y + margin < r.getHeight()) {
            //vertical guide, positioned by x
            dragGuide = new GuideLine(page, 1, (int) (p.getX() - page.getLocation().getX()), 0);
            this.setCursor(new Cursor(Cursor.MOVE_CURSOR));
            editor.getComposite().setCursor(new Cursor(Cursor.MOVE_CURSOR));
        }
        // The guide is added and selected at once, so the following drags move a guide that is
        // already on the page.
        page.addGuide(dragGuide);
        page.selectGuide(dragGuide);
        page.clearSelection();
    }

    public void mouseReleased(MouseEvent event) {
        TemplatePanel2 page = editor.getComposite();
        // Dropping a guide outside the page discards it; otherwise it stays where the last drag
        // put it.
        if (!page.isMouseInside()) {
            page.removeGuide(dragGuide);
        }
        dragGuide = null;
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        editor.getComposite().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
        editor.hideEffectsMenu();
        hovered = true;
    }

    public void mouseExited(MouseEvent event) {
        hovered = false;
    }

    /**
     * Positions are measured from the page's top-left corner, the same reference mousePressed
     * used, so the guide follows the pointer.
     */
    public void mouseDragged(MouseEvent event) {
        if (dragGuide != null) {
            TemplatePanel2 page = editor.getComposite();
            Point p = event.getPoint();
            if (dragGuide.getOrientation() == 0) {
                dragGuide.setPosition((int) (p.getY() - page.getLocation().getY()));
            } else {
                dragGuide.setPosition((int) (p.getX() - page.getLocation().getX()));
            }
            page.invalidate();
            page.validate();
            page.repaint();
        }
    }

    public void mouseMoved(MouseEvent event) {
    }

    public boolean isHovered() {
        return hovered;
    }

    private void initLayout() {
        // The outer rows and columns start at zero so the rulers are hidden until setRulersVisible
        // widens them; the centre cell takes the page's preferred size.
        double[][] ds = {{0, TableLayout.PREFERRED, 0}, {0, TableLayout.PREFERRED, 0}};
        layout = new TableLayout(ds);
        this.setLayout(layout);
        // The panel creates and owns its scroll pane, and callers place the pane through
        // getScrollPane or getScrollComponent.
        scrollPane = new JScrollPane(this);
        scrollPane.setBorder(null);
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    private void clearRulers() {
        layout.setColumn(0, 0);
        layout.setColumn(2, 0);
        layout.setRow(0, 0);
        layout.setRow(2, 0);
        rulersVisible = false;
    }

    /**
     * Revalidates both the panel and its scroll pane so the scroll extents follow the added or
     * removed margins.
     */
    public void setRulersVisible(boolean visible) {
        if (visible) {
            layout.setColumn(0, margin);
            layout.setColumn(2, margin);
            layout.setRow(0, margin);
            layout.setRow(2, margin);
            rulersVisible = true;
        } else {
            clearRulers();
        }
        invalidate();
        validate();
        scrollPane.invalidate();
        scrollPane.validate();
        repaint();
    }

    public void setPage(TemplatePanel2 page) {
        // The layout is rebuilt rather than reused so that no constraint for the previous page
        // lingers; the final setRulersVisible call restores the margins the old layout had.
        this.removeAll();
        if (this.page != null) {
            layout.removeLayoutComponent(this.page);
        }
        double[][] ds = {{0, TableLayout.PREFERRED, 0}, {0, TableLayout.PREFERRED, 0}};
        layout = new TableLayout(ds);
        this.setLayout(layout);
        this.page = page;
        if (this.page != null) {
            this.add(page, "1,1");
            // Ticks depend on the page's current size, so they are computed here and again from
            // paint whenever that size changes.
            computeTicks();
            this.setBackground(Color.white);
        } else {
            this.setBackground(null);
        }
        setRulersVisible(rulersVisible);
    }

    public void setViewSize(Dimension viewSize) {
        scrollPane.setSize(viewSize);
        scrollPane.setPreferredSize(viewSize);
    }

    public void setContentSize(int width, int height) {
        this.setSize(width, height);
        scrollPane.setSize(width, height);
        scrollPane.setPreferredSize(new Dimension(width, height));
        // The parent is the scroll pane's viewport, because the constructor made this panel the
        // scroll pane's view.
        this.getParent().setSize(width, height);
    }

    /**
     * Scales the page's template aspect ratio to fill the editor area (or the scroll pane when
     * there is no editor panel) at the current zoom, limited by width when the page is relatively
     * wider than the view and by height otherwise.
     */
    public Dimension computeFitSize() {
        Dimension editorSize;
        if (editor.getEditorPanel() == null) {
            editorSize = scrollPane.getSize();
        } else {
            editorSize = editor.getEditorPanel().getSize();
        }
        if (page == null) {
            return editorSize;
        }
        float zoom = editor.getZoom();
        double pageW = page.getTemplateWidth();
        double pageH = page.getTemplateHeight();
        double pageAspect = pageW / pageH;
        double viewAspect = (editorSize.getWidth() / editorSize.getHeight());
        Dimension size = null;
        // With rulers shown, the margin is subtracted and the size is rounded down so each
        // gridStep tick covers a whole number of pixels: a fitted width of 780 for a template 10
        // units wide gives floor(780 / 10 / 8) = 9, so the width becomes 9 * 10 * 8 = 720.
        if (rulersVisible) {
            if (pageAspect > viewAspect) {
                size = new Dimension(Math.round((float) (editorSize.width * zoom - margin)),
                        Math.round((float) ((editorSize.getWidth() / pageAspect) * zoom - margin)));
            } else {
                size = new Dimension(Math.round((float) ((editorSize.getHeight() * pageAspect) * zoom - margin)),
                        Math.round((float) (editorSize.height * zoom - margin)));
            }

            double xUnits = Math.floor((size.getWidth()) / pageW / gridStep);
            double yUnits = Math.floor((size.getHeight()) / pageH / gridStep);

            // Keeps at least one pixel per tick even when the view is smaller than pageW *
            // gridStep.
            if (xUnits <= 0) {
                xUnits = 1;
            }
            if (yUnits <= 0) {
                yUnits = 1;
            }
            double newWidth = xUnits * pageW * gridStep;
            double newHeight = yUnits * pageH * gridStep;

            size = new Dimension(Math.round((float) newWidth), Math.round((float) newHeight));
        } else {
            if (pageAspect > viewAspect) {
                size = new Dimension(Math.round(editorSize.width * zoom), Math.round((float) (editorSize.getWidth() / pageAspect) * zoom));
            } else {
                size = new Dimension(Math.round((float) (editorSize.getHeight() * pageAspect) * zoom), Math.round(editorSize.height * zoom));
            }
        }
        return size;
    }

    public Dimension getPreferredSize() {
        if (page == null || editor.getComposite() == null) {
            return super.getPreferredSize();
        }
        // With rulers shown, the panel adds a margin on each side; a 600x400 page asks for
        // 640x440.
        Dimension pageSize = page.getPreferredSize();
        if (!rulersVisible) {
            return pageSize;
        }
        return new Dimension(Math.round((float) (pageSize.width + margin * 2)),
                Math.round((float) (pageSize.height + margin * 2)));
    }

    public JComponent getScrollComponent() {
        return scrollPane;
    }

    public void paint(Graphics g) {
        super.paint(g);
        // Rulers are painted over the children after super.paint, and only when a page is shown
        // and the rulers are on.
        if (page == null || !rulersVisible) {
            return;
        }
        // Catches a page resize that did not go through setPage.
        if (isSizeChanged()) {
            computeTicks();
        }
        Graphics2D g2 = (Graphics2D) g;

        int fontSize = 9;
        int textSpace = 2;
        int length = 0;
        int dX = 0;
        int dY = 0;

        int insX = this.getInsets().left;
        int insY = this.getInsets().top;

        g2.setFont(new Font("Ariel", Font.PLAIN, fontSize));
        FontMetrics fm = g2.getFontMetrics();

        //Horizontal ruler

        g2.translate(margin + insX, margin + insY);
        // Moves the origin from the page's top-left corner to the centre of its top edge, where
        // the zero mark is drawn above and below the page.
        g2.translate(pageSize.getWidth() / 2.0, 0);
        g2.drawLine(0, -1, 0, Math.round((float) -margin));
        g2.drawLine(0, dY + pageSize.height + 1, 0, Math.round((float) (margin + pageSize.height)));
        int zeroWidth = fm.stringWidth("0");
        g2.drawString("0", -zeroWidth - textSpace, Math.round((float) (-margin + fontSize)));
        g2.drawString("0", -zeroWidth - textSpace, Math.round((float) (margin + pageSize.height)));
        // The first pass walks left from the centre and labels whole units with a minus sign; it
        // starts one tick from the centre because the zero mark is already drawn.
        g2.translate(-xUnit, 0);
        double offsetX = xUnit;
        for (int x = 0; x < xTicks.length; x += 1) {
            g2.setStroke((BasicStroke) xTicks[x][0]);
            length = ((Integer) xTicks[x][1]).intValue();
            g2.drawLine(0, 0, 0, -length);
            g2.drawLine(0, dY + pageSize.height, 0, dY + pageSize.height + length);
            if (xTicks[x][2] != null) {
                String tickS = "-" + (String) xTicks[x][2];
                int offset = fm.stringWidth(tickS);
                g2.drawString(tickS, -offset - textSpace, -length + fontSize);
                g2.drawString(tickS, -offset - textSpace, dY + pageSize.height + length);
            }
            g2.translate(-xUnit, 0);
            offsetX += xUnit;
        }

        // offsetX now equals the leftward distance travelled, (count + 1) * xUnit, so adding one
        // more xUnit puts the origin one tick to the right of the centre for the positive pass.
        g2.translate(offsetX + xUnit, 0);
        offsetX = xUnit;
        for (int x = 0; x < xTicks.length; x += 1) {
            g2.setStroke((BasicStroke) xTicks[x][0]);
            length = ((Integer) xTicks[x][1]).intValue();
            g2.drawLine(0, 0, 0, -length);
            g2.drawLine(0, dY + pageSize.height, 0, dY + pageSize.height + length);
            if (xTicks[x][2] != null) {
                String tickS = "" + (String) xTicks[x][2];
                int offset = fm.stringWidth(tickS);

                g2.drawString(tickS, -offset - textSpace, -length + fontSize);
                g2.drawString(tickS, -offset - textSpace, dY + pageSize.height + length);
            }
            g2.translate(xUnit, 0);
            offsetX += xUnit;
        }
        // Returns the origin to the top centre so the vertical ruler can be placed from there.
        g2.translate(-offsetX, 0);

        //Vertical ruler

        g2.translate(dX - pageSize.getWidth() / 2.0, pageSize.getHeight() / 2.0);
        g2.drawLine(-1, 0, Math.round((float) -margin), 0);
        g2.drawLine(dX + pageSize.width + 1, 0, Math.round((float) (margin + pageSize.width)), 0);
        g2.drawString("0", Math.round((float) -margin), -textSpace);
        g2.drawString("0", Math.round((float) (margin + pageSize.width)) - zeroWidth, -textSpace);

        // The vertical passes mirror the horizontal ones: upward ticks get plain labels and
        // downward ticks get a minus sign, and each mark is drawn on both the left and the right
        // ruler.
        g2.translate(0, -yUnit);
        offsetX = yUnit;
        for (int x = 0; x < yTicks.length; x += 1) {
            g2.setStroke((BasicStroke) yTicks[x][0]);
            length = ((Integer) yTicks[x][1]).intValue();
            g2.drawLine(0, 0, -length, 0);
            g2.drawLine(dX + pageSize.width, 0, dX + pageSize.width + length, 0);
            if (yTicks[x][2] != null) {
                String tickS = (String) yTicks[x][2];
                int offset = fm.stringWidth(tickS);
                g2.drawString(tickS, -length, -textSpace);
                g2.drawString(tickS, length + pageSize.width - offset, -textSpace);
            }
            g2.translate(0, -yUnit);
            offsetX += yUnit;
        }
        g2.translate(0, offsetX + yUnit);
        offsetX = yUnit;
        for (int x = 0; x < yTicks.length; x += 1) {
            g2.setStroke((BasicStroke) yTicks[x][0]);
            length = ((Integer) yTicks[x][1]).intValue();
            g2.drawLine(0, 0, -length, 0);
            g2.drawLine(dX + pageSize.width, 0, dX + pageSize.width + length, 0);
            if (yTicks[x][2] != null) {
                String tickS = "-" + (String) yTicks[x][2];
                int offset = fm.stringWidth(tickS);
                g2.drawString(tickS, -length, -textSpace);
                g2.drawString(tickS, length + pageSize.width - offset, -textSpace);
            }
            g2.translate(0, yUnit);
            offsetX += yUnit;
        }

        g2.dispose();
        g2 = null;
    }

    public void removePage() {
        if (page == null) {
            return;
        }
        this.remove(page);
        page = null;
        this.revalidate();
        this.repaint();
    }

    public boolean isRulerVisible() {
        return rulersVisible;
    }

    /**
     * Requires computeTicks to have run first, since pageSize is null before that.
     */
    private boolean isSizeChanged() {
        return !pageSize.equals(page.getSize());
    }

    /**
     * Each tick stands for 1/scale of a template unit, so xUnit is the pixels per template unit
     * divided by the scale; an 800-pixel page for a 10-unit template at scale 8 gives 800 / 10 / 8
     * = 10 pixels per tick.
     */
    private void computeTicks() {
        pageSize = page.getSize();
        //compute grid unit
        double pageW = page.getTemplateWidth();
        double pageH = page.getTemplateHeight();
        double tickScale = computeTickScale();
        int roundedScale = Math.round((float) tickScale);
        double xUnit = pageSize.getWidth() / pageW / tickScale;
        double yUnit = pageSize.getHeight() / pageH / tickScale;

        this.xUnit = xUnit;
        this.yUnit = yUnit;

        BasicStroke thin = new BasicStroke(1.0f);
        BasicStroke thick = new BasicStroke(2.0f);
        //x ticks
        int count = Math.round((float) (pageSize.getWidth() / 2.0 / xUnit));
        // Covers only half the page width because paint draws the same list on each side of the
        // centre; the example above gives round(400 / 10) = 40 ticks.
        xTicks = new Object[count][3];
        int index = 1;
        // index counts ticks from the centre starting at 1, and a label is the number of whole
        // template units; with scale 8, index 8 gets a 16-pixel thick mark labelled "1", 4 a thick
        // 12-pixel mark, 2 and 6 a 10-pixel mark, and odd indexes an 8-pixel mark.
        for (int x = 0; x < xTicks.length; x++, index++) {
            if (index % roundedScale == 0) {
                xTicks[x][0] = thick;
                xTicks[x][1] = new Integer(Math.round(16));
                xTicks[x][2] = String.valueOf(index / roundedScale);
            } else if (index % (roundedScale / 2) == 0) {
                xTicks[x][0] = thick;
                xTicks[x][1] = new Integer(Math.round(12));
                xTicks[x][2] = null;
            } else if (index % (roundedScale / 4) == 0) {
                xTicks[x][0] = thin;
                xTicks[x][1] = new Integer(Math.round(10));
                xTicks[x][2] = null;
            } else if (index % (roundedScale / 8) == 0) {
                xTicks[x][0] = thin;
                xTicks[x][1] = new Integer(Math.round(8));
                xTicks[x][2] = null;
            } else if (index % (roundedScale / 16) == 0) {
                xTicks[x][0] = thin;
                xTicks[x][1] = new Integer(Math.round(6));
                xTicks[x][2] = null;
            }
        }
        //y ticks
        count = Math.round((float) (pageSize.getHeight() / 2.0 / yUnit));
        // Uses the same classification as the x ticks, counted from the vertical centre.
        yTicks = new Object[count][3];
        index = 1;
        for (int y = 0; y < yTicks.length; y++, index++) {
            if (index % roundedScale == 0) {
                yTicks[y][0] = thick;
                yTicks[y][1] = new Integer(Math.round(16));
                yTicks[y][2] = String.valueOf(index / roundedScale);
            } else if (index % (roundedScale / 2) == 0) {
                yTicks[y][0] = thick;
                yTicks[y][1] = new Integer(Math.round(12));
                yTicks[y][2] = null;
            } else if (index % (roundedScale / 4) == 0) {
                yTicks[y][0] = thin;
                yTicks[y][1] = new Integer(Math.round(10));
                yTicks[y][2] = null;
            } else if (index % (roundedScale / 8) == 0) {
                yTicks[y][0] = thin;
                yTicks[y][1] = new Integer(Math.round(8));
                yTicks[y][2] = null;
            } else if (index % (roundedScale / 16) == 0) {
                yTicks[y][0] = thin;
                yTicks[y][1] = new Integer(Math.round(6));
                yTicks[y][2] = null;
            }
        }
    }

    /**
     * Starts at gridStep and halves it once if ticks would be under 3 pixels apart on either axis;
     * the scale > 4 bound stops the loop after one halving, so the result is 8 or 4. For a
     * 200-pixel page of a 100-unit template, 200 / 100 / 8 = 0.25, so the scale drops to 4.
     */
    private double computeTickScale() {
        double scale = RulerPanel.gridStep;
        if (page != null && pageSize != null) {
            double pageW = page.getTemplateWidth();
            double pageH = page.getTemplateHeight();

            double xUnit = pageSize.getWidth() / pageW / scale;
            double yUnit = pageSize.getHeight() / pageH / scale;
            while ((xUnit < 3 && scale > 4) || (yUnit < 3 && scale > 4)) {
                scale /= 2.0;
                xUnit = pageSize.getWidth() / pageW / scale;
                yUnit = pageSize.getHeight() / pageH / scale;
            }
        } else {
            return Math.round((float) scale);
        }
        return scale;
    }

}
