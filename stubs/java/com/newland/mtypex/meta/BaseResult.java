// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): base of the response packets.
package com.newland.mtypex.meta;

public class BaseResult {
}
