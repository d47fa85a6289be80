/*
 * Builds the edit view for one image. A toolbar across the top handles paging, zoom, the external
 * editor, rotation, trash, compare and image selection. Below it, a left column holds the group
 * check boxes and an EXIF list, beside a scrolled display of the image. setImage keeps the
 * navigator, grouping boxes, display pane, info list and editor button in step with the current
 * image, and starts a background load for images still in the import queue. setImageGroup hands
 * the project to the grouping panel and keeps it rebuilt when the project's group list changes,
 * while setImages replaces the navigator's list and picks the image to show.
 */
package com.torberel.client;

import com.torberel.utils.ImageData;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import info.clearthought.layout.TableLayout;

/**
 * <p>The ImageViewPanel is the edit and order panel view that is currently being used in CIS.</p>
 * 
 */
public class ImageViewPanel extends ImageEditPanel
{
  private JPanel imageInfoPanel = null;
  private ImageViewPanel myThis = null;

  public ImageViewPanel(Object imageList, ImageMain mainWindow_)
  {
	this(mainWindow_);
  }


  public ImageViewPanel(ImageMain mainWindow_)
  {
    mainWindow = mainWindow_;

    // The double-click handler below runs on mouse release, so a release with a click count above
    // one shows the current image on the light table and unlocks the panel.
    displayPane = new CISImageDisplayPane();
    displayPane.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      { }

      public void mouseReleased(MouseEvent e)
      {
        if(e.getClickCount() > 1)
        {
          getDisplayPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
          ImageMain.instance.showLightTableImage(getImage());
          setLocked(false);
        }
      }
    });

    setLayout(new BorderLayout());

    imageNavigator = new ImageNavigator(this);
    groupingPanel = new GroupCheckBoxPanel(this);
    displayHolder = new MyPanel();
    myThis = this;

    // Row 0 is a 25-pixel header, row 1 a 5-pixel gap, and row 2 takes almost all of the remaining
    // height, since a TableLayout size between 0 and 1 is a share of the leftover space;
    // showOrderNote fills rows 0 and 2.
    double[][] dataRows2 =
        { {TableLayout.FILL},
          {25 , 5, .9999} };

	TableLayout layout2 = new TableLayout(dataRows2);
	imageInfoPanel = new JPanel(layout2);

    // Runs last because it lays out groupingPanel and imageInfoPanel and may call setImage, which
    // reads imageNavigator, groupingPanel and imageInfoPanel.
    setupToolBar();
  }


  public void setupToolBar()
  {
    JToolBar t = new JToolBar();
    SwingReflectionHelper.setFocusable(t, false);
    //setup toolbar for the top region of the display
    t.add(Box.createHorizontalStrut(225));  //used to get everything on the right side

    SwingReflectionHelper.setFocusable(imageNavigator.previousButton, false);
    t.add(imageNavigator.previousButton);
    t.addSeparator();
    SwingReflectionHelper.setFocusable(imageNavigator.nextButton, false);
    t.add(imageNavigator.nextButton);
    t.addSeparator();





    // The listener below maps each entry to a scale, for example "200%" to 2f, while "Zoom To Fit"
    // passes -1f instead of a scale.
    final String[] items = {"Zoom To Fit","50%","100%","200%","400%"};

    final JComboBox cbox = new JComboBox(items);
    cbox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent arg0)
      {
        String s = (String) cbox.getSelectedItem();
        if("Zoom To Fit".equals(s))
        {
          displayPane.setZoom(-1f);
        }
        else if("50%".equals(s))
          displayPane.setZoom(.5f);
        else if("100%".equals(s))
          displayPane.setZoom(1f);
        else if("200%".equals(s))
          displayPane.setZoom(2f);
        else if("400%".equals(s))
          displayPane.setZoom(4f);
      }
    });
    cbox.setToolTipText("Image display size");
    int width1 = 95;
    // The else pairs with the inner isJava13 test, so only Mac OS widens the box: 112 on Java 1.3,
    // 120 otherwise, and 95 on every other system.
    if (SystemPreferences.isMacOs)
      if (SystemPreferences.isJava13)
        width1 = 112;
      else
        width1 = 120;
    // Equal minimum and maximum sizes stop the toolbar from stretching or squeezing the box.
    cbox.setMaximumSize(new Dimension(width1, 30));
    cbox.setMinimumSize(new Dimension(width1, 30));
    SwingReflectionHelper.setFocusable(cbox, false);
    t.add(cbox);
    t.addSeparator();

    String imageName2 = "Editor.gif";
    if (SystemPreferences.isMacOs)
      imageName2 = "Editor_mac.gif";

    editorButton = new JButton(ResourceLoader.loadImageIcon(imageName2));
    editorButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ExternalEditorPanel openExternalEditor = new ExternalEditorPanel(ImageMain.instance,image);
      }
    });
    editorButton.setToolTipText("Open Image In External Editor");
    t.add(editorButton);
    t.addSeparator(new Dimension(7,1));

    {
      //image rotation buttons
      JButton button = new JButton(ResourceLoader.loadImageIcon("Undo16.gif"));
      button.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The pane size is recomputed after rotating, because a turned image can have a
          // different width and height, and the navigator info is refreshed to match.
          image.rotateCounterClockwise();
          displayPane.updateSize();
          repaint();
          imageNavigator.updateInfo();
        }
      });
      SwingReflectionHelper.setFocusable(button, false);
      button.setToolTipText("Rotate image left");
      t.add(button);

      button = new JButton(ResourceLoader.loadImageIcon("Redo16.gif"));
      button.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          image.rotateClockwise();
          displayPane.updateSize();
          repaint();
          imageNavigator.updateInfo();
        }
      });
      SwingReflectionHelper.setFocusable(button, false);
      button.setToolTipText("Rotate image right");
      t.add(button);
      t.addSeparator(new Dimension(7,1));
    }

    {
      //delete button
      JButton button = new JButton(ResourceLoader.loadImageIcon("Remove16.gif"));
      button.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // When the current group is read-only, which the message below calls the trash group,
          // the button shows a notice instead of removing anything.
          if(!imageGroup.getCurrentGroup().isReadOnly())
          {
            removeCurrentImage();
            displayPane.repaint();
          }
          else
            JOptionPane.showMessageDialog(mainWindow,
                                          "<html>This image has already been deleted.<p>You are currently in the trash group.<p>Pressing the trash button while in<p>the trash group will produce no<p>change.</html>",
                                          "Image already deleted",
                                          JOptionPane.INFORMATION_MESSAGE);
        }
      });
      button.setToolTipText("Move image to trash group");
      SwingReflectionHelper.setFocusable(button, false);
      t.add(button);
      t.addSeparator(new Dimension(7,3));
    }

    try
    {
      if (SystemPreferences.isMacOs)
        buttonBorder = null;
      else
        buttonBorder = null;
    }
    catch(Exception E)
    {
      System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
      buttonBorder = null;
    }

    {
      //compare view button
      JButton compareView = new JButton("Compare");
      compareView.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Pairs the current image with the one after it in the navigator list. Example: with
          // five images and the current one at position 4, 5 is not below 5, so only one image
          // goes to ImageCompareView. An image missing from the list gets -1 from indexOf, which
          // makes the first list entry its partner.
          ArrayList list = imageNavigator.getImages();
          int position = list.indexOf(image);

          if((position+1) < list.size())
          {
            ImageData[] thisImageData = {image, (ImageData)(list.get(position+1))};
            ImageCompareView compareView = new ImageCompareView(thisImageData, imageGroup.getCurrentGroup());
          }
          else
          {
            ImageData[] thisImageData = {image};
            ImageCompareView compareView = new ImageCompareView(thisImageData, imageGroup.getCurrentGroup());
          }
        }
      });
	  compareView.setSize(40,20);
      compareView.setToolTipText("Compare images full screen");
      if(buttonBorder != null)
        compareView.setBorder(buttonBorder);
      SwingReflectionHelper.setFocusable(compareView, false);
      t.add(compareView);
      t.addSeparator(new Dimension(7,3));
    }

    {
      // The selector may grow to 450 by 25 but shrinks no narrower than 55, and the info button is
      // added only when isProductionStudio is false.
      imageNavigator.imageSelector.setPreferredSize(new Dimension(25,25));
      imageNavigator.imageSelector.setMinimumSize(new Dimension(55,20));
      SwingReflectionHelper.setFocusable(imageNavigator.imageSelector, false);
      SwingReflectionHelper.setFocusable(imageNavigator.infoButton, false);
      if(ImageMain.isProductionStudio == false)
      {
        t.add(imageNavigator.infoButton);
        t.addSeparator(new Dimension(2,1));
      }
      t.add(imageNavigator.imageSelector);
      imageNavigator.imageSelector.setMaximumSize(new Dimension(450,25));

      t.add(Box.createHorizontalStrut(10));
    }

    t.setFloatable(false);
    add(t,BorderLayout.NORTH);

    // Columns are a 10-pixel margin, the 202-pixel side column, a zero-width column, a 10-pixel
    // gap, and the display taking the rest. Rows are a 5-pixel margin, the Grouping header, 20% of
    // the spare height for the check boxes, a 25-pixel row, 80% for the info panel and a 25-pixel
    // footer; the display spans every row.
    double[][] dataRows =
        { {10, 202, 0, 10, .99999},
          {5, 25, .20, 25, .80, 25} };

    TableLayout layout = new TableLayout(dataRows);
    JPanel stuffPanel = new JPanel(layout);

    stuffPanel.add(new JLabel("<html><font size=+1><b>Grouping"), "1,1");
    stuffPanel.add(groupingPanel, "1,2,2,2");

    //Display First Image On Setup......
    if (mainWindow.getProject() != null)
    {
      java.util.ArrayList list = (mainWindow.getProject().getAllImagesGroup()).getImages();
      if (list.size() > 0)
        setImage(list.get(0));
    }

    // Called here as well, so the info header is built even when setImage above was skipped.
    showOrderNote();

    stuffPanel.add(imageInfoPanel, "1,4,2,4");
    displayScroll = new JScrollPane(displayPane);
    displayHolder.add(displayScroll, "0,0,C,C");
    displayHolder.invalidate();
    displayHolder.validate();
    displayHolder.repaint();
    stuffPanel.add(displayHolder, "4,0,4,5");

    add(stuffPanel, BorderLayout.CENTER);
  }

  /** Rebuilds the image info panel from the current image's EXIF data. */
  private void showOrderNote()
  {
    imageInfoPanel.removeAll();
    imageInfoPanel.add(new JLabel("<html><font size=+1><b>Image Info"), "0,0");

    JPanel orderOptionsPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0; c.weighty = 0;
    c.fill = GridBagConstraints.BOTH;
    c.gridy++;
    c.weightx = 1.0;
    c.weighty = 1.0;

	// The first pass only counts the EXIF entries, so the table below can be given its rows before
	// any label is added.
	int size = 0;
	if(getImage()!=null)
	{
	HashMap exif = getImage().getExifData();
	if(exif!=null)
	{
		Iterator iter = exif.keySet().iterator();
		while (iter.hasNext()) {
		String value = (String)getImage().getExifValue((String)iter.next());
		size++;
		}
	}
	}


	// Example: with 3 entries the loop runs 5 times and adds 10 rows of alternating 15 and 2
	// pixels; labels go in rows 2, 4 and 6, leaving rows 0, 1 and the last rows empty.
	double[][] dataRows3 = {{TableLayout.FILL},{}};

			TableLayout layout2 = new TableLayout(dataRows3);
			// one label row plus a spacer row per entry
			for (int i=0 ; i<size+2 ; i++)
			{
				layout2.insertRow(layout2.getNumRow(),15);
				layout2.insertRow(layout2.getNumRow(),2);

				}

			JPanel imageDetailPanel = new JPanel(layout2);
			imageDetailPanel.setBackground(Color.white);

		if(getImage()!=null)
		{

		HashMap exif  = getImage().getExifData();
		if(exif!=null)
		{
			Iterator iter = exif.keySet().iterator();
			int dataCounter=2;
			while (iter.hasNext()) {
			Object key = iter.next();
			String value = (String)getImage().getExifValue((String)key);
			// Labels follow the HashMap's iteration order, which is not sorted.
			imageDetailPanel.add(new JLabel("   "+key+": "+value), "0," + dataCounter);
			dataCounter+=2;
			}
		}
			}
  		orderOptionsPanel.add(new JScrollPane(imageDetailPanel), c);

		imageInfoPanel.add(orderOptionsPanel,"0,2");

    imageInfoPanel.invalidate();
    imageInfoPanel.validate();
    imageInfoPanel.repaint();
  }

  public void setImage(Object image_)
  {
    // The wait cursor set here is reset at the end of the method.
    mainWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    if(image_ != null && imageNavigator.getImages() != null)
    {
      // If the image is outside the navigator's current list, the navigator switches to every
      // image in the project so the image can be found there.
      if(!imageNavigator.getImages().contains(image_))
        imageNavigator.setImages(imageGroup.getAllImages());

      // A panel that setImages disabled for an empty list is enabled again once a real image
      // arrives.
      if(!isEnabled())
      {
        displayPane.displayEnabled = true;
        SwingUtils.setEnabledRecursive(this, true);
      }
    }

    // The argument must be an ImageData or null for this cast.
    image = (ImageData)image_;

    //Check If the current image is being imported...
    if(image != null)
    {
      // The import-queue check and the thread start run under the image's own monitor. A pending
      // image is marked dirty and attachToContext runs on a new thread, so this call does not
      // wait; once that thread finishes, refreshIfCurrent is given the same image.
      synchronized(image)
      {
        if(imageGroup != null && imageGroup.getImportQueue() != null && imageGroup.getImportQueue().isPending(image))
        {
          image.markDirty();
          final ImageData image_2 = image;
          Thread isLoading = new Thread()
          {
            public void run()
            {
              image_2.attachToContext();
              refreshIfCurrent(image_2);
            }
          };
          isLoading.start();
        }
      }
    }

    // The grouping boxes and the navigator position are updated only when a project is set.
    if(imageGroup != null && image != null && groupingPanel != null)
    {
      groupingPanel.setSelectedImage(image);
      imageNavigator.setCurrentImage(image);
    }
    if(imageGroup != null && displayPane != null)
    {
      displayPane.updateSize();
      displayPane.repaint();
    }

    if(imageInfoPanel != null)
      showOrderNote();

    // Template images cannot be opened in the external editor.
    if(((imageGroup) != null) && (image_ != null) && (editorButton != null))
    {
      if(((ImageData)image_).isTemplate())
        editorButton.setEnabled(false);
      else
        editorButton.setEnabled(true);
    }

    mainWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));  //should turn off cursor
  }


  public void setImageGroup(ImageProject imgGrp)
  {
    // A null project clears the image and lays the panel out again, but leaves imageGroup holding
    // the previous project.
    if(imgGrp == null)
    {
      setImage(null);
      invalidate();
      validate();
      repaint();
      return;
    }

    imageGroup = imgGrp;

	if (groupingPanel != null)
		groupingPanel.setImageGroup(imgGrp);

	// Each call registers a further listener on the given project. Its rebuild brings the boxes
	// back unticked, so the listener reapplies the current image to restore their ticks.
	if (groupingPanel != null)
		imgGrp.addGroupListChangedListener(new ImageProject.ImageGroupListChanged() {
			public void onProjectChanged(ImageProject project) {
			if (groupingPanel != null) {
			groupingPanel.setImageGroup(project);
			if (image != null) {
				groupingPanel.setSelectedImage(image);
			}
		}
		}
		});
  }


 /**
  * Runs removeCurrentImage and the repaint on a new thread instead of the caller's.
  */
 public void removeInBackground()
  {
    Thread removeThread = new Thread(new Runnable()
    {
      public void run()
      {
        removeCurrentImage();
        displayPane.repaint();
      }
    });
    removeThread.start();
  }


  public void setImages(ArrayList x)
  {
    // An equal list is ignored, so repeated calls with the same contents keep the current image.
    if((x != null) && (x.equals(imageNavigator.getImages())))
      return;

    images = x;
    imageNavigator.setImages(images);

    if(images != null && images.size() > 0)
    {
      if(!isEnabled())
        SwingUtils.setEnabledRecursive(this, true);

      // A pendingIndex of -1 means no image is waiting, so the first one is shown; any other value
      // is clamped into range and then reset to -1. Example: pendingIndex 7 with 5 images shows
      // index 4.
      if(pendingIndex == -1)
        setImage(images.get(0));
      else
      {
        int index = pendingIndex;
        if(index >= images.size())
          index = images.size()-1;
        if(index < 0)
          index = 0;

        setImage(images.get(index));
        pendingIndex = -1;
      }

      if(displayPane != null)
       displayPane.displayEnabled = true;
    }
    else
    {
      // A null or empty list turns off the display and disables every child component.
      if(displayPane != null)
        displayPane.displayEnabled = false;
      SwingUtils.setEnabledRecursive(this, false);
      repaint();
    }

    displayPane.updateSize();
    displayPane.repaint();
  }
  public void setCropMask(com.torberel.utils.CropSet cropSet)
  {}

  public void addCropMask()
  {}

  public void warnLowResolution()
  {}

  protected void refreshCropSets(int sx)
  {
  }

  public void updateSizeButtons()
  {
  }

  public class CISImageDisplayPane extends ImageDisplayPane
  {
    protected BufferedImage getDisplayImage()
    {
      BufferedImage lowResImg = null;

      // Four image sources come from two tests. Without the isProduct9Registered flag, a
      // resolution-checked crop mask picks getLowResTurned and otherwise getLowResFlipped. With
      // the flag, the choice is between getLowResMirrored and getImage3.
      if(FeatureFlags.isProduct9Registered() == false)
      {
      	if(cropMask !=  null && cropMask.isResolutionChecked())
      	  lowResImg = image.getLowResTurned();
      	else
          lowResImg = image.getLowResFlipped();
      }
      else
      {
      	if(cropMask !=  null && cropMask.isResolutionChecked())
          lowResImg = image.getLowResMirrored();
      	else
          lowResImg = image.getImage3();
      }

      return lowResImg;
    }
  }
}
