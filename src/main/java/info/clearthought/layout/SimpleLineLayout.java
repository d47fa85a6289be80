/*
 * Lays out a container's children in one row or column at their preferred sizes, with a fixed gap
 * between neighbours, and aligns each child across that line. layoutContainer places the children
 * in container order, starting at the insets. preferredLayoutSize and minimumLayoutSize add up the
 * children's preferred or minimum sizes along the line, take the largest size across it, and add
 * the insets. The layout keeps no per-component state, so adding and removing components needs no
 * bookkeeping.
 */
package info.clearthought.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 *  Simple Java layout manager with ability to line up components in a single
 * column or row.  The component are alignment optional.<P>
 *
 *  ALIGN_LEFT and ALIGN_TOP are the same.<P>
 *
 * If layout orientation is horizontal then components are stacked top to bottom and
 * justification options ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTER and ALIGN_FILL are useful.
 * If layout orientation is vertical then components are placed left to right and
 * justification options ALIGN_TOP, ALIGN_CENTER and ALIGN_FILL are useful.<P>
 *
 * The spacing is constant between all components.<P>
 *
 */
public class SimpleLineLayout implements LayoutManager, Serializable
{

   public final static int HORIZONTAL	= 0;
   public final static int VERTICAL	= 1;
   public final static int ALIGN_LEFT	= 0;
   public final static int ALIGN_TOP	= 0;
   public final static int ALIGN_CENTER	= 1;
   public final static int ALIGN_FILL	= 2;
   public final static int ALIGN_BOTTOM	= 3;
   public final static int ALIGN_RIGHT	= 4;
   /**
    * Static and public, so changing it affects only layouts built afterwards with the shorter
    * constructors.
    */
   public static int defaultGap		= 5;
   protected int orientation		= HORIZONTAL;
   protected int alignment			= ALIGN_LEFT;
   protected int gap;

   /**
    *  Default orientation is horizontal, alignment is Left, and gap is 5 (default).
    *
    *
    */
   public SimpleLineLayout()
   { this(HORIZONTAL, ALIGN_LEFT, SimpleLineLayout.defaultGap); }

   /**
    *  Default alignment is Left and gap is 5 (default).
    *
    *
    */
   public SimpleLineLayout(int orientation)
   { this(orientation, ALIGN_LEFT, SimpleLineLayout.defaultGap); }

   /**
    * Out-of-range values are replaced rather than rejected: an unknown orientation becomes
    * HORIZONTAL, an unknown alignment becomes ALIGN_LEFT, and a negative gap becomes 0. ALIGN_TOP
    * needs no check of its own because it equals ALIGN_LEFT.
    */
   public SimpleLineLayout(int orientation, int alignment, int gap)
   {
      if (orientation != HORIZONTAL && orientation !=  VERTICAL)
			orientation = HORIZONTAL;
      if (alignment != ALIGN_LEFT && alignment != ALIGN_CENTER && alignment != ALIGN_FILL && alignment != ALIGN_RIGHT && alignment != ALIGN_BOTTOM)
			alignment = ALIGN_LEFT;
		if (gap < 0) gap = 0;
			this.orientation = orientation;
			this.alignment = alignment;
			this.gap = gap;
   }

   public void layoutContainer(Container container)
   {		
      Dimension layoutSize = container.getSize();
      Insets insets = container.getInsets();
      int x = insets.left;
      int y = insets.top;
      Component[] components = container.getComponents();
      Dimension dim = null;
      // Any orientation other than horizontal advances x for each child, so children run left to
      // right while alignment sets y. ALIGN_RIGHT has no case here and leaves y at the top inset.
      if (orientation != HORIZONTAL)
      {
         for (int i = 0; i < components.length; i++)
         {
            dim = components[i].getPreferredSize();
            switch (alignment)
            {
              	case ALIGN_TOP:
						y = insets.top;
						break;
		       	case ALIGN_BOTTOM:
						y = layoutSize.height - dim.height - insets.bottom;
						break;
		       	case ALIGN_CENTER:
						// The whole difference is shifted, because minus binds tighter than >>,
						// which halves the free height. With height 100, insets of 10 and 10 and a
						// child 30 high, y = (50 >> 1) + 10 = 35.
						y = (layoutSize.height - insets.top - insets.bottom - dim.height >> 1) + insets.top;
						break;
					case ALIGN_FILL:
						y = insets.top;
						// Fill stretches the child to the inner height while keeping its preferred
						// width.
						dim.height = layoutSize.height - insets.top - insets.bottom;
						break;
            }
            components[i].setBounds(x, y, dim.width, dim.height);
            x += dim.width + gap;
         }
      }
      else
		{
         // Horizontal orientation stacks children downward and alignment sets x. ALIGN_BOTTOM has
         // no case here and leaves x at the left inset.
         for (int i = 0; i < components.length; i++)
         {
            dim = components[i].getPreferredSize();
            switch (alignment)
				{
					case ALIGN_LEFT:
						x = insets.left;
						break;
					case ALIGN_RIGHT:
						x = layoutSize.width - dim.width - insets.right;
						break;
					case ALIGN_CENTER:
						x = (layoutSize.width - insets.left - insets.right - dim.width >> 1) + insets.left;
						break;
					case ALIGN_FILL:
						x = insets.left;
						dim.width = layoutSize.width - insets.left - insets.right;
						break;
            }
            components[i].setBounds(x, y, dim.width, dim.height);
            y += dim.height + gap;
         }
      }
   }

   public Dimension preferredLayoutSize(Container container)
   {
      int x = 0;
      int y = 0;
      Component[] components = container.getComponents();
      Dimension dim = null;
      if (orientation == HORIZONTAL)
      {
         for (int i = 0; i < components.length; i++)
         {
            dim = components[i].getPreferredSize();
            if (x < dim.width) x = dim.width;
				// One gap follows each child, and the last one is taken back after the loop.
				// Heights 20 and 30 with gap 5 give 20 + 5 + 30 = 55, and an empty container gives
				// just the insets.
				y += dim.height + gap;
         }
         if (components.length > 0) y -= gap;
      }
      else
      {
         for (int i = 0; i < components.length; i++)
         {
            dim = components[i].getPreferredSize();
            x += dim.width + gap;
            if (y < dim.height) y = dim.height;
         }
         if (components.length > 0) x -= gap;
      }
      Insets insets = container.getInsets();
      x += insets.left + insets.right;
      y += insets.top + insets.bottom;
      return new Dimension(x, y);
   }

   public Dimension minimumLayoutSize(Container container)
   {
      int x = 0;
      int y = 0;
      Component[] components = container.getComponents();
      Dimension dim = null;
      if (orientation == HORIZONTAL)
      {
         for (int i = 0; i < components.length; i++)
         {
            // Same arithmetic as preferredLayoutSize, but using each child's minimum size.
            dim = components[i].getMinimumSize();
            if (x < dim.width) x = dim.width;
            y += dim.height + gap;
         }
         if (components.length > 0) y -= gap;
      }
      else
      {
         for (int i = 0; i < components.length; i++)
         {
            dim = components[i].getMinimumSize();
            x += dim.width + gap;
            if (y < dim.height) y = dim.height;
         }
         if (components.length > 0) x -= gap;
      }
		Insets insets = container.getInsets();
      x += insets.left + insets.right;
      y += insets.top + insets.bottom;
      return new Dimension(x, y);
   }

   public void addLayoutComponent(String s, Component c)	{}
   public void removeLayoutComponent(Component c)	{}
}
