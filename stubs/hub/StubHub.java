/*
 * Stand-in for the game's SignalR hub, which can't be had here: a SignalR JSON-protocol endpoint
 * over WebSocket on a local port, without negotiation. It answers the handshake and pings, and
 * once the given player has connected it pushes that player each message it was handed as a
 * "ReceiveNotification" invocation, on each connection. Other players get nothing. It can drop the
 * player's connections, as a server that goes away does.
 */
package hub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class StubHub {
    private static final String SEPARATOR = "\u001e";

    private final MockWebServer server = new MockWebServer();
    private final String userId;
    private final List<String> messages;
    private final Semaphore delivered = new Semaphore(0);
    private final List<WebSocket> playerSockets = new CopyOnWriteArrayList<>();

    public StubHub(String userId, List<String> messages) {
        this.userId = userId;
        this.messages = messages;
    }

    /** Starts listening and returns the hub address, to which the client appends "?userId=". */
    public String start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String player = request.getRequestUrl().queryParameter("userId");
                return new MockResponse().withWebSocketUpgrade(new Connection(userId.equals(player)));
            }
        });
        server.start();
        return "ws://localhost:" + server.getPort() + "/Notif/14";
    }

    /** Waits at most the given seconds for the player's messages to be sent on one more connection. */
    public boolean awaitDelivered(long seconds) throws InterruptedException {
        return delivered.tryAcquire(seconds, TimeUnit.SECONDS);
    }

    /** Closes the player's open connections with 1001, going away. */
    public void drop() {
        playerSockets.forEach(socket -> socket.close(1001, "going away"));
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private class Connection extends WebSocketListener {
        private final boolean forPlayer;

        Connection(boolean forPlayer) {
            this.forPlayer = forPlayer;
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            onMessage(socket, bytes.utf8());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            for (String frame : text.split(SEPARATOR)) {
                if (frame.isBlank()) continue;
                JsonObject message = JsonParser.parseString(frame).getAsJsonObject();
                if (message.has("protocol")) {
                    // Answers every handshake with an empty success whatever protocol is named,
                    // whereas a real SignalR hub replies with an error for a protocol it doesn't
                    // support.
                    socket.send("{}" + SEPARATOR);
                    if (forPlayer) {
                        playerSockets.add(socket);
                        messages.forEach(m -> socket.send(invocation(m)));
                        delivered.release();
                    }
                } else if (message.get("type").getAsInt() == 6) {
                    // Only echoes the client's pings, whereas a real SignalR hub sends its own on
                    // a keep-alive timer.
                    socket.send("{\"type\":6}" + SEPARATOR);
                } else if (message.get("type").getAsInt() == 7) {
                    socket.close(1000, null);
                }
            }
        }
    }

    private static String invocation(String argument) {
        JsonObject invocation = new JsonObject();
        invocation.addProperty("type", 1);
        invocation.addProperty("target", "ReceiveNotification");
        JsonArray arguments = new JsonArray();
        arguments.add(argument);
        invocation.add("arguments", arguments);
        return invocation + SEPARATOR;
    }
}
