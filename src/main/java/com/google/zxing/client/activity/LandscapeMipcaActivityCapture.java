/*
 * Subclass of the capture activity that adds no members, so it behaves exactly like it.
 */
package com.google.zxing.client.activity;

public class LandscapeMipcaActivityCapture extends MipcaActivityCapture {

}
