/*
 * Builds a two-part status strip: a blank filler on the left and a line of key counts on the
 * right. The counts are read from the database when the strip is created and then again every
 * three seconds by a Swing timer. Each refresh runs three count queries on one scrollable,
 * read-only statement and writes the result into a label. On an SQL failure it only prints the
 * error and sets a flag, so the previous text stays. main shows the strip in a small test frame.
 */
package com.brilevel.ltkm.ui;

import com.brilevel.db.DatabaseManager;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ui.BrilevelDefines;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.Border;

public class StatusBar extends JPanel {

  private DatabaseManager m_db;
  /**
   * sync clears this at its start and sets it when a query throws SQLException.
   */
  private boolean         m_dberror;
  private static Border   s_pad = BorderFactory.createEmptyBorder(3,3,3,3);

  // =================================================================================

  public StatusBar(DatabaseManager db)
  {
    init(db);
  }

  // =================================================================================

  private static int getCount(Statement st, String where)
      throws SQLException
  {
    ResultSet rs = st.executeQuery("SELECT count(*) FROM session_logtable WHERE "+where);
    rs.next();   return rs.getInt(1);
  }

  private static String getNote(Statement st, String where)
      throws SQLException
  {
    ResultSet rs = st.executeQuery("SELECT note FROM session_logtable WHERE "+where);
    rs.next();   return rs.getString(1);
  }

  /**
   * rs.getInt is widened to long, so the count is still limited to int range. The same holds for
   * the other long counters below.
   */
  private static long getTotalKeyNum(Statement st)
      throws SQLException
  {
    ResultSet rs = st.executeQuery("SELECT count(*) FROM keytable");
    rs.next();
    return rs.getInt(1);
  }

  private static long getMappingsCount(Statement st)
      throws SQLException
  {
    ResultSet rs = st.executeQuery("SELECT count(*) FROM configdbcktable c");
    rs.next();
    return rs.getInt(1);
  }

  private static long getUniqueKeyNum(Statement st)
      throws SQLException
  {
    ResultSet rs = st.executeQuery("SELECT count(ckid) FROM encryptedcktable");
    rs.next();
    return rs.getInt(1);
  }

  /**
   * Counts rows by moving the cursor to the last row and reading its row number. This needs the
   * scroll-insensitive statement that sync creates, and an empty result gives 0.
   */
  private static long getOrphanKeyNum(Statement st)
      throws SQLException
  {
    ResultSet rs = st.executeQuery("SELECT ckid FROM configdbcktable WHERE dfid = '"
                                   +DataFort.DFID_NULL_VALUE+"'");
    rs.last();
    return rs.getRow();
  }

  // =================================================================================
    
  class ImportStatusBar extends JPanel {

    private Timer   m_timer;
    private JLabel  m_text;

    /**
     * All three queries share one Statement, and running each new query closes the result set of
     * the one before.
     */
    final void sync()
    {
      m_dberror = false;
      try {
        Connection con = m_db.getConnection();
        Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        String s = "LKM Status:  ";

        s += "    Keys: " +
             getUniqueKeyNum(stmt) + " Unique / " + getMappingsCount(stmt) + " Mappings, " +
             getOrphanKeyNum(stmt) + " Possibly without DataFort";

        m_text.setText(s);
        m_text.updateUI();

        stmt.close();
      }
      catch (SQLException e)
      {
        e.printStackTrace(System.err);
        m_dberror = true;
      }
    }

    /**
     * The first sync runs before the timer starts, so the label is filled in as soon as the panel
     * exists; the Timer then repeats it every 3000 ms.
     */
    ImportStatusBar()
    {
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                                                   BorderFactory.createEmptyBorder(0, 3, 0, 3)));
      setBackground(BrilevelDefines.DCR_BACKGROUND);
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      
      m_text = new JLabel("spacer");
      sync();
      add(m_text);
      
      m_timer = new Timer(3000, new ActionListener() {
        public void actionPerformed(ActionEvent ae)
        {
          sync();
        }
      });
      
      m_timer.start();
    }
  }

  /**
   * The horizontal glue takes up the leftover width, so the filler absorbs extra space in the
   * parent's row.
   */
  private class FillerStatusBar extends JPanel {

    private JLabel  m_text;

    FillerStatusBar()
    {
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                                                   BorderFactory.createEmptyBorder(0, 3, 0, 3)));
      setBackground(BrilevelDefines.DCR_BACKGROUND);
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      m_text = new JLabel("   ");
      add(m_text);
      add(Box.createHorizontalGlue());
    }
  }


  // =================================================================================


  private void init(DatabaseManager db)
  {
    // Children are laid out left to right: the filler first, then the counts.
    m_db     = db;

    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
        BrilevelDefines.DCR_BACKGROUND), BorderFactory.createEmptyBorder(2,0,0,0)));
    setBackground(BrilevelDefines.DCR_BACKGROUND);
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    add(new FillerStatusBar());
    add(new ImportStatusBar());
  }

  // =================================================================================

  public static void main(String[] args)
  {
    try
    {
      // If the DatabaseManager constructor throws, db stays null and is passed on to the StatusBar
      // as is.
      DatabaseManager db = null;
      try {
        db = new DatabaseManager();
      }
      catch (Exception e) { }

      JFrame app = new JFrame("test");
      Container p = app.getContentPane();
      p.add(new StatusBar(db));
      app.getRootPane().setPreferredSize(new Dimension(500, 100));
      app.pack();
      app.setVisible(true);
      // This keeps the main thread parked on the frame's monitor; nothing in this file calls
      // notify on it.
      synchronized(app) {
        app.wait();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // =================================================================================

}
