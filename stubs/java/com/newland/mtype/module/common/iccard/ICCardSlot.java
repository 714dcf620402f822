// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): card slots.
package com.newland.mtype.module.common.iccard;

public enum ICCardSlot {
    IC1
}
