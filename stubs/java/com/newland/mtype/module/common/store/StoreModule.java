// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): record files kept on the reader.
package com.newland.mtype.module.common.store;

import com.newland.mtype.Module;

public interface StoreModule extends Module {

    void initRecord(String name, int recordLen, int field1Offset, int field1Len, int field2Offset, int field2Len);

    int getRecordCount(String name);

    void addRecord(String name, byte[] record);

    byte[] getRecord(String name, int index, byte[] field1, byte[] field2);

    void updateRecord(String name, int index, byte[] field1, byte[] field2, byte[] record);
}
