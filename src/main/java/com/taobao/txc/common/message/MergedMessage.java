/*
 * Types that fill their own state by decoding the contents of a ByteBuffer.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

public interface MergedMessage {

    /**
     * decode function
     */
    void decode(ByteBuffer byteBuffer);
}
