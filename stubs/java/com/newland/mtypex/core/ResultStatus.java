// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): how a command ended.
package com.newland.mtypex.core;

public enum ResultStatus {
    SUCCESS, FAILED
}
