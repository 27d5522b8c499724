/*
 * Stand-in for the Zeppelin notebook server, which can't be had here. It keeps its notes in memory,
 * serves websocket connections at ws://localhost:<port>/ws, and hosts the websocket client the way
 * Zeppelin does: main creates the Client, starts its tasks and closes it on shutdown.
 */
package standin;

import com.google.gson.Gson;
import com.telrilix.zeppelinhub.notebook.websocket.Client;
import com.telrilix.zeppelinhub.notebook.websocket.protocol.ZeppelinMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.zeppelin.conf.ZeppelinConfiguration;
import org.eclipse.jetty.websocket.WebSocket.Connection;

public class ZeppelinStandIn extends StandIn {
  private final Gson gson = new Gson();
  private final Map<String, Map<String, Object>> notes =
      new LinkedHashMap<String, Map<String, Object>>();
  // The note each connection asked for with GET_NOTE
  private final Map<Connection, String> noteOf = new HashMap<Connection, String>();

  /**
   * A note's name is its id.
   */
  public ZeppelinStandIn(int port, String... noteIds) throws Exception {
    for (String noteId : noteIds) {
      Map<String, Object> note = new LinkedHashMap<String, Object>();
      note.put("id", noteId);
      note.put("name", noteId);
      note.put("paragraphs", new ArrayList<Map<String, Object>>());
      notes.put(noteId, note);
    }
    listen(port);
  }

  @Override
  @SuppressWarnings("unchecked")
  synchronized void answer(Connection from, String text) throws IOException {
    ZeppelinMessage msg = gson.fromJson(text, ZeppelinMessage.class);
    Map<String, Object> data = (Map<String, Object>) msg.getData();
    switch (String.valueOf(msg.getOp())) {
      case "LIST_NOTES":
        List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> note : notes.values()) {
          Map<String, Object> info = new LinkedHashMap<String, Object>(note);
          info.remove("paragraphs");
          infos.add(info);
        }
        reply(from, "NOTES_INFO", "notes", infos);
        break;
      case "GET_NOTE":
        String noteId = (String) data.get("id");
        if (notes.containsKey(noteId)) {
          noteOf.put(from, noteId);
          reply(from, "NOTE", "note", notes.get(noteId));
        }
        break;
      case "RUN_PARAGRAPH":
        Map<String, Object> note = notes.get(noteOf.get(from));
        if (note == null) {
          break;
        }
        List<Map<String, Object>> paragraphs = (List<Map<String, Object>>) note.get("paragraphs");
        Map<String, Object> paragraph = null;
        for (Map<String, Object> existing : paragraphs) {
          if (existing.get("id").equals(data.get("id"))) {
            paragraph = existing;
          }
        }
        if (paragraph == null) {
          paragraph = new LinkedHashMap<String, Object>();
          paragraph.put("id", data.get("id"));
          paragraphs.add(paragraph);
        }
        paragraph.put("text", data.get("paragraph"));
        // This only stores the text and marks the paragraph FINISHED in memory, unlike Zeppelin,
        // which runs the paragraph through an interpreter.
        paragraph.put("status", "FINISHED");
        reply(from, "PARAGRAPH", "paragraph", paragraph);
        break;
      default:
        break;
    }
  }

  private void reply(Connection to, String op, String key, Object value) throws IOException {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put(key, value);
    to.sendMessage(gson.toJson(new ZeppelinMessage(op, data)));
  }

  /**
   * Arguments: port hubWebsocketUri token noteId...
   */
  public static void main(String[] args) throws Exception {
    ZeppelinStandIn zeppelin = new ZeppelinStandIn(Integer.parseInt(args[0]),
        Arrays.copyOfRange(args, 3, args.length));
    System.out.println("Zeppelin stand-in at ws://localhost:" + zeppelin.port() + "/ws");
    final Client client = new Client("ws://localhost:" + zeppelin.port() + "/ws", args[1], args[2],
        new ZeppelinConfiguration());
    client.startTasks();
    Runtime.getRuntime().addShutdownHook(new Thread(client::close));
  }
}
