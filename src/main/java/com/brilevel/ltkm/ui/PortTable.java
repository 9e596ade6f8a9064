/*
 * Shows the state of four local service ports in a read-only four-column table: status, enabled
 * flag, description and port number. The nested Model keeps every cell in one array. Its port
 * numbers are derived from a base port through DataFortCommunicator, and its enabled flags come
 * from catalog strings. runTest starts a background worker that can restart the service first and
 * then probes each port in turn through Model.syncPortStatus, which calls TestService.sendEcho and
 * stores the answer in the status column. The Renderer turns the Boolean cells into labels, and
 * the outcome of the enabled flags decides how a failed port is shown.
 */
package com.brilevel.ltkm.ui;

import com.brilevel.ltkm.ConfigurationCatalog;
import com.brilevel.ltkm.net.DataFortCommunicator;
import com.brilevel.ltkm.net.MessageQueue;
import com.brilevel.ui.SwingWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class PortTable extends JTable {

  /**
   * Package-private so that the Renderer and the local Tester class in runTest can read rows,
   * flags and row constants directly.
   */
  Model m_model;
  private Listener m_listener;
  private Renderer m_renderer;

  public static class Model extends AbstractTableModel {

    private ConfigurationCatalog m_db;
    
    /**
     * The plain query port; the other three ports are all computed from it.
     */
    private int      m_basePort;
    private boolean  m_useSSL;
    private boolean  m_usePlainSocket;

    // column indezes
    public final int COL_UP = 0;
    public final int COL_ENABLED = 1;
    /**
     * Column 2 (description) has no constant, so the renderer's final else branch handles it.
     */
    public final int COL_PORT = 3;

    // row indezes, also used below in syncPortStatus()
    public final int ROW_QUERYPORT    = 0;
    public final int ROW_CFGDBPORT    = 1;
    public final int ROW_S_QUERYPORT  = 2;
    public final int ROW_S_CFGDBPORT  = 3;

    /**
     * The header's length fixes the column count, so HEADER, WIDTH and every data row must stay
     * four wide.
     */
    private final String[]   HEADER  =  {  "Status",
                                           "Enabled",
                                           "Description",
                                           "Number",
                                          };

    /**
     * These are minimum widths in pixels, applied in init; getTableWidth sums them to 410.
     */
    private final int[]      WIDTH   =  {  70,
                                           70,
                                           200,
                                           70,
                                          };

    /**
     * The constructor replaces the port and enabled columns, but the status column stays TRUE
     * until a test writes it. Row 0 also sets each column's class.
     */
    private Object[][] data = {
      // status, enabled, desc, port
      {Boolean.TRUE,  Boolean.TRUE,  "Query",  new Integer(15362)},
      {Boolean.TRUE,  Boolean.TRUE,  "Config DB Backup",        new Integer(15363)},
      {Boolean.TRUE,  Boolean.TRUE,  "SSL - Query",             new Integer(15372)},
      {Boolean.TRUE,  Boolean.TRUE,  "SSL - Config DB Backup",  new Integer(15373)}
    };

    /**
     * Row 0 stores the base port itself, and the other rows are computed from it. No table event
     * is fired, so the view only changes when it is repainted.
     */
    public void setPortNumbers(int basePort)
    {
      m_basePort = basePort;
      data[0][3] =new Integer(m_basePort);
      data[1][3] =new Integer(DataFortCommunicator.getConfigDBPort(m_basePort, false));
      data[2][3] =new Integer(DataFortCommunicator.getQueryPort(m_basePort, true));
      data[3][3] =new Integer(DataFortCommunicator.getConfigDBPort(m_basePort, true));
    }

    /**
     * The one flag covers both SSL rows (2 and 3); getUseSSL reads it back from row 2.
     */
    public void setUseSSL(boolean f)
    {
      m_useSSL = f;
      if (m_useSSL)
      {
        data[2][1] = Boolean.TRUE;
        data[3][1] = Boolean.TRUE;
      }
      else
      {
        data[2][1] = Boolean.FALSE;
        data[3][1] = Boolean.FALSE;
      }
    }

    /**
     * The one flag covers both plain rows (0 and 1); getUsePlainSocket reads it back from row 0.
     */
    public void setUsePlainSocket(boolean f)
    {
      m_usePlainSocket = f;
      if (m_usePlainSocket)
      {
        data[0][1] = Boolean.TRUE;
        data[1][1] = Boolean.TRUE;
      }
      else
      {
        data[0][1] = Boolean.FALSE;
        data[1][1] = Boolean.FALSE;
      }
    }

    /**
     * Only the exact string "1" turns SSL on. Null, "0", "true" or " 1" all turn it off.
     */
    public void setUseSSL(String useSSL)
    {
      if (null==useSSL)
        setUseSSL(false);
      else
        setUseSSL(useSSL.equals("1"));
    }

    /**
     * The same rule applies here: only "1" enables plain sockets, and null disables them.
     */
    public void setUsePlainSocket(String usePS)
    {
      if (null==usePS)
        setUsePlainSocket(false);
      else
        setUsePlainSocket(usePS.equals("1")); 
    }

    /**
     * This blocks on a network round trip, so runTest calls it only from its worker thread. A
     * failed or refused probe stores FALSE.
     */
    private boolean setStatusCell(int row, int port, boolean ssl)
    {
      if (TestService.sendEcho(m_db, port, ssl))
      {
        data[row][0] = Boolean.TRUE;
        return true;
      }
      else
      {
        data[row][0] = Boolean.FALSE;
        return false;
      }
    }

    /**
     * Maps a PORT_* code to a table row, a port and an SSL flag. For example, PORT_CFGDB_SSL gives
     * row 3, getConfigDBPort(base, true) and ssl=true. An unknown code returns false and leaves
     * the data untouched. The port is recomputed from m_basePort rather than read from the cell.
     */
    public boolean syncPortStatus(int portType)
    {
      int row=0;
      int port=0;
      boolean ssl=false;
      switch (portType)
      {
      case PORT_QUERY:
        row = ROW_QUERYPORT;
        port = m_basePort;
        break;
      case PORT_CFGDB:
        row = ROW_CFGDBPORT;
        port = DataFortCommunicator.getConfigDBPort(m_basePort, false);
        break;
      case PORT_QUERY_SSL:
        row = ROW_S_QUERYPORT;
        port = DataFortCommunicator.getQueryPort(m_basePort, true);
        ssl = true;
        break;
      case PORT_CFGDB_SSL:
        row = ROW_S_CFGDBPORT;
        port = DataFortCommunicator.getConfigDBPort(m_basePort, true);
        ssl = true;
        break;
      default:
        return false;
      }
      return setStatusCell(row, port, ssl);
    }

    /**
     * The base port is set before the flags, and all three values are read from the catalog only
     * once, here.
     */
    public Model(ConfigurationCatalog db)
    {
      m_db = db;
      setPortNumbers(m_db.getBasePort());
      setUseSSL(m_db.get(ConfigurationCatalog.Key.NET_USE_SSL));
      setUsePlainSocket(m_db.get(ConfigurationCatalog.Key.NET_USE_PLAINSOCKET));
    }

    public int getColumnCount()
    {
      return HEADER.length;
    }

    public int getRowCount()
    {
      return data.length;
    }

    public String getColumnName(int col)
    {
      return HEADER[col];
    }

    public Object getValueAt(int row, int col)
    {
      return data[row][col];
    }

    /**
     * The class comes from row 0, which gives Boolean, Boolean, String and Integer for columns 0
     * to 3.
     */
    public Class getColumnClass(int c)
    {
      return getValueAt(0, c).getClass();
    }

    public boolean isCellEditable(int row, int col)
    {
      return false;
    }

    /**
     * No cell is editable from the UI, but code can still write here, and unlike the other setters
     * this one fires a cell update.
     */
    public void setValueAt(Object value, int row, int col)
    {
      data[row][col] = value;
      fireTableCellUpdated(row, col);
    }

    public int getColumnWidth(int i)
    {
      return WIDTH[i];
    }

    /**
     * Sums the four widths: 70+70+200+70 = 410. getPreferredSize uses this as the table width.
     */
    public int getTableWidth()
    {
      int w = 0;
      for (int i = 0; i < getColumnCount(); i++)
        w += getColumnWidth(i);
      return w;
    }

    /**
     * Reads the port cell of row 0, which setPortNumbers keeps equal to m_basePort.
     */
    public int getBasePort()
    {
      return ((Integer) getValueAt(0, 3)).intValue();
    }

    public boolean getUseSSL()
    {
      return ((Boolean) getValueAt(2, 1)).booleanValue();
    }
    
    public boolean getUsePlainSocket()
    {
      return ((Boolean) getValueAt(0, 1)).booleanValue();
    }
  } // end model class


  /**
   * Both handlers are empty; init registers this object on the model and on the selection model.
   */
  private class Listener implements ListSelectionListener, TableModelListener {
    public void valueChanged(ListSelectionEvent e)
    {

    }

    public void tableChanged(TableModelEvent e)
    {

    }
  }


  private class Renderer extends DefaultTableCellRenderer {

    private Renderer()
    {
    }

    /**
     * The status and enabled columns get a new JLabel on every call and ignore selection and
     * focus. The other two columns reuse the superclass label.
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int col)
    {
      Component c =
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

      if (col == m_model.COL_UP)
      {

        Boolean b = (Boolean) m_model.getValueAt(row, col);
        JLabel l = new JLabel("");
        l.setFont(l.getFont().deriveFont(Font.PLAIN));

        if (b.booleanValue())
          l.setText("Up");
        else
        {
          // A port that is down in a group whose enabled flag is off shows "Configure" instead of
          // "Down". For example, SSL off with row 2 FALSE gives "Configure". An up port always
          // shows "Up", whatever the flag.
          if ((!m_model.getUseSSL())&&((row == m_model.ROW_S_QUERYPORT) || (row == m_model.ROW_S_CFGDBPORT)))
          {
            l.setText("Configure");
            l.setHorizontalAlignment(SwingConstants.CENTER);
            return l;
          }
          if ((!m_model.getUsePlainSocket())&&((row == m_model.ROW_QUERYPORT) || (row == m_model.ROW_CFGDBPORT)))
          {
            l.setText("Configure");
            l.setHorizontalAlignment(SwingConstants.CENTER);
            return l;
          }
          // A JLabel paints its background only when it is opaque, so setOpaque is needed for the
          // pink fill.
          l.setBackground(new Color(0xFF, 0xCC, 0xCC));
          l.setOpaque(true);
          l.setText("<html><font color=RED>Down</font></html>");
        }
        l.setHorizontalAlignment(SwingConstants.CENTER);
        return l;
      }
      else if (col == m_model.COL_ENABLED)
      {
        // TRUE shows a green X, and FALSE shows an empty centred label.
        Boolean b = (Boolean) m_model.getValueAt(row, col);
        JLabel label;
        if (b.booleanValue())
          label = new JLabel("<html><font color=GREEN>X</font></html>");
        else
          label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.CENTER);
        return label;
      }
      else if (col == m_model.COL_PORT)
      {
        // DefaultTableCellRenderer returns itself, which is a JLabel, so the cast holds; port
        // numbers are right-aligned.
        JLabel label = (JLabel) c;
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        return label;
      }
      else
      {
        JLabel label = (JLabel) c;
        label.setHorizontalAlignment(SwingConstants.LEFT);
        return label;
      }
    }
  } // end renderer class


  /////////////////////////////////

  public static interface TestListener {
    /**
     * Called once the test worker has finished, whether all four ports were probed or the run
     * stopped early.
     */
    void finished();
  }

  /**
   * These are the codes syncPortStatus accepts (1 to 4); they are separate from the row indexes 0
   * to 3.
   */
  public static final int PORT_QUERY      = 1;
  public static final int PORT_CFGDB      = 2;
  public static final int PORT_QUERY_SSL  = 3;
  public static final int PORT_CFGDB_SSL  = 4;

  /**
   * The font is applied to both the cells and the header. init runs last because it registers the
   * model, renderer and listener created just before it.
   */
  public PortTable(ConfigurationCatalog db, Font f)
  {
    setFont(f);
    getTableHeader().setFont(f);
    m_model = new Model(db);
    m_listener = new Listener();
    m_renderer = new Renderer();
    init();
  }

  /**
   * The height is fixed at 85 pixels and the width is the sum of the column minimums.
   */
  public Dimension getPreferredSize()
  {
    return new Dimension(m_model.getTableWidth(), 85);
  }

  /**
   * The model's flag and port setters and syncPortStatus fire no table events, so a repaint is
   * what brings their changes onto the screen.
   */
  public void redraw()
  {
    resizeAndRepaint();
  }

  /**
   * One shared renderer serves every column, and each column's minimum width comes from the model.
   */
  private void init()
  {
    setModel(m_model);
    setShowGrid(false);
    TableColumnModel cm = getColumnModel();
    for (int i = 0; i < m_model.getColumnCount(); i++)
    {
      cm.getColumn(i).setMinWidth(m_model.getColumnWidth(i));
      cm.getColumn(i).setCellRenderer(m_renderer);
    }
    setCellSelectionEnabled(false);
    getModel().addTableModelListener(m_listener);
    getSelectionModel().addListSelectionListener(m_listener);
  }

  public Model getData()
  {
    return m_model;
  }

  /**
   * The monitor's range is 0 to 5 and starts at 1. Tester then sets progress to 1, 2, 3 and 4
   * after the four probes. If rebootBeforeTest is set, the service is restarted before any probe.
   */
  public void runTest(Component p, final TestListener l, final boolean rebootBeforeTest)
  {
    // Zero delays make the progress dialog appear at once, instead of after the ProgressMonitor's
    // default wait.
    final ProgressMonitor monitor = new ProgressMonitor(p, "Running LKM server connection test", "  ", 0, 5);
    monitor.setMillisToDecideToPopup(0);
    monitor.setMillisToPopup(0);
    monitor.setProgress(1);

    class Tester {
      ProgressMonitor m_mon;
      int m_progress;

      Tester(ProgressMonitor mon)
      {
        m_mon = mon;
        m_progress = 1;
      }

      /**
       * Cancellation is checked before each port and ends the run by throwing. The note shows the
       * plain text during the blocking probe, then adds "OK" or "no response". The pause keeps
       * each result readable.
       */
      void run(String note, int port) throws InterruptedException
      {
        if (m_mon.isCanceled())
          throw new InterruptedException();
        m_mon.setNote(note);
        m_mon.setNote(m_model.syncPortStatus(port) ? (note+"OK") : (note+"no response"));
        m_mon.setProgress(m_progress++);
        Thread.sleep(600);      // hold message on screen for min of this much time
      }

    }

    final Tester test = new Tester(monitor);

    // All restart and probe work runs in construct, off the event thread; finished then closes the
    // dialog and notifies the caller.
    final SwingWorker worker = new SwingWorker() {

      public Object construct()
      {
        try
        {
          if (rebootBeforeTest)
          {
            monitor.setNote("Restarting server...");
            // waits up to 10 seconds for the service's answer
            MessageQueue.SERVICE.sendMessage(new MessageQueue.Message(MessageQueue.Message.CMD_RESTART), 10);
            monitor.setNote("Restarting server...DONE");
          }
          // The four probes run in a fixed order. Any exception, such as a cancel, an interrupted
          // sleep or a failed restart, silently skips the rest, and ports that were not probed
          // keep their previous status.
          test.run("Testing query port...", PORT_QUERY);
          test.run("Testing config DB port...", PORT_CFGDB);
          test.run("Testing SSL query port...", PORT_QUERY_SSL);
          test.run("Testing SSL config DB port...", PORT_CFGDB_SSL);
        }
        catch (Exception e)
        {
          // we don't mind
        }
        return this;
      }

      public void finished()
      {
        // The monitor is closed before the listener is told, so the dialog is gone when the caller
        // reacts.
        monitor.close();
        l.finished();
      }

    };

    worker.start();
  }
} // end class
