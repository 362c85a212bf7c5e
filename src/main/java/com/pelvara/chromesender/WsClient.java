package com.pelvara.chromesender;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * WebSocket link to the receiver, opened by SenderManager.onWsConnect. Every event is handed to
 * the SenderManager on the client's own read thread: open, message and close to the native layer,
 * an error to onWsErrorFromJava.
 */
public class WsClient extends WebSocketClient {
    private static final String TAG = "WsClient";

    private SenderManager mSenderManager;

    public WsClient(URI serverUri) {
        super(serverUri);
    }

    /**
     * Must be set before connect(), since events are delivered to it without a null check.
     */
    public void setSenderManager(SenderManager senderManager) {
        mSenderManager = senderManager;
    }

    /**
     * A message sent after the socket closed is dropped and only logged.
     */
    public void sendData(String message) {
        try {
            send(message);
        } catch (WebsocketNotConnectedException e) {
            Log.e(TAG, "sendData: not connected, dropped: " + message);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Log.d(TAG, "onOpen: status = " + handshake.getHttpStatus());
        mSenderManager.nativeOnWsOpen();
    }

    @Override
    public void onMessage(String message) {
        Log.d(TAG, "onMessage: " + message);
        mSenderManager.nativeOnWsMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "onClose: code = " + code + ", reason = " + reason + ", remote = " + remote);
        mSenderManager.nativeOnWsClose();
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "onError: " + ex);
        mSenderManager.onWsErrorFromJava();
    }
}
