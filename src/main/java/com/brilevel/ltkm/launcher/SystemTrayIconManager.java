package com.brilevel.ltkm.launcher;

import javax.swing.JPopupMenu;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class SystemTrayIconManager
{
    public static String BRILEVEL_LTKM_TOOLTIP = "Brilevel Lifetime Key Management";
    public SystemTrayIconManager() { }
    public void addSystemTrayIconListener(SystemTrayIconListener l) { }
    public void removeSystemTrayIconListener(SystemTrayIconListener l) { }
    public void setRightClickView(JPopupMenu menu) { }
    public void setVisible(boolean b) { }
    public void setText(String tooltip) { }
}
