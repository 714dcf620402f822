/*
 * Holds the single NetRecordManager, created when this class initializes.
 */
package com.welvilio.netbackup;

final class NetRecordManagerHolder
{
    private NetRecordManagerHolder()
    {
    }

    static final NetRecordManager instance = new NetRecordManager();
}
