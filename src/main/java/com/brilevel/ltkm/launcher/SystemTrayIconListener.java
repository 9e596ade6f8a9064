package com.brilevel.ltkm.launcher;

import java.awt.Point;

/**
 * Interface to provide a callback to a generic plug in bean
 * calling class that can be linked to events that are fired
 * after notifications to mouse events from the system tray icon.
 */
public interface SystemTrayIconListener
{
  /**
   * Mouse left button clicked.
   *
   * @param p_mousePos          Mouse position when event was fired.
   * @param p_systemTrayIconBean Launcher system tray bean.
   */
  void mouseClickedLeftButton(final Point p_mousePos, final SystemTrayIconManager p_systemTrayIconBean);

  /**
   * Mouse right button clicked.
   *
   * @param p_mousePos          Mouse position when event was fired.
   * @param p_systemTrayIconBean Launcher system tray bean.
   */
  void mouseClickedRightButton(final Point p_mousePos, final SystemTrayIconManager p_systemTrayIconBean);

  /**
   * Mouse right button double clicked.
   *
   * @param p_mousePos          Mouse position when event was fired.
   * @param p_systemTrayIconBean Launcher system tray bean.
   */
  void mouseRightDoubleClicked(final Point p_mousePos, final SystemTrayIconManager p_systemTrayIconBean);

  /**
   * Mouse left button double clicked.
   *
   * @param p_mousePos          Mouse position when event was fired.
   * @param p_systemTrayIconBean Launcher system tray bean.
   */
  void mouseLeftDoubleClicked(final Point p_mousePos, final SystemTrayIconManager p_systemTrayIconBean);
}
