/*
 * Represents a named product group read from XML, together with the names of groups it excludes,
 * and reports which items already ordered clash with those exclusions. Parsing any group with an
 * exclusiveto entry sets a static flag shared by all instances and read through
 * hasExclusiveGroups. The flag is never cleared. findConflicts walks the project's images against
 * its current order and returns HTML fragments, which showConflictDialog lists in a scrolling
 * pane. A private constructor builds the shared Show All Products group, which has no exclusions.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.ImageData;
import com.torberel.utils.XmlUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProductGroup {
	public final static String STANDARD_PRODUCTS = "Standard Products";
	private static boolean exclusiveFound = false;
	public final static String SHOW_ALL_PRODUCTS = "Show All Products";
	/**
	 * Built with the private constructor, so its exclusion list stays empty and it conflicts with
	 * nothing.
	 */
	private static ProductGroup showAll = new ProductGroup(SHOW_ALL_PRODUCTS);
	private String name = null;
	private ArrayList exclusiveTo = new ArrayList();

	/**
	 * Name comes from the description child. Each exclusiveto element adds one excluded group
	 * name, and finding even one sets the static flag.
	 */
	public ProductGroup(final Element el) {
		name = XmlUtils.getChildText(el, "description");
		NodeList lst = el.getElementsByTagName("exclusiveto");
		for (int i = 0; i < lst.getLength(); i++) {
			exclusiveTo.add(XmlUtils.getText((Element) lst.item(i)));
			exclusiveFound = true;
		}
	}

	public String toString() {
		return name;
	}

	public boolean isExclusiveTo(final String groupName) {
		return exclusiveTo.contains(groupName);
	}

	/**
	 * Returns an empty list unless this group excludes g by name. Otherwise it checks each image
	 * with a selection in the current order and adds one entry per quantity whose count is above
	 * zero and whose size belongs to an excluded group. For example, with this group excluding B
	 * and an image holding 2 of a size in B, the entry is the image name followed by the size
	 * description in bold.
	 */
	public ArrayList findConflicts(final ProductGroup g,
			final ImageProject project) {
		OrderProcessor workOrder = project.getCurrentOrder();

		if (!isExclusiveTo(g.getName())) {
			return new ArrayList(); // list of no conflicts
		}

		String imgId;
		Iterator it = project.getImageIds().iterator();
		ArrayList<String> confl = new ArrayList<String>();

		while (it.hasNext()) {
			imgId = (String) it.next();
			ImageData img = project.getImageById(imgId);

			if (workOrder.hasSelection(img)) {
				ImageOrder.Qty q;
				ImageOrder sel = null;
				ArrayList quantities = null;
				// An image or selection that is missing leaves quantities null, and that image is
				// skipped.
				if(img != null){
				  sel = workOrder.getImageSelection(img);
				  if(sel != null){
					quantities = sel.getQtys();
				  }
				}

				if (quantities != null) {
					Iterator qtysIter = quantities.iterator();

					while (qtysIter.hasNext()) {
						q = (ImageOrder.Qty) qtysIter.next();

						if(q.count > 0 && isExclusiveTo(q.size.getProductGroup())){
							confl.add(img.getName3() + " <b>"+q.size.getDescription()+"</b>");
						}
					}
				}
			}
		}

		return confl;
	}

	public void showConflictDialog(final Component c,
			final ArrayList conflictNames) {
		String txt = "<html>This product group is exclusive to other <br>"
				+ "products that you have already ordered. <br>"
				+ "Please first remove the following orders <br>"
				+ "before continuing:";
		JPanel panel = new JPanel(new BorderLayout());
		Object obj;
		StringBuffer txtbuff = new StringBuffer();

		txtbuff.append("<html>");
		// Each entry is followed by a line break, so every conflict shows on its own line.
		for (Iterator it = conflictNames.iterator(); it.hasNext();) {
			obj = it.next();
			txtbuff.append(obj);
			txtbuff.append("<br>");
		}

		JEditorPane list = new JEditorPane("text/html", txtbuff.toString());
		list.setEditable(false);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(150, 100));
		panel.add(scroll, BorderLayout.CENTER);
		panel.add(new JLabel(txt), BorderLayout.NORTH);

		// The dialog is queued on the event thread, so this method returns before the message is
		// shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(c, panel,
						"Product Groups Are Exclusive",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	public static boolean hasExclusiveGroups() {
		return exclusiveFound;
	}

	private ProductGroup(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static ProductGroup getShowAll() {
		return showAll;
	}
}
