/*
 * Extends UiccFileEfRecCyc with a private byte that setSimFileStatus stores and getSimFileStatus
 * returns.
 */
package com.garbebex.file;

public class MultiFileEfRecCyc extends UiccFileEfRecCyc
{
    private byte fileStatus;

    protected final void setSimFileStatus(byte value)
    {
        fileStatus = value;
    }

    protected final byte getSimFileStatus()
    {
        return fileStatus;
    }

}
