/*
 * Bridges a Zeppelin server and ZeppelinHub over websockets, keeping one hub connection, one
 * Zeppelin connection per note id, and a general-purpose Zeppelin connection used for note
 * listing. Text arriving on a note's Zeppelin connection is wrapped with token and noteId meta and
 * forwarded to the hub, and hub messages have their meta stripped and are sent to the Zeppelin
 * connection for the noteId in that meta, which is opened on demand. startTasks puts retrying
 * connect tasks, a hub heartbeat and a Zeppelin ping on one two-thread scheduled executor. The
 * note map is guarded by its own monitor and the hub connection by the Client monitor. close sends
 * DEAD, tears down connections and stops the shared factory.
 */
package com.telrilix.zeppelinhub.notebook.websocket;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telrilix.zeppelinhub.notebook.websocket.protocol.OP;
import com.telrilix.zeppelinhub.notebook.websocket.protocol.ZeppelinHubMessage;
import com.telrilix.zeppelinhub.notebook.websocket.protocol.ZeppelinMessage;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.zeppelin.conf.ZeppelinConfiguration;
import org.eclipse.jetty.websocket.WebSocket.Connection;
import org.eclipse.jetty.websocket.WebSocket.OnTextMessage;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client {
  private Logger LOG = LoggerFactory.getLogger(Client.class);
  private URI zeppelinURI;
  private URI zeppelinhubURI;
  /**
   * Keyed by note id, plus the general-purpose id; every compound read-then-write on it locks the
   * map itself. Entries leave through removeZeppelinConnection or through removeConnMap when a
   * socket closes.
   */
  private Map<String, Connection> zeppelinConnectionMap;
  /**
   * Written only inside methods synchronized on this Client, so concurrent callers never open two
   * hub connections at once; the isHubConn checks read it without that lock.
   */
  private Connection zeppelinhubConnection;
  private WebSocketClient zeppelinhubClient;
  private WebSocketClient zeppelinClient;
  private WebSocketClientFactory factory;
  private String token;

  /**
   * Static but assigned by every constructor, so each new Client replaces the one instance all
   * Clients share.
   */
  private static Gson gson;
  // note id for zeppelin general purpose websocket connection
  private final static String generalWSNoteId = "general-purpose-ws";
  // maximum message size (42 MB)
  private final static int maxTextMessageSize = 42 * 1024 * 1024;
  /**
   * Two threads shared by the auth task, both retrying connect tasks, the heartbeat and the ping;
   * a retry loop sleeping between attempts holds a thread the whole time.
   */
  private ScheduledExecutorService executor;
  // Interval in seconds between the ping message sent to ZeppelinHub
  private static final int zeppelinHubPingInterval = 25;
  // Maximum idle time for ZeppelinHub connection is 30 s
  private static final int zeppelinHubConnectionMaxIdleTime = 30 * 1000;
  /**
   * Stays null with the token-only constructor, which is why serialize checks for null before
   * reading it.
   */
  WebsocketAuthentication auth;

  /**
   * Both URIs are parsed here, so a malformed string fails construction with URISyntaxException
   * before any client or thread is created.
   */
  public Client(String zeppelinUri, String hubUri, String token, ZeppelinConfiguration conf)
      throws Exception {
    this.zeppelinURI = new URI(zeppelinUri);
    this.zeppelinhubURI = new URI(hubUri);
    this.token = token;
    this.gson = new Gson();
    setConnectionOpts();
    this.executor = Executors.newScheduledThreadPool(2);
    auth = new WebsocketAuthentication(token, conf);
    if (auth.getAuthSupported()) {
      LOG.info("Started auth task");
      executor.submit(auth);
    }
  }

  /**
   * Leaves both URIs null, so setZeppelinUri and setZeppelinHubUri must be called before
   * startTasks; no auth task is created and Zeppelin messages carry no principal, ticket or roles.
   */
  public Client(String token)
      throws Exception {
    this.zeppelinURI = null;
    this.zeppelinhubURI = null;
    this.token = token;
    this.gson = new Gson();
    setConnectionOpts();
    this.executor = Executors.newScheduledThreadPool(2);
  }

  public void startTasks() {
    // Hub connect: no initial delay, a retry every 5000 ms, giving up once 10000 * 2 + 5000 =
    // 25000 ms have passed since the task began.
    Runnable hubWsTaskAtStart = new ZeppelinHubConnectionRunnable(this, 0, 5000, 10000 * 2 + 5000);

    executor.submit(hubWsTaskAtStart);
    Runnable hubHeartbeatTask = new ZeppelinHubHeartbeat(this);
    // Runs at once, then 25 s after each run ends, which stays under the 30 s hub idle time; since
    // the ping goes through getHubConnection, each beat also reopens a closed hub connection.
    executor.scheduleWithFixedDelay(hubHeartbeatTask, 0, zeppelinHubPingInterval, TimeUnit.SECONDS);

    // Zeppelin general connection: waits 10 s, retries every 10 s, and gives up after 24 * 60 * 60
    // * 1000 = 86,400,000 ms (one day); listNotes follows only on success.
    Runnable zeppelinWsTask = new ZeppelinConnectionRunnable(this, 10 * 1000, 10 * 1000,
        24 * 60 * 60 * 1000);
    executor.submit(zeppelinWsTask);
    Runnable pingTask = new PingRunnable(this);
    // First ping after 60 s, then every 240 s at a fixed rate.
    executor.scheduleAtFixedRate(pingTask, 1 * 60, 4 * 60, TimeUnit.SECONDS);
  }

  /**
   * Both clients come from the one factory started here. The hub cookie holds the token as it was
   * at this call, so a later setToken changes only the token put into message data and meta.
   */
  private void setConnectionOpts()
      throws Exception {
    zeppelinConnectionMap = new HashMap<String, Connection>();
    zeppelinhubConnection = null;
    // One started factory backs both clients; close stops it.
    factory = new WebSocketClientFactory();
    factory.start();
    this.zeppelinhubClient = factory.newWebSocketClient();
    zeppelinhubClient.getCookies().put("X-Zeppelin-Token", this.token);
    zeppelinhubClient.setOrigin("*");
    zeppelinhubClient.setMaxTextMessageSize(maxTextMessageSize);
    // Only the hub client gets a 30 s idle limit; the Zeppelin client keeps the library default.
    zeppelinhubClient.setMaxIdleTime(zeppelinHubConnectionMaxIdleTime);
    zeppelinClient = factory.newWebSocketClient();
    zeppelinClient.setOrigin("*");
    zeppelinClient.setMaxTextMessageSize(maxTextMessageSize);
  }

  public void setZeppelinUri(String zeppelinUri)
      throws URISyntaxException {
    this.zeppelinURI = new URI(zeppelinUri);
  }

  public URI getZeppelinUri() {
    return this.zeppelinURI;
  }

  public void setZeppelinHubUri(String zeppelinHubUri)
      throws URISyntaxException {
    this.zeppelinhubURI = new URI(zeppelinHubUri);
  }

  public URI getZeppelinHubUri() {
    return this.zeppelinhubURI;
  }

  public String getToken() {
    return this.token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  /**
   * Read without the map lock, so the size is only a snapshot.
   */
  int getZeppelinConnectionCount() {
    return this.zeppelinConnectionMap.size();
  }

  /**
   * Closes the ZeppelinHub connection if it is open and resets it to null.
   */
  synchronized void closeHubConnection() {
    if (zeppelinhubConnection != null && zeppelinhubConnection.isOpen()) {
      LOG.info("ZeppelinHub connection was open, closing..");
      zeppelinhubConnection.close();
    }
    zeppelinhubConnection = null;
    LOG.info("Setting ZeppelinHub connection to null");
  }

  /**
   * Maps a Zeppelin note id to a websocket connection
   *
   * @param noteId
   * @return websocket connection to Zeppelin
   * @throws Exception
   */
  public Connection getZeppelinConnection(String noteId)
      throws Exception {
    // The first check is under the lock, but the open below happens outside it so a slow open (up
    // to 5 s) does not block other notes or onClose callbacks.
    synchronized (zeppelinConnectionMap) {
      if (zeppelinConnectionMap.containsKey(noteId)) {
        LOG.info("Connection for {} exists in map", noteId);
        return zeppelinConnectionMap.get(noteId);
      }
    }

    ZeppelinSocket zeppelinSocket = new ZeppelinSocket(noteId, this);
    try {
      LOG.info("Create websocket connection {} {}", zeppelinURI.toString(), noteId);
      // Waits at most 5 s for the handshake; a timeout or failed open surfaces as TimeoutException
      // or ExecutionException to the caller.
      Connection connection =
          zeppelinClient.open(zeppelinURI, zeppelinSocket).get(5,
              TimeUnit.SECONDS);
      // Re-checks under the lock because another thread may have opened the same note meanwhile.
      // For note "A" opened by two threads at once, the first put wins and the second closes its
      // own connection and returns the winner's, so the map keeps one connection per note.
      synchronized (zeppelinConnectionMap) {
        if (zeppelinConnectionMap.containsKey(noteId)) {
          connection.close();
          connection = zeppelinConnectionMap.get(noteId);
        }
        else {
          zeppelinConnectionMap.put(noteId, connection);
        }
      }

      // GET_NOTE goes out on every call that gets past the cached-entry return above, including
      // the duplicate case, but never for the general-purpose id.
      if (!noteId.equals(generalWSNoteId)) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("id", noteId);
        ZeppelinMessage getNoteMsg = new ZeppelinMessage(OP.GET_NOTE, data);

        String msg = serialize(getNoteMsg);
        connection.sendMessage(msg);
      }
      return connection;
    } catch (InterruptedException | ExecutionException | TimeoutException | IOException e) {
      throw e;
    }
  }

  /**
   * Mutates the passed message, adding principal, ticket and roles only when an auth object exists
   * and reports support, then encodes it with Gson.
   */
  String serialize(ZeppelinMessage zeppelinMsg) {
    if (auth != null && auth.getAuthSupported()) {
      zeppelinMsg.setPrincipal(this.auth.getPrincipal());
      zeppelinMsg.setTicket(this.auth.getTicket());
      zeppelinMsg.setRoles(this.auth.getRoles());
    }
    LOG.debug("Auth supported is {}", auth != null && this.auth.getAuthSupported());

    String msg = gson.toJson(zeppelinMsg);
    LOG.debug("Serialized Zeppelin message is {}", msg);
    return msg;
  }

  /**
   * Hub messages get no auth fields; only the Zeppelin direction carries them.
   */
  String serialize(ZeppelinHubMessage hubMsg) {
    String msg = gson.toJson(hubMsg);
    LOG.debug("Serialized ZeppelinHub message is {}", msg);
    return msg;
  }

  /**
   * The callers log the op right after this, so JSON that decodes but has no op throws there and
   * is caught as an unknown-format message.
   */
  ZeppelinMessage deserializeZeppelin(String msg) {
    return gson.fromJson(msg, ZeppelinMessage.class);
  }

  ZeppelinHubMessage deserializeHub(String msg) {
    return gson.fromJson(msg, ZeppelinHubMessage.class);
  }

  /**
   * Sends only when the general-purpose connection is already in the map; replies arriving on that
   * connection go to handleZIMSpecific rather than to the hub.
   */
  public void listNotes()
      throws Exception {
    ZeppelinMessage listNotesMsg = new ZeppelinMessage(OP.LIST_NOTES);

    String msg = serialize(listNotesMsg);
    LOG.info("Trying to list Zeppelin notes ");
    // The check and the send are not under one lock; if the entry vanishes in between,
    // getZeppelinConnection opens a new general connection.
    if (zeppelinConnectionExist(generalWSNoteId)) {
      LOG.info("Listing Zeppelin notes ");
      getZeppelinConnection(generalWSNoteId).sendMessage(msg);
    }
  }

  /**
   * The entry is removed even when close throws, so a broken connection cannot stay cached. The
   * map lock is reentrant, which lets removeAllZeppelinConnection call this while already holding
   * it.
   */
  public void removeZeppelinConnection(String noteId) {
    synchronized (zeppelinConnectionMap) {
      if (zeppelinConnectionMap.containsKey(noteId)) {
        Connection conn = zeppelinConnectionMap.get(noteId);
        try {
          conn.close();
        }
        catch (Throwable t) {
          LOG.error("Error on removing Zeppelin websocket connection " + noteId, t);
        }
        zeppelinConnectionMap.remove(noteId);
      }
    }
    LOG.info("Removed Zeppelin ws connection for the following note {}", noteId);
  }

  public void removeAllZeppelinConnection() {
    synchronized (zeppelinConnectionMap) {
      // iterate over a copy, removeZeppelinConnection modifies the map
      Set<String> noteIds = new HashSet<String>(zeppelinConnectionMap.keySet());
      for (String noteId : noteIds) {
        removeZeppelinConnection(noteId);
      }
    }
  }

  /**
   * Unlike closeHubConnection, this dereferences the connection without a null or open check, so a
   * connection must exist when it is called.
   */
  public synchronized void removeHubConnection() {
    zeppelinhubConnection.close();
    zeppelinhubConnection = null;
  }

  /**
   * Removes the noteId's zeppelin connection from map to prevent stale connection. The map entry
   * is removed only while it holds the given connection.
   *
   * @param noteId
   * @param connection
   */
  public void removeConnMap(String noteId, Connection connection) {
    synchronized (zeppelinConnectionMap) {
      // Compares by identity, so a socket closing after its note got a newer connection leaves the
      // newer entry in place.
      if (zeppelinConnectionMap.get(noteId) == connection) {
        LOG.info("Removing {} note connection from Map", noteId);
        zeppelinConnectionMap.remove(noteId);
      }
    }
  }

  /**
   * If a connection to ZeppelinHub isn't open will create one.
   *
   * @return webosocket connection to ZeppelinHub
   */
  public synchronized Connection getHubConnection()
      throws Exception {
    // Opens a new connection when none exists or the old one is closed; the new socket's onOpen
    // sends LIVE. The Client lock is held for the whole open, up to the 5 s wait.
    if (zeppelinhubConnection == null || !zeppelinhubConnection.isOpen()) {
      ZeppelinhubSocket hubSocket = new ZeppelinhubSocket(this);
      zeppelinhubConnection =
          zeppelinhubClient.open(zeppelinhubURI, hubSocket).get(5,
              TimeUnit.SECONDS);
      LOG.info("WS Connected to ZeppelinHub");
    }
    return zeppelinhubConnection;
  }

  /**
   * Goes through getHubConnection, so it may open a fresh hub connection just to announce DEAD;
   * any failure is logged and not thrown, letting close carry on.
   */
  private void sendDeadMsgToHub(){
    try {
      HashMap<String, Object> data = new HashMap<String, Object>();
      data.put("token", getToken());
      HashMap<String, String> emptyMeta = new HashMap<String, String>();
      ZeppelinHubMessage deadMsg = new ZeppelinHubMessage(OP.DEAD, data, emptyMeta);

      getHubConnection().sendMessage(serialize(deadMsg));
      LOG.info("Sent DEAD msg to ZeppelinHub");
    }
    catch (Exception e){
      LOG.error("Couldn't send DEAD msg to ZeppelinHub ", e);
    }
  }


  /**
   * Failures are caught here so the heartbeat task never throws, since a thrown exception would
   * stop scheduleWithFixedDelay from running it again.
   */
  private void sendPingMsgToHub() {
    try {
      HashMap<String, Object> data = new HashMap<String, Object>();
      data.put("token", getToken());
      HashMap<String, String> emptyMeta = new HashMap<String, String>();
      ZeppelinHubMessage pingMsg = new ZeppelinHubMessage(OP.PING, data, emptyMeta);

      getHubConnection().sendMessage(serialize(pingMsg));
      LOG.info("Sent PING to ZeppelinHub ");
    }
    catch (Exception e) {
      LOG.warn("Failed to send PING to ZeppelinHub ", e);
    }
  }

  /**
   * shutdown stops new scheduled runs but does not interrupt running ones. DEAD must go out before
   * the hub connection is closed, and the factory stops last because both clients depend on it.
   */
  public void close() {
    executor.shutdown();
    sendDeadMsgToHub();
    closeHubConnection();
    removeAllZeppelinConnection();
    try {
      factory.stop();
    }
    catch (Exception e) {
      LOG.error("Couldn't stop websocket client factory ", e);
    }
  }

  /**
   * Zeppelin websocket connection and response manager.
   */
  public static class ZeppelinSocket implements OnTextMessage {
    private final static Logger LOG = LoggerFactory.getLogger(ZeppelinSocket.class);
    private Connection ownConnection;
    private Client parentClient;
    private String noteId;

    private Gson gson;

    public ZeppelinSocket(String noteId, Client client) {
      this.noteId = noteId;
      this.parentClient = client;
      this.gson = new Gson();
    }

    @Override
    public void onOpen(Connection connection) {
      LOG.info("Zeppelin connection opened");
      // Kept so onClose can remove the map entry only while it still holds this exact connection.
      this.ownConnection = connection;
    }

    @Override
    public void onClose(int closeCode, String message) {
      LOG.info("Zeppelin connection closed with code: {}, message: {}", closeCode, message);
      // Dropping the map entry makes the next getZeppelinConnection for this note open a fresh
      // connection instead of returning the closed one. An entry holding another connection, such
      // as the one kept when getZeppelinConnection closes a duplicate, stays.
      parentClient.removeConnMap(noteId, ownConnection);
    }

    @Override
    public void onMessage(String data) {
      LOG.debug("\nZeppelin client received Message: " + data);
      // Unparseable text is dropped after logging; the general-purpose connection's messages stay
      // local and all others go to the hub.
      ZeppelinMessage msgFromZeppelin = checkMsgFormatZeppelin(data);
      if (msgFromZeppelin == null) {
        return;
      }

      if (noteId.equals(generalWSNoteId)) {
        handleZIMSpecific(msgFromZeppelin);
        return;
      }

      try {
        sendToHub(msgFromZeppelin);
      }
      catch (Exception e) {
        LOG.error("Failed to send message to ZeppelinHub: ", e);
      }
    }

    /**
     * Returns null instead of throwing for bad JSON or an unknown format, so the receive callback
     * never propagates a parse error.
     */
    ZeppelinMessage checkMsgFormatZeppelin(String data) {
      ZeppelinMessage msgFromZeppelin = null;
      try {

        msgFromZeppelin = parentClient.deserializeZeppelin(data);
        LOG.info("Received {} message from Zeppelin ", msgFromZeppelin.op.toString());

        return msgFromZeppelin;
      }
      catch (JsonSyntaxException e) {
        LOG.error("Failed to parse json message from Zeppelin : ", e);
        return null;
      }
      catch (Exception e) {
        LOG.error("Received message from Zeppelin, not in existing protocol format : ", e);
        return null;
      }
    }

    /**
     * The noteId put in meta is what the hub echoes back, and sendToZeppelin uses it to pick the
     * Zeppelin connection for the reply.
     */
    private void sendToHub(ZeppelinMessage msgFromZeppelin)
        throws IOException, Exception {
      Map<String, String> meta = new HashMap<String, String>();
      meta.put("token", parentClient.getToken());
      meta.put("noteId", noteId);
      ZeppelinHubMessage msgToSendHub = new ZeppelinHubMessage(msgFromZeppelin.getOp(), msgFromZeppelin.getData(), meta);
      parentClient.getHubConnection().sendMessage(parentClient.serialize(msgToSendHub));
      LOG.info("Send {} message from Zeppelin to Hub : ", msgFromZeppelin.op.toString());
    }

    /**
     * Handle messages specific to ZIM which were sent from a Zeppelin note.
     *
     * @param msgFromZeppelin
     */
    public void handleZIMSpecific(ZeppelinMessage msgFromZeppelin) {
      LOG.info("ZIM specific {} message from Zeppelin ", msgFromZeppelin.getOp().toString());
      // Only NOTES_INFO triggers work; any other op is ignored.
      OP op = OP.valueOf(msgFromZeppelin.getOp().toString());
      switch (op) {
        case NOTES_INFO:
          wsConnectToAllNotes(parentClient, msgFromZeppelin);
          break;
        default:
          return;
      }
    }

    /**
     * Receives a list of notes and opens a websocket connection to each of them
     */
    public void wsConnectToAllNotes(Client wsclient, ZeppelinMessage msg) {
      // Gson decodes untyped JSON objects into maps and arrays into lists, which the instanceof
      // check relies on; the expected shape is {"notes": [{"id": ...}, ...]}.
      Map<String, Object> data = toMap(msg.getData());

      if (data.get("notes") instanceof List<?>) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> notes = (List<Map<String, Object>>) data.get("notes");
        for (Map<String, Object> noteInfo : notes) {
          String noteId = (String) noteInfo.get("id");
          try {
            // A note already in the map returns its cached connection with no GET_NOTE; one note's
            // failure is logged and the loop moves to the next.
            wsclient.getZeppelinConnection(noteId);
          }
          catch (Exception e) {
            LOG.info("Couldn't connect to Notebook with ID {} {}", noteId, e);
          }
        }
      }
      else {
        LOG.info("NOTES_INFO: \"notes\" object isn't an instance of list");
      }
    }

    /**
     * Only logs when the value is not a map; it does not convert it.
     */
    Map<String, Object> toMap(Object data) {
      if (!(data instanceof Map<?, ?>)) {
        LOG.debug("Data field isn't of Map type {}", data);
      }
      return (Map<String, Object>) data;
    }

  }

  /**
   * ZeppelinHub websocket connection and response manager.
   */
  public static class ZeppelinhubSocket implements OnTextMessage {
    private final static Logger LOG = LoggerFactory.getLogger(ZeppelinhubSocket.class);
    private Connection ownConnection;
    private Client parentClient;

    private Gson gson;

    public ZeppelinhubSocket(Client client) {
      this.parentClient = client;
      this.gson = new Gson();
    }

    @Override
    public void onOpen(Connection connection) {
      LOG.info("Hub connection opened");
      this.ownConnection = connection;
      // Sends through the connection handed to this callback instead of getHubConnection, because
      // the field is not set yet and that method's lock may still be held by the thread waiting
      // for this open.
      sendLiveToHub();
    }

    @Override
    public void onClose(int closeCode, String message) {
      LOG.info("Hub connection closed with code: {}, message: {}", closeCode, message);
      // Clears only this socket's reference; the Client field keeps the closed connection until
      // getHubConnection sees it is not open and replaces it.
      ownConnection = null;
    }

    @Override
    public void onMessage(String data) {
      LOG.debug("\nZeppelinHub client received Message: " + data);
      ZeppelinHubMessage msgFromZeppelinHub = checkMsgFormatHub(data);
      if (msgFromZeppelinHub == null) {
        return;
      }

      // ZIM specific messages
      try {
        // RUN_NOTEBOOK is handled here, LIVE, WELCOME and PONG are dropped, and every other op is
        // forwarded to Zeppelin; any exception is logged so the callback never throws.
        OP op = OP.valueOf(msgFromZeppelinHub.op.toString());
        switch (op) {
          case RUN_NOTEBOOK:
            String noteId = (String) msgFromZeppelinHub.getMeta().get("noteId");
            runAllParagraph(noteId, data);
            return;
          case LIVE:
          case WELCOME:
          case PONG:
            return;
          default:
            sendToZeppelin(msgFromZeppelinHub);
        }
      }
      catch (Exception e) {
        LOG.error("Failed to send message to Zeppelin: ", e);
      }
    }

    ZeppelinHubMessage checkMsgFormatHub(String data) {
      ZeppelinHubMessage msgFromZeppelinHub = null;
      try {
        msgFromZeppelinHub = parentClient.deserializeHub(data);
        LOG.info("Received {} message from ZeppelinHub  ", msgFromZeppelinHub.op.toString());

        return msgFromZeppelinHub;
      }
      catch (JsonSyntaxException e) {
        LOG.error("Failed to parse gson message from ZeppelinHub : ", e);
        return null;
      }
      catch (Exception e) {
        LOG.error("Received message from ZeppelinHub, not in existing protocol format : ", e);
        return null;
      }
    }

    /**
     * Send messages received from ZeppelinHub to the respective Zeppelin ws connection.
     */
    boolean sendToZeppelin(ZeppelinHubMessage msgFromZeppelinHub) {
      try {
        ZeppelinMessage msgToZeppelin = removeMeta(msgFromZeppelinHub);
        // sending message to Zeppelin, only if noteId is specified
        String noteId = (String) msgFromZeppelinHub.getMeta().get("noteId");
        if (StringUtils.isBlank(noteId)) {
          LOG.error("NoteId is empty, can't send to zeppelin");
          return false;
        }
        LOG.debug("Sending message to Zeppelin, noteId {}", noteId);
        parentClient.getZeppelinConnection(noteId).sendMessage(parentClient.serialize(msgToZeppelin));
        return true;
      }
      catch (Exception e) {
        LOG.error("Failed to send message to Zeppelin: ", e);
        return false;
      }
    }

    /**
     * Keeps op and data and drops meta; auth fields are added later by Client.serialize.
     */
    private ZeppelinMessage removeMeta(ZeppelinHubMessage msgFromHub) {
      return new ZeppelinMessage(msgFromHub.getOp(), msgFromHub.getData());
    }

    /**
     * Send a RUN_PARAGRAPH message to Zeppelin for each paragraph.
     */
    private void runAllParagraph(String noteId, String hubMsg)
        throws Exception {
      LOG.info("ZIM: Run paragraph noteId is {}", noteId);
      // The connection is fetched before the payload is checked, so even a malformed RUN_NOTEBOOK
      // opens the note's connection.
      Connection conn = parentClient.getZeppelinConnection(noteId);

      ZeppelinMessage zeppelinMsg = new ZeppelinMessage(OP.RUN_PARAGRAPH);
      // Re-parses the raw hub text because the paragraphs live in its top-level "data" array. With
      // three paragraph objects, three RUN_PARAGRAPH messages go out in array order, each reusing
      // zeppelinMsg with its data replaced.
      JSONObject data = new JSONObject(hubMsg);
      if (!data.equals(JSONObject.NULL) && data.get("data") instanceof JSONArray) {
        JSONArray paragraphs = data.getJSONArray("data");
        for (int i = 0; i < paragraphs.length(); i++) {
          if (!(paragraphs.get(i) instanceof JSONObject)) {
            // A non-object element stops the loop, but paragraphs before it have already been
            // sent.
            throw new IOException("Wrong \"paragraph\" format for RUN_NOTEBOOK");
          }
          zeppelinMsg.data =
              gson.fromJson(paragraphs.getString(i), new TypeToken<Map<String, Object>>() {
              }.getType());
          conn.sendMessage(parentClient.serialize(zeppelinMsg));
          LOG.info("\nSending RUN_PARAGRAPH message to Zeppelin ");
        } // end of for loop
      }
      else {
        throw new IOException("Wrong \"data\" format for RUN_NOTEBOOK");
      }

    }

    private void sendLiveToHub() {
      try {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", parentClient.getToken());
        HashMap<String, String> emptyMeta = new HashMap<String, String>();
        ZeppelinHubMessage liveMsg = new ZeppelinHubMessage(OP.LIVE, data, emptyMeta);
        ownConnection.sendMessage(gson.toJson(liveMsg));
        LOG.info("Sent LIVE to ZeppelinHub ");
      }
      catch (Exception e) {
        LOG.warn("Failed to send LIVE to ZeppelinHub ", e);
      }

    }

  }

  /**
   * Runs attempt repeatedly until it succeeds or the time budget is spent, sleeping between tries;
   * subclasses supply the single attempt.
   */
  static abstract class Retryable {
    private static final Logger LOG = LoggerFactory.getLogger(Retryable.class);

    /**
     * Code is to execute inside attempt method
     *
     * @throws Exception
     */
    protected abstract void attempt()
        throws Exception;

    /**
     * Execute {@link #attempt} after delay times if failed continue retry until timeout
     *
     * @param delay in millisecond unit
     * @param interval in millisecond unit
     * @param timeout in millisecond unit
     * @throws Exception
     */
    public void execute(long delay, long interval, long timeout)
        throws Exception {
      // The clock starts before the initial delay, so the delay counts against the timeout. With
      // delay 0, interval 5000 and timeout 25000, tries start around 0, 5, 10, 15, 20 and 25 s
      // plus each try's own duration, and a failure after 25 s is rethrown.
      long start = System.currentTimeMillis();
      if (delay > 0) {
        sleep(delay);
      }

      while (true) {
        try {
          attempt();
          break;
        }
        catch (Exception e) {
          if ((System.currentTimeMillis() - start) < timeout) {
            LOG.info("Retrying in " + interval + " ms");
            sleep(interval);
          }
          else {
            throw e;
          }
        }
      }
    }

    /**
     * The interrupt is swallowed and the status not restored, so an interrupted sleep just ends
     * early and the loop continues.
     */
    private void sleep(long millis) {
      try {
        Thread.sleep(millis);
      }
      catch (InterruptedException e) {
        // do nothing
      }
    }
  }

  /**
   * Zeppelin <--> ZeppelinHub build-in daemon
   */
  public static class ZeppelinHubConnectionRunnable extends Retryable implements Runnable {
    private static final Logger LOG = LoggerFactory
        .getLogger(ZeppelinHubConnectionRunnable.class);
    private Client wsclient;

    private long delay;
    private long interval;
    private long timeout;
    private final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    public ZeppelinHubConnectionRunnable(Client wsclient, long delay, long interval, long timeout) {
      this.wsclient = wsclient;
      this.delay = delay;
      this.interval = interval;
      this.timeout = timeout;
    }

    @Override
    public void run() {
      try {
        // If every try fails, the last exception is only logged; the heartbeat keeps trying to
        // reopen the hub connection afterwards.
        execute(delay, interval, timeout);
      }
      catch (Exception e) {
        LOG.error("Failed to execute retryable ZeppelinHub connection task with interval {} after {} ms {}",
            interval, timeout, e);
      }
    }

    @Override
    protected void attempt()
        throws Exception {
      // A null hub URI makes toString throw, which counts as a failed try and is retried.
      LOG.info("Connecting to ZeppelinHub {}", wsclient.zeppelinhubURI.toString());
      wsclient.getHubConnection();
    }

  }

  /**
   * Zeppelin <--> ZeppelinHub build-in daemon
   */
  public static class ZeppelinConnectionRunnable extends Retryable implements Runnable {
    private static final Logger LOG = LoggerFactory
        .getLogger(ZeppelinConnectionRunnable.class);
    private Client wsclient;

    private long delay;
    private long interval;
    private long timeout;
    private final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    public ZeppelinConnectionRunnable(Client wsclient, long delay, long interval, long timeout) {
      this.wsclient = wsclient;
      this.delay = delay;
      this.interval = interval;
      this.timeout = timeout;
    }

    @Override
    public void run() {
      try {
        execute(delay, interval, timeout);
        // Skipped when execute throws, so notes are listed only once the general connection
        // exists.
        wsclient.listNotes();
      }
      catch (Exception e) {
        LOG.error("Failed to execute retryable Zeppelin connection task with interval {} after {} ms {}",
            interval, timeout, e);
      }
    }

    @Override
    protected void attempt()
        throws Exception {
      LOG.info("Connecting to Zeppelin {}", wsclient.zeppelinURI.toString());
      // Uses the general-purpose id, so no GET_NOTE is sent for this connection.
      wsclient.getZeppelinConnection(generalWSNoteId);
    }

  }

  public static class PingRunnable implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(PingRunnable.class);
    private Client wsclient;

    public PingRunnable(Client wsclient) {
      this.wsclient = wsclient;
    }

    @Override
    public void run() {
      Connection conn = null;
      ZeppelinMessage pingMsg = new ZeppelinMessage(OP.PING);
      // Serialized once and reused for every note connection in this round.
      String msg = wsclient.serialize(pingMsg);
      LOG.info("Sending Ping to connected notes Map");
      // Each connection is pinged separately, and a failure is logged without stopping the rest.
      // getZeppelinConnection returns the cached connection for a key already in the map. The keys
      // are copied under the map's lock, because connections close on other threads.
      Set<String> noteIds;
      synchronized (wsclient.zeppelinConnectionMap) {
        noteIds = new HashSet<String>(wsclient.zeppelinConnectionMap.keySet());
      }
      for (String noteId : noteIds) {
        try {
          // A key removed since the copy is no longer cached, so this call opens a new connection
          // for that note and sends GET_NOTE.
          conn = wsclient.getZeppelinConnection(noteId);
          conn.sendMessage(msg);
        }
        catch (Exception e) {
          LOG.error("Coundn't send Ping message to note: {} {}", noteId, e);
        }
      }
      LOG.info("Number of websocket connected notes after ping is {}",
          wsclient.getZeppelinConnectionCount());
    }

  }

  public static class ZeppelinHubHeartbeat implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ZeppelinHubHeartbeat.class);
    private Client wsclient;
    public ZeppelinHubHeartbeat(Client wsclient) {
      this.wsclient = wsclient;
    }

    @Override
    public void run() {
      // Exceptions are handled inside sendPingMsgToHub, so this scheduled task never throws.
      wsclient.sendPingMsgToHub();
    }
  }

  /**
   * These reads take no lock and reflect the map only at the moment of the call.
   */
  boolean zeppelinConnectionsEmpty() {
    return zeppelinConnectionMap.isEmpty();
  }

  boolean zeppelinConnectionExist(String noteId) {
    return zeppelinConnectionMap.containsKey(noteId);
  }

  /**
   * Checks only for null; a closed but not yet cleared connection counts as present, which
   * isHubConnOpen tells apart.
   */
  public boolean isHubConnEmpty() {
    if (zeppelinhubConnection == null) {
      return true;
    }
    return false;
  }

  public boolean isHubConnOpen() {
    if (zeppelinhubConnection == null) {
      return false;
    }
    return zeppelinhubConnection.isOpen();
  }

}
