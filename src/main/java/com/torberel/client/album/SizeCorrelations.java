/*
 * Shows a modal dialog of which album sizes are linked to which order sizes, loaded from the
 * project's album storage. The constructor loads the correlation map and the do-not-order list,
 * builds the table data, list components and dialog, and shows it; as the dialog is modal, the
 * constructor returns only after it closes. Removing a row deletes that key, saves the map at once
 * and rebuilds the table. Closing hands the map and list to the listener only if something was
 * removed.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.PrintSize;
import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class SizeCorrelations extends JPanel{

	private Map correlations= null, sizeMap=null;
	private JPanel albumSizesPanel=null, buttonPanel=null;
	private JScrollPane scrollPane=null;
	public JDialog dialog=null;
	private JPanel doNotOrderPanel=null;
	private List orderSizeNames = null;
	
	private String sessionId = null;
	private ImageMain mainFrame=null;
	/**
	 * Set by any removal; closeDialog informs the listener only when it is true.
	 */
	private boolean changed=false;
	private JTable correlationTable;
	private JScrollPane tableScrollPane;
	private List albumSizeKeys = null;
	private List unOrderedSizes;
	private Object[][] tableData;
	private JList doNotOrderList;
	private JList orderSizeList;
	private String label;
	private JList albumSizeList;
	public AlbumPanel correlationListener=null;

	
	public SizeCorrelations(ImageMain mainFrame, String sessionId, AlbumPanel listener){
		super();
		this.correlationListener = listener;
		this.sessionId = sessionId;
		this.mainFrame = mainFrame;
		
		// The correlation map comes from the albums directory and the do-not-order list from the
		// project; the album size list is taken from the map's keys.
		correlations = AlbumStorage.loadDoNotOrderMap(AlbumPanel.getAlbumsDir(mainFrame.getProject()));
		unOrderedSizes = AlbumStorage.loadDoNotOrderList(mainFrame.getProject());
		albumSizeKeys = new ArrayList (correlations.keySet());
		buildDialog();
	}
	
	private void buildDialog(){
		// build up order size names
		orderSizeNames = new ArrayList();
		List tmpList = mainFrame.getProject().getAvailableSizes(false);
		Iterator iter = tmpList.iterator();
		PrintSize tmpSize = null;
		while (iter.hasNext()){
			tmpSize = (PrintSize)iter.next();
			orderSizeNames.add(tmpSize.getDescription());
		}

		// In full screen the dialog is owned by the designer frame, otherwise by the main frame;
		// messages shown later follow the same choice.
		if (mainFrame.getAlbumPanel().isFullScreen()){
			dialog = new JDialog(mainFrame.getAlbumPanel().getDesignerFrame(), "Size Correlations", true);
		} else {
			dialog = new JDialog(mainFrame, "Size Correlations", true);
		}
		dialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent evt){
				closeDialog();
			}
		});

		dialog.setSize(240, 450);
		Rectangle bounds = mainFrame.getBounds();
		// Centres the 240 by 450 dialog on the main frame: for a frame at x 100 and width 1000, x
		// is 100 + 500 - 115 = 485.
		dialog.setLocation((int) (bounds.getWidth() / 2 - 115 + bounds.getX()), (int) (bounds.getHeight() / 2 - 225 + bounds.getY()));
		double border = 10;
		// Sizes are in pixels; constraints such as 1,4 name column then row, so the label sits in
		// row 1, the instructions button in row 2, the 225-pixel table in row 4, Remove in row 7
		// and Close in row 9.
		double[][] size = {{border, 208, border}/*columns*/, {border, 55, 20, 5, 225, 5, 5, 35, 15, 35, border/*rows*/}};
		dialog.getContentPane().setLayout(new TableLayout(size));

		// Order matters: createTable, called from buildAlbumSizePanel, needs both the dialog and
		// tableData, and refreshTable later needs doNotOrderList from buildDoNotOrderPanel.
		buildTableData();
		buildAlbumSizePanel();
		buildDoNotOrderPanel();

		dialog.getContentPane().add(new JLabel("<html>Album sizes correlated to order sizes."),"1,1");
		JButton b = new JButton("Correlation instructions");
		b.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				String instructions = "<html>Size correlations allow you to link a non-standard Album Size that is <p>" +
									  "not offered by your lab, to an Order Size that your lab does offer. <p>You will be prompted to link sizes when you try to add an image to a <p>" +
									  "mat that uses a non-standard print size.";
				if (mainFrame.getAlbumPanel().isFullScreen()){
					JOptionPane.showMessageDialog(dialog, instructions, "Correlation Instructions",
				            JOptionPane.INFORMATION_MESSAGE);					
				} else {
					JOptionPane.showMessageDialog(ImageMain.instance, instructions, "Correlation Instructions",
				            JOptionPane.INFORMATION_MESSAGE);					
				}
			}
		});
		dialog.getContentPane().add(b,"1,2");
		b = new JButton("Remove Correlation");
		b.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				removeSelectedCorrelation();
			}
		});
		dialog.getContentPane().add(b, "1,7");
		b = new JButton("Close");
		b.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				closeDialog();
			}
		});
		dialog.getContentPane().add(b, "1,9");		
		dialog.validate();
		dialog.setVisible(true);	
	}

	private void buildTableData(){
		Entry e = null;
		Iterator iter = null;
		int cols = 2;
		// With an empty map the array has no rows, and the placeholder below replaces it.
		if(correlations.size() == 0){
			cols = 0;
		}
		tableData = new Object[correlations.size()][cols];
		iter = correlations.entrySet().iterator();
		int indx =0;
		while (iter.hasNext()){
			e = (Entry)iter.next();
			// assume all the rest are album sizes correlated 
			if(!((String)e.getKey()).equals("UnOrderedList")){
				tableData[indx][0] = e.getKey();
				tableData[indx][1] = e.getValue();
			}
			
			indx++;
		}
		if (tableData.length==0)
		{	
			// A single placeholder row so the table is never empty; it holds no real album size
			// key.
			tableData = new Object[1][2];
			tableData[0][0]="No Correlations";
			tableData[0][1]="";
			
		}
	}
	
	private void refreshTable(){
		buildTableData();
		doNotOrderList.setListData(unOrderedSizes.toArray());
		// The old scroll pane is removed before createTable adds a new one to the same cell 1,4;
		// otherwise both would sit in that cell.
		dialog.getContentPane().remove(tableScrollPane);
		createTable();
		dialog.validate();
		dialog.repaint();
	}
	
	private void createTable(){
		Object[] columnNames = new Object[2];
		columnNames[0] = "Album Size";
		columnNames[1] = "Order Size";
		// Selection indices match tableData rows, since the table is built from that array in
		// order and no sorter is set.
		correlationTable = new JTable(tableData, columnNames);
		tableScrollPane = new JScrollPane(correlationTable);
		dialog.getContentPane().add(tableScrollPane, "1,4");
		dialog.getContentPane().validate();
		dialog.repaint();
		
	}
	
	private void buildAlbumSizePanel(){
		albumSizesPanel = new JPanel();
		albumSizesPanel.setPreferredSize(new Dimension(480, 240));
		double border = 5;
		double[][] size = {{border, 130, border, 130, border, 195, border}/*columns*/, {border, 35, 170, border/*rows*/}};
		albumSizesPanel.setLayout(new TableLayout(size));
		albumSizesPanel.setBorder(BorderFactory.createLoweredBevelBorder());

		// build list of album sizes
		albumSizesPanel.add(new JLabel("<html><font size=+1><b>Album Sizes"),"1,1");
		albumSizeList = new JList(albumSizeKeys.toArray());
		albumSizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The first entry starts selected; on an empty list setSelectedIndex(0) selects nothing.
		albumSizeList.setSelectedIndex(0);
		JScrollPane scrollPane = new JScrollPane(albumSizeList);
		albumSizesPanel.add(scrollPane, "1,2");

		// build list of order sizes
		albumSizesPanel.add(new JLabel("<html><font size=+1><b>Order Sizes"),"3,1");
		orderSizeList = new JList(orderSizeNames.toArray());
		orderSizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		orderSizeList.setSelectedIndex(0);
		scrollPane = new JScrollPane(orderSizeList);
		albumSizesPanel.add(scrollPane, "3,2");

		// correlations label and table
		albumSizesPanel.add(new JLabel("<html><font size=+1><b>Correlations"),"5,1");
		createTable();
	}

	private void buildDoNotOrderPanel(){
		doNotOrderPanel = new JPanel();
		double border = 5;
		double[][] size = {{border, 195, border}, {0, 20, 150, border}};
		doNotOrderPanel.setLayout(new TableLayout(size));
		doNotOrderPanel.setBorder(BorderFactory.createLoweredBevelBorder());

		doNotOrderPanel.add(new JLabel("<html><b>Do Not Order List</b></html>"), "1,1");
		doNotOrderList = new JList(unOrderedSizes.toArray());
		doNotOrderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(doNotOrderList);
		doNotOrderPanel.add(scrollPane, "1,2");
		doNotOrderPanel.validate();
	}

	public void closeDialog(){
		// Both the Close button and the window's close box end here, so either way the listener
		// hears of removals; the cast requires the loaded list to be an ArrayList.
		if (changed&&correlationListener!=null)
			correlationListener.setImageData(correlations, (ArrayList)unOrderedSizes);	
		dialog.dispose();
	}


	private void removeSelectedCorrelation(){
		// -1 means no row is selected; the user is asked to pick one and nothing changes.
		if (correlationTable.getSelectedRow() == -1){
			if (mainFrame.getAlbumPanel().isFullScreen())
				JOptionPane.showMessageDialog(dialog, "Please select a size correlation.", "Select Size",
	        		JOptionPane.INFORMATION_MESSAGE);				
			else
				JOptionPane.showMessageDialog(mainFrame, "Please select a size correlation.", "Select Size",
	        		JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		changed = true;
		// The key is the Album Size cell of the selected row; the map is saved straight away,
		// before the listener is told on close.
		correlations.remove(tableData[correlationTable.getSelectedRow()][0]);
		AlbumStorage.saveKeyValueMap(correlations, AlbumPanel.getAlbumsDir(mainFrame.getProject()));
		refreshTable();
	}
}
