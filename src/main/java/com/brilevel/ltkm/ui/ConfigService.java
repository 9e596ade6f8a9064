/*
 * A modal dialog edits the network settings: the base port, the plain-socket and SSL switches and
 * the AKEP2 secret, with a PortTable below that lists the resulting ports and tests them. show
 * builds the dialog, starts a test of the stored settings, then blocks in setVisible until the
 * dialog closes. Save and Test first writes the fields through save, to the ConfigurationCatalog
 * and into the table's data, and only on success runs the table test with its flag set to true;
 * Test runs the test with the flag set to false. The dialog is the table's TestListener, and
 * finished redraws the table.
 */
package com.brilevel.ltkm.ui;

import com.brilevel.ltkm.ConfigurationCatalog;
import com.brilevel.ltkm.LTKMUI;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJCheckBox;
import com.brilevel.ui.BrilevelJLabel;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJTextField;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Edit -> Port...: shows and saves the service's base port, the plain and SSL switches and the
 * AKEP2 secret, then restarts the service's listeners and tests each port (PortTable).
 */
public class ConfigService extends JDialog implements PortTable.TestListener
{
  private ConfigurationCatalog m_db;
  PortTable m_table;
  BrilevelJTextField m_port;
  BrilevelJCheckBox m_plain;
  BrilevelJCheckBox m_ssl;
  BrilevelJTextField m_secret;

  public static void show(Frame owner, ConfigurationCatalog db)
  {
    ConfigService dlg = new ConfigService(owner, db);
    dlg.setLocationRelativeTo(owner);
    // The test is started before setVisible, because setVisible on a modal dialog blocks until the
    // dialog closes; this dialog is passed both as the parent and as the TestListener.
    dlg.m_table.runTest(dlg, dlg, false);
    dlg.setVisible(true);
  }

  ConfigService(Frame owner, ConfigurationCatalog db)
  {
    super(owner, LTKMUI.TITLE_STRING, true);
    m_db = db;
    // The table takes the font of a default BrilevelJLabel so that its text matches the labels.
    m_table = new PortTable(db, new BrilevelJLabel().getFont());
    m_port = new BrilevelJTextField(Integer.toString(db.getBasePort()));
    m_plain = new BrilevelJCheckBox("Plain socket ports (port, port+1, port+2)");
    // The check boxes start from the table's data, not from the catalog keys that save writes.
    m_plain.setSelected(m_table.getData().getUsePlainSocket());
    m_ssl = new BrilevelJCheckBox("SSL ports (port+10, port+11)");
    m_ssl.setSelected(m_table.getData().getUseSSL());
    m_secret = new BrilevelJTextField(db.get(ConfigurationCatalog.Key.NET_AKEP2_SECRET));

    BrilevelJPanel fields = new BrilevelJPanel();
    // The six components fill three of the four rows, two per row from left to right, so both
    // check boxes share the second row.
    fields.setLayout(new GridLayout(4, 2, 5, 5));
    fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    fields.add(new BrilevelJLabel("Base port:"));
    fields.add(m_port);
    fields.add(m_plain);
    fields.add(m_ssl);
    fields.add(new BrilevelJLabel("AKEP2 secret:"));
    fields.add(m_secret);

    BrilevelJButton save = new BrilevelJButton("Save and Test");
    save.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The test runs only if save accepted the port, so a non-numeric port shows the error
          // and leaves the stored settings unchanged.
          if (save())
            m_table.runTest(ConfigService.this, ConfigService.this, true);
        }
      });
    BrilevelJButton test = new BrilevelJButton("Test");
    test.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          m_table.runTest(ConfigService.this, ConfigService.this, false);
        }
      });
    BrilevelJButton close = new BrilevelJButton("Close");
    close.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Disposing the dialog ends the modal setVisible call in show.
          dispose();
        }
      });
    BrilevelJPanel buttons = new BrilevelJPanel();
    buttons.add(save);
    buttons.add(test);
    buttons.add(close);

    getContentPane().setBackground(BrilevelDefines.DCR_BACKGROUND);
    getContentPane().add(fields, BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(m_table), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
  }

  /** Writes the fields to the configuration table and shows the new ports; false if the port is not a number. */
  boolean save()
  {
    int port;
    try
    {
      // The text is trimmed before parsing, so " 9000 " is accepted. Only the number format is
      // checked here.
      port = Integer.parseInt(m_port.getText().trim());
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(this, "An invalid number has been set as the base port. Please try again.",
                                    LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The catalog is written first, then the same values are mirrored into the table's data, so
    // that redraw shows the new ports without reloading. The switches are stored as "1" or "0".
    m_db.setBasePort(port);
    m_db.set(ConfigurationCatalog.Key.NET_USE_PLAINSOCKET, m_plain.isSelected() ? "1" : "0");
    m_db.set(ConfigurationCatalog.Key.NET_USE_SSL, m_ssl.isSelected() ? "1" : "0");
    m_db.set(ConfigurationCatalog.Key.NET_AKEP2_SECRET, m_secret.getText());
    m_table.getData().setPortNumbers(port);
    m_table.getData().setUsePlainSocket(m_plain.isSelected());
    m_table.getData().setUseSSL(m_ssl.isSelected());
    m_table.redraw();
    return true;
  }

  /**
   * This is the TestListener callback; it redraws the table so that its rows show the latest
   * state.
   */
  public void finished()
  {
    m_table.redraw();
  }
}
