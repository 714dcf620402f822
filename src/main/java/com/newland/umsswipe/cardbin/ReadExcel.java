package com.newland.umsswipe.cardbin;

/**
 * 卡BIN表读取
 */
public class ReadExcel {
}
