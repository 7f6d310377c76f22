/*
 * Client-side sending contract. The invoke overloads block for a reply object and throw on I/O
 * failure or timeout; one takes a target address. sendResponse answers a message by its id.
 */
package com.taobao.txc.rpc.api;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface TxcClientMessageSender {

    Object invoke(Object request, long timeout) throws IOException, TimeoutException;

    Object invoke(String clientAddress, Object request, long timeout) throws IOException, TimeoutException;

    Object invoke(Object request) throws IOException, TimeoutException;

    void sendResponse(long msgId, String clientAddress, Object response);
}
