/*
 * Installs a Ctrl+Shift+L shortcut on the preferences dialog that opens a login dialog tied to one
 * Credentials session. The parent panel is refreshed only when the login state actually changes.
 * The constructor registers the shortcut at once, so the parent's dialog must already exist.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.core.ui.common.Credentials;
import com.torberel.core.ui.common.LoginDialog;
import com.torberel.utils.KeyboardShortcutQueue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class LoginShortcut
{
  private static final String APP_NAME = "torberel";

  private PreferencesPanel parent = null;
  private Credentials session = null;

  public LoginShortcut(PreferencesPanel parent)
  {
    this.parent = parent;
    this.session = new Credentials(APP_NAME);

    registerShortcut(parent.getDialog());
  }

  public void registerShortcut(final Window window)
  {
    AbstractAction listener = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The keystroke is ignored unless this window is the active one.
        if (window.isActive())
        {
          // The state is sampled before the dialog opens so the check below refreshes the parent
          // only on a change, such as logged out to logged in.
          boolean wasValid = session.isValid();
          
          showLoginDialog();
          
          // notify the parent if the login status changed
          
          if (wasValid != session.isValid())
          {
            parent.refresh();
          }
        }
      }
    };

    // The two maps are joined by the CHECK_LOGIN key: the input map sends Ctrl+Shift+L to that
    // key, and the action map sends the key to the listener.
    KeyboardShortcutQueue.getInstance().getInputMap(window).put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK), "CHECK_LOGIN");
    KeyboardShortcutQueue.getInstance().getActionMap(window).put("CHECK_LOGIN", listener);
  }

  private void showLoginDialog()
  {
    LoginDialog dialog = new LoginDialog(parent.getDialog(), "Lab-Only Login", session);
    dialog.setVisible(true);
  }

  public Credentials getSession()
  {
    return session;
  }
}
