package com.chinaums.xgdswipe.util;

/**
 * The POS callback that XGDApp keeps for the UPOS driver.
 */
public interface PosCallback {
}
