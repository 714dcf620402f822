/*
 * Groups the three facets behind one object, each fetched through its own getter.
 */
package com.chinaums.umsicc.api;

/**
 * A UMS IC card reader: its link to the phone and its EMV level 1 and level 2 commands.
 */
public interface UmsReader {

	Communication getCommunication();

	ReaderEmvL1 getReaderEmvL1();

	ReaderEmvL2 getReaderEmvL2();
}
