package com.brilevel.ltkm.launcher;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The launcher's icon in the system tray of the desktop (java.awt.SystemTray):
 * icon, tooltip, a Swing popup menu on right click, and the mouse events sent
 * to the registered SystemTrayIconListeners. Where the desktop has no system
 * tray every member does nothing.
 */
public class SystemTrayIconManager
{
  /** Tooltip of the icon. */
  public static final String BRILEVEL_LTKM_TOOLTIP = "Brilevel Lifetime Key Management";

  /** Image of the icon, relative to the working directory. */
  private static final String ICON_FILE = "com/brilevel/ui/images/DatafortIcon.gif";

  /**
   * Creates the tray icon (not yet shown), or nothing without a system tray.
   */
  public SystemTrayIconManager()
  {
    if (!SystemTray.isSupported())
    {
      System.out.println("No system tray on this desktop.");
      return;
    }
    m_trayIcon = new TrayIcon(new ImageIcon(ICON_FILE).getImage(), BRILEVEL_LTKM_TOOLTIP);
    m_trayIcon.setImageAutoSize(true);
    m_trayIcon.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        fireMouseClicked(e);
      }
    });
  }

  /**
   * Registers a listener for the mouse events of the icon.
   *
   * @param p_listener the listener.
   */
  public void addSystemTrayIconListener(final SystemTrayIconListener p_listener)
  {
    m_listeners.add(p_listener);
  }

  /**
   * Removes a listener.
   *
   * @param p_listener the listener.
   */
  public void removeSystemTrayIconListener(final SystemTrayIconListener p_listener)
  {
    m_listeners.remove(p_listener);
  }

  /**
   * Sets the popup menu shown on a right click on the icon.
   *
   * @param p_popup the popup menu.
   */
  public void setRightClickView(final JPopupMenu p_popup)
  {
    m_popup = p_popup;
    m_popup.addPopupMenuListener(new PopupMenuListener()
    {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        if (null != m_invoker)
        {
          m_invoker.setVisible(false);
        }
      }

      public void popupMenuCanceled(PopupMenuEvent e)
      {
      }
    });
  }

  /**
   * Shows or removes the icon in the system tray.
   *
   * @param p_visible true to show the icon.
   */
  public void setVisible(final boolean p_visible)
  {
    if (null == m_trayIcon)
    {
      return;
    }
    try
    {
      if (p_visible)
      {
        SystemTray.getSystemTray().add(m_trayIcon);
      }
      else
      {
        SystemTray.getSystemTray().remove(m_trayIcon);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Sets the tooltip of the icon.
   *
   * @param p_text the tooltip.
   */
  public void setText(final String p_text)
  {
    if (null != m_trayIcon)
    {
      m_trayIcon.setToolTip(p_text);
    }
  }

  /**
   * Sends a click on the icon to the listeners; a right click also shows the
   * popup menu at the mouse position.
   *
   * @param e the mouse event of the tray icon (screen coordinates).
   */
  private void fireMouseClicked(final MouseEvent e)
  {
    Point pos = e.getLocationOnScreen();
    boolean left = MouseEvent.BUTTON1 == e.getButton();
    boolean right = MouseEvent.BUTTON3 == e.getButton();
    if (right && 1 == e.getClickCount())
    {
      showPopup(pos);
    }
    for (SystemTrayIconListener l : new Vector<SystemTrayIconListener>(m_listeners))
    {
      if (left && 1 == e.getClickCount())
        l.mouseClickedLeftButton(pos, this);
      else if (left && 2 == e.getClickCount())
        l.mouseLeftDoubleClicked(pos, this);
      else if (right && 1 == e.getClickCount())
        l.mouseClickedRightButton(pos, this);
      else if (right && 2 == e.getClickCount())
        l.mouseRightDoubleClicked(pos, this);
    }
  }

  /**
   * Shows the Swing popup menu next to a screen position; a tiny undecorated
   * window is its invoker, since a TrayIcon takes only AWT menus.
   *
   * @param p_pos the screen position.
   */
  private void showPopup(final Point p_pos)
  {
    if (null == m_popup)
    {
      return;
    }
    if (null == m_invoker)
    {
      m_invoker = new JDialog();
      m_invoker.setUndecorated(true);
      m_invoker.setAlwaysOnTop(true);
      m_invoker.setSize(1, 1);
    }
    // open away from the screen edge, with the mouse at a corner outside the menu
    Dimension size = m_popup.getPreferredSize();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    m_invoker.setLocation(p_pos.x + size.width > screen.width ? p_pos.x - size.width : p_pos.x + 1,
                          p_pos.y + size.height > screen.height ? p_pos.y - size.height : p_pos.y + 1);
    m_invoker.setVisible(true);
    m_popup.show(m_invoker.getContentPane(), 0, 0);
  }

  private final Vector<SystemTrayIconListener> m_listeners = new Vector<SystemTrayIconListener>();
  private TrayIcon m_trayIcon;
  private JPopupMenu m_popup;
  private JDialog m_invoker;
}
