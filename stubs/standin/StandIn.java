/*
 * Base of the two stand-ins (see ZeppelinStandIn and ZeppelinHubStandIn): a Jetty 8 server on
 * localhost that serves websocket connections, prints each text message it receives and keeps it
 * for a test to read.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocket.Connection;
import org.eclipse.jetty.websocket.WebSocketHandler;

public class StandIn extends WebSocketHandler {
  public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
  public final Set<Connection> open = new CopyOnWriteArraySet<Connection>();

  /**
   * Starts serving on localhost; getServer().stop() ends it.
   */
  void listen(int port) throws Exception {
    Server server = new Server(new InetSocketAddress("localhost", port));
    server.setHandler(this);
    server.start();
  }

  public int port() {
    return getServer().getConnectors()[0].getLocalPort();
  }

  /**
   * Answers a message received on a connection; by default there is no answer.
   */
  void answer(Connection from, String text) throws IOException {
  }

  @Override
  public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
    return new WebSocket.OnTextMessage() {
      private Connection connection;

      @Override
      public void onOpen(Connection connection) {
        this.connection = connection;
        open.add(connection);
      }

      @Override
      public void onClose(int closeCode, String message) {
        open.remove(connection);
      }

      @Override
      public void onMessage(String text) {
        System.out.println(StandIn.this.getClass().getSimpleName() + " received: " + text);
        received.add(text);
        try {
          answer(connection, text);
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    };
  }
}
