package com.torberel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JToggleButton;

/**
   Implements mutual exclusion for a set of JToggleButton.
   Simply add your buttons with addButton(JToggleButton), and at most one of them will ever
   be selected.
   */
public class ToggleGroup implements ActionListener {
    /**
     * Buttons stay in the group for its lifetime; there is no removal.
     */
    ArrayList buttons = new ArrayList();

    public void addButton(JToggleButton b){
        b.addActionListener(this);
        buttons.add(b);
    }

    public void actionPerformed(ActionEvent e){
        JToggleButton clicked = (JToggleButton)e.getSource();
        // Only a click that leaves a button selected clears the others. Deselecting one can leave
        // none selected.
        if(!clicked.isSelected()) return;

        for(Iterator iter = buttons.iterator(); iter.hasNext();){
            JToggleButton currButton = (JToggleButton)iter.next();
            if(!clicked.equals(currButton)){
                currButton.setSelected(false);
            }
        }
    }

}
