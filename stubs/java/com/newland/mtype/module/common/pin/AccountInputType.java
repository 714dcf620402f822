// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): how the account enters the PIN block.
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
    USE_ACCOUNT, USE_ACCT_HASH
}
