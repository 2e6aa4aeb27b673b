/*
 * Declares one websocket client connection: receive and connect or disconnect callbacks, sending
 * text or bytes, and attaching its socket.
 */
package com.hh.websocket;

import java.net.Socket;

/**
 * One connected client to websocket.
 */
public interface IWebsocketConnection {

    public void onReceive(byte[] buffer);

    public void onConnect();

    public void onDisconnect();

    public void send(String content);

    public void send(byte[] buffer);

    public void disconnect();

    public void setChannel(final Socket sc);

}
