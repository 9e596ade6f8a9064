package com.brilevel.util;

import java.io.File;

/**
 * Disk related helpers.
 */

public class DiskUtil
{
    /**
     * Returns the bytes available on the disk holding <code>path</code>,
     * or -1 when that is unknown.
     */
    public static long getFreeSpace(String path)
    {
        File f = new File(path);
        if (!f.exists())
        {
            return -1;
        }
        return f.getUsableSpace();
    }
}
