// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): base type of the device modules.
package com.newland.mtype;

public interface Module {
}
