/*
 * Holds the code and message common to a server reply.
 */
package com.chinaums.dhjt.beans;

public class BaseResult {
    public String code;
    public String msg;
}
