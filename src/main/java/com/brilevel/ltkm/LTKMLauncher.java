/*
 * Runs the desktop tray launcher. The constructor builds a tray icon with Show, About and Exit
 * menu items, then creates the LTKMSystem that owns the main window. A system-root preference flag
 * marks a running instance: main sets it to 1 after startup, and exit() sets it back to 0 before
 * ending the JVM. If the flag is still 1 from a run that never went through exit(), the next start
 * shows a warning and quits, and that quit also resets the flag to 0. The main thread then sits in
 * a wait loop while Swing and tray callbacks do the work.
 */
package com.brilevel.ltkm;

import com.brilevel.ltkm.launcher.SystemTrayIconListener;
import com.brilevel.ltkm.launcher.SystemTrayIconManager;

import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class LTKMLauncher implements SystemTrayIconListener
{

    /**
     * Called by cleanUp and by the main window's close handler. The flag is cleared before
     * System.exit so the next main() sees 0. If writing the preference throws, the trace is
     * printed and System.exit is never reached, so the JVM keeps running.
     */
    static void exit()
    {
	try
	{
	    Preferences systemPrefs = Preferences.systemRoot();
	    systemPrefs.putInt("Brilevel-ltkmrunning", 0);
	    System.exit(0);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    }

    public LTKMLauncher()
    {
	try
	{
	    // If this look and feel cannot be loaded, the failure is ignored and Swing keeps its
	    // default.
	    javax.swing.UIManager.setLookAndFeel(
					  "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
	}
	catch(Exception e)
	{

	}
	mgr = new SystemTrayIconManager();
	JPopupMenu jPopupMenu1 = new JPopupMenu();
	JMenuItem jMenuItem1 = new JMenuItem();
	JMenuItem jMenuItem2 = new JMenuItem();
	JMenuItem jMenuItem3 = new JMenuItem();
	jMenuItem2.setText("Show Lifetime Key Management");
	jPopupMenu1.add(jMenuItem2);
	jMenuItem3.setText("About");
	jPopupMenu1.add(jMenuItem3);
	jPopupMenu1.add(new JPopupMenu.Separator());
	jMenuItem1.setText("Exit");
	jPopupMenu1.add(jMenuItem1);


	// Registering here routes the tray icon's mouse events to the four callbacks below.
	mgr.addSystemTrayIconListener(this);

	// Exit hides the icon, then cleanUp unregisters this listener and ends the process through
	// exit().
	jMenuItem1.addActionListener(new ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent e)
	    {
		mgr.setVisible(false);
		LTKMLauncher.this.cleanUp();

	    }
	}
				    );
	jMenuItem2.addActionListener(new ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent e)
	    {
		// theSys is only assigned on the constructor's last line, so this action relies on the
		// constructor having completed.
		theSys.theUI.setVisible(true);
	    }
	}
				    );
	jMenuItem3.addActionListener(new ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent e)
	    {
		javax.swing.JOptionPane.showMessageDialog(null,
		                                          LTKMUI.ABOUT_LTKM_STRING,
		                                          LTKMUI.TITLE_STRING,
		                                          javax.swing.JOptionPane.
		                                          INFORMATION_MESSAGE);


	    }
	}
				    );

	mgr.setRightClickView(jPopupMenu1);
	mgr.setVisible(true);

	// Built last, after the icon is visible. The one-argument constructor passes isWinService
	// false, so it shows the UI. It exits the process itself if setup or the crypto self-test
	// fails.
	theSys = new LTKMSystem(this);
    }
    public void cleanUp()
    {
	mgr.setVisible(false);
	mgr.removeSystemTrayIconListener(this);
	exit();
    }

    public void mouseClickedLeftButton(final java.awt.Point pos,
				       final SystemTrayIconManager source)
    {


    }
    public void mouseClickedRightButton(final java.awt.Point pos,
					final SystemTrayIconManager source)
    {


    }
    /**
     * Only a left double-click does anything; like the Show menu item, it reopens the main window.
     */
    public void mouseLeftDoubleClicked(final java.awt.Point pos,
				       final SystemTrayIconManager source)
    {
	theSys.theUI.setVisible(true);
    }
    public void mouseRightDoubleClicked(final java.awt.Point pos,
					final SystemTrayIconManager source)
    {


    }
    /**
     * Blocks the calling thread for about 2000 ms while the tray shows a still-running message,
     * then restores the standard tooltip.
     */
    public void setTextFor2Seconds()
    {
	mgr.setText("Brilevel Lifetime Key Management still running.");
	try
	{
	    Thread.sleep(2000);
	}
	catch(Exception e)
	{

	}
	mgr.setText(SystemTrayIconManager.BRILEVEL_LTKM_TOOLTIP);
    }
    public static void main(String[] args)
    {
	// The launcher and its system, including the visible UI, are created before the preference
	// check, so on the already-running path cleanUp exits after the UI exists.
	LTKMLauncher rt = new LTKMLauncher();
	int val;
	System.out.println("Starting");
	try
	{
	    // Check the system preferences to decide whether to start
	    Preferences systemPrefs = Preferences.systemRoot();
	    // getInt returns -1 when the key is absent. Only an exact 1 counts as running; 0 from a
	    // clean exit, or -1, takes the else branch.
	    val = systemPrefs.getInt("Brilevel-ltkmrunning", -1);
	    if (1 == val)
	    {
		javax.swing.JOptionPane.showMessageDialog(null,
		    "Please check if Brilevel Lifetime Key Management already running on your system.\nIf not, restart Brilevel LKM.",
		     LTKMUI.TITLE_STRING,
		     javax.swing.
		     JOptionPane.
		     INFORMATION_MESSAGE);
		rt.cleanUp();
	    }
	    else
	    {
		systemPrefs.putInt("Brilevel-ltkmrunning", 1);
		// flush pushes the flag to the backing store now instead of at some later point.
		systemPrefs.flush();
	    }
	}
	catch(Exception e)
	{
	    System.out.println("error starting LKM");
	    e.printStackTrace();
	}
	try
	{
	    // Keeps main alive; wait(1) requires rt's monitor, hence the synchronized block. Only an
	    // InterruptedException leaves the loop, and that path ends in cleanUp.
	    while (true)
	    {
		synchronized(rt)
		{
		    rt.wait(1);
		}
	    }
	}
	catch(InterruptedException x)
	{
	    x.printStackTrace();
	    System.out.println(
		"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
	    rt.cleanUp();
	}
    }
    private LTKMSystem theSys;
    private SystemTrayIconManager mgr;
}
