/*
 * Keeps a list of ChangeListeners for spinner models and notifies each one in the order they were
 * added; subclasses supply the stepping and value logic.
 */
package com.torberel.ui.spinner;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractSpinnerModel implements SpinnerModel2 {
  /**
   * Duplicates are allowed, so a listener added twice receives two events per change.
   */
  protected java.util.List listeners = new ArrayList();

  public AbstractSpinnerModel() {
    super();
  }

  /* (non-Javadoc)
   * @see SpinnerModel2#addChangeListener(javax.swing.event.ChangeListener)
   */
  public void addChangeListener(ChangeListener changeListener) {
    listeners.add(changeListener);
  }

  /**
   * Clients should call this event to make the listeners aware that this model has changed.
   */
  protected void fireStateChanged() {
    for (Iterator i = listeners.iterator(); i.hasNext();) {
      ChangeListener changeListener = (ChangeListener)i.next();
      // A new ChangeEvent with this model as source is created for each listener.
      changeListener.stateChanged(new ChangeEvent(this));
    }
  }

  ChangeListener[] getChangeListeners() {
    // Returns an array built from the list at call time.
    return (ChangeListener[])listeners.toArray(new ChangeListener[listeners.size()]);
  }

  /**
   * Keeps only listeners that are instances of the given type; since only ChangeListeners are
   * added, ChangeListener.class returns them all.
   */
  EventListener[] getListeners(Class listenerType) {
    List list = new ArrayList();
    for (Object listener : listeners) {
      if (listenerType.isInstance(listener)) {
        list.add(listener);
      }
    }
    return (EventListener[])list.toArray(new EventListener[list.size()]);
  }

  /* (non-Javadoc)
   * @see SpinnerModel2#removeChangeListener(javax.swing.event.ChangeListener)
   */
  public void removeChangeListener(ChangeListener changeListener) {
    // List.remove drops only the first matching entry.
    listeners.remove(changeListener);
  }
}
