// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a screen colour.
package com.newland.mtype.module.common.lcd;

public class Color {
}
