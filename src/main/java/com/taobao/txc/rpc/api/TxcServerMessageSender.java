/*
 * Server-side sending contract, addressed by group, domain and client address, or by a Netty
 * Channel. sendRequest and sendRtRequest return nothing, and sendResponse replies to a message id.
 * The invoke overloads block for a reply object and throw on I/O failure or timeout.
 */
package com.taobao.txc.rpc.api;

import io.netty.channel.Channel;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface TxcServerMessageSender {

    void sendRequest(String group, String domain, String clientAddress, Object request);

    void sendRtRequest(String group, String domain, String clientAddress, Object request);

    void sendResponse(long msgId, String group, String domain, String clientAddress, Object response);

    void sendResponse(long msgId, Channel channel, Object response);

    Object invoke(String group, String domain, String clientAddress, Object request, long timeout) throws IOException, TimeoutException;

    Object invoke(String group, String domain, String clientAddress, Object request) throws IOException, TimeoutException;
}
