/*
 * Carries a single newVersion string from a server reply.
 */
package com.chinaums.dhjt.beans;

public class VersionBean {
    public String newVersion;
}
