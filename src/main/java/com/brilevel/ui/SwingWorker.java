package com.brilevel.ui;

import javax.swing.SwingUtilities;

/**
 * Runs <code>construct()</code> on a worker thread, then
 * <code>finished()</code> on the event dispatching thread.
 */

public abstract class SwingWorker
{
    public abstract Object construct();

    /**
     * Called on the event dispatching thread once construct() returned.
     */
    public void finished()
    {
    }

    public Object get()
    {
        return value;
    }

    public void start()
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    value = construct();
                }
                finally
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            finished();
                        }
                    });
                }
            }
        }, "SwingWorker");
        t.setDaemon(true);
        t.start();
    }

    private volatile Object value;
}
