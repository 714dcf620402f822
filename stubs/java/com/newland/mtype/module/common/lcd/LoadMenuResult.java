// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): result of loading a menu.
package com.newland.mtype.module.common.lcd;

public class LoadMenuResult {
}
