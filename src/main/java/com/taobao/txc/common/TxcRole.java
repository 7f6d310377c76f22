package com.taobao.txc.common;

/**
 * Role the process plays: a transaction client (TM) or a participant (RM).
 */
public enum TxcRole {
    /**
     * TxcConstants.role holds the one this process plays.
     */
    CLIENT, PARTICIPANT
}
