/*
 * Checks that clicking a header of the Recovery Key Archives table reorders the model's rows. The
 * model is added as the header's mouse listener, and mouse-release events are dispatched inside a
 * column's header rectangle. Row order is read back as space-joined KAIDs.
 */
package com.brilevel.ltkm.tablemodels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilevel.ltkm.unitobjects.KeyArchive;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

/** Recovery Key Archives table: a click on a header sorts the rows, as LTKMUI wires the model to the header. */
class KeyArchiveTableModelTest
{
    @Test
    void idAndTimeColumnsSortAsNumbers()
    {
        KeyArchive[] archives = {
            new KeyArchive(10, "MK", "DF", "c", 900),
            new KeyArchive(9, "MK", "DF", "a", 1000),
            new KeyArchive(100, "MK", "DF", "b", 80) };
        KeyArchiveTableModel model = new KeyArchiveTableModel(archives, null);
        JTable table = new JTable(model);
        JTableHeader header = table.getTableHeader();
        header.addMouseListener(model);
        table.setSize(500, 100);
        header.setSize(500, 20);

        // Column 0 must sort by number: 9 10 100, where a text sort would give 10 100 9.
        click(header, 0);
        assertEquals("9 10 100", ids(model));
        click(header, 4);
        assertEquals("9 10 100", ids(model)); // descending time: 1000, 900, 80
    }

    static void click(JTableHeader header, int col)
    {
        int x = header.getHeaderRect(col).x + 2;
        // Only a release is dispatched, so the model must act on MOUSE_RELEASED. x lies 2 pixels
        // inside the column's left edge.
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
    }

    static String ids(KeyArchiveTableModel model)
    {
        String s = "";
        for (int row = 0; row < model.getRowCount(); row++)
            s += (row == 0 ? "" : " ") + model.getKAID(row);
        return s;
    }
}
