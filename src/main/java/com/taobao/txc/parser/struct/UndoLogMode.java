package com.taobao.txc.parser.struct;

/**
 * Status column of an undo-log row: AT_LOG for the undo entries of an AT branch, RT_JOURNEL for
 * the per-server journal row of the RT mode.
 */
public enum UndoLogMode {
    /**
     * The numbers, not the names, are what goes into the status column.
     */
    AT_LOG(0),
    RT_JOURNEL(1);

    private final int value;

    UndoLogMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
