package com.taobao.txc.common;

/**
 * When a branch commits its local work: in phase one (AT) or in phase two.
 */
public enum CommitMode {
    /**
     * getValue returns 1 for phase one and 2 for phase two.
     */
    COMMIT_IN_PHASE1(1), COMMIT_IN_PHASE2(2);

    private final int value;

    CommitMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
