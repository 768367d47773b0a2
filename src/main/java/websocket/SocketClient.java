/*
 * Wraps a Java-WebSocket client so that subclasses receive the connection's events through the
 * abstract callbacks. The target address is passed through PushoverHosts.resolve before the client
 * is built. Callers construct the object, then call connect(), send() and close(). A close() from
 * this side sets a shared volatile flag that silences open, text, binary, close and error events
 * after it. Ping and pong frames are passed on without checking that flag.
 */
package websocket;

import app.network.PushoverHosts;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A websocket connection whose events arrive at the callbacks below, on the connection's own
 * thread.
 */
public abstract class SocketClient {
    private final WebSocketClient client;

    /**
     * Set by {@link #close()}: a socket closed here reports nothing more, so its late events
     * cannot act on a newer connection. Closed while still connecting, it is closed once open.
     */
    private volatile boolean closedHere;

    public SocketClient(URI uri) {
        // The given URI is turned into a string, rewritten by PushoverHosts.resolve and parsed
        // again, so the client connects to whatever address that call returns.
        client = new WebSocketClient(URI.create(PushoverHosts.resolve(uri.toString()))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (closedHere) {
                    client.close();
                } else {
                    SocketClient.this.onOpen();
                }
            }

            @Override
            public void onMessage(String message) {
                if (!closedHere) {
                    onTextReceived(message);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                if (!closedHere) {
                    onBinaryReceived(toArray(bytes));
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (!closedHere) {
                    onCloseReceived();
                }
            }

            @Override
            public void onError(Exception ex) {
                if (!closedHere) {
                    onException(ex);
                }
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata frame) {
                // The library's default handling answers the ping with a pong; only after that is
                // the payload handed to the subclass.
                super.onWebsocketPing(conn, frame);
                onPingReceived(toArray(frame.getPayloadData()));
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata frame) {
                onPongReceived(toArray(frame.getPayloadData()));
            }
        };
    }

    /**
     * Copies the bytes from the buffer's position up to its limit and moves the position to the
     * limit; an empty buffer gives an empty array.
     */
    private static byte[] toArray(ByteBuffer buffer) {
        final byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    public void connect() {
        client.connect();
    }

    public void send(String message) {
        client.send(message);
    }

    public void close() {
        // The flag is set before closing so that the close event this call causes does not reach
        // onCloseReceived.
        closedHere = true;
        client.close();
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived();
}
