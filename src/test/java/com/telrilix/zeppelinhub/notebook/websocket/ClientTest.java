/*
 * Tests Client end to end against two local websocket servers, one acting as ZeppelinHub and one
 * as Zeppelin. Each starts on port 0 so the system picks a free port, and each records every text
 * message it receives in a blocking queue. A test builds a client, drives it, and reads the
 * servers' queues in order with next, which fails if a message takes longer than 20 seconds. The
 * After method closes any client still in the field before stopping both servers. Tests that set
 * system properties clear them in finally, so later tests see the defaults.
 */
package com.telrilix.zeppelinhub.notebook.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrilix.zeppelinhub.notebook.websocket.protocol.OP;
import com.telrilix.zeppelinhub.notebook.websocket.protocol.ZeppelinHubMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zeppelin.conf.ZeppelinConfiguration;
import org.apache.zeppelin.ticket.TicketContainer;
import org.eclipse.jetty.websocket.WebSocket.Connection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ZeppelinHubStandIn;
import standin.ZeppelinStandIn;

/**
 * Runs Client between the Zeppelin and ZeppelinHub stand-ins, both started on free ports.
 */
public class ClientTest {
  private static final String TOKEN = "secret-token";
  private ZeppelinHubStandIn hub;
  private ZeppelinStandIn zeppelin;
  private Client client;

  @Before
  public void startStandIns() throws Exception {
    // The hub accepts only TOKEN and answers with user alice, role admin; Zeppelin holds noteA and
    // noteB.
    hub = new ZeppelinHubStandIn(0, TOKEN, "alice", "admin");
    zeppelin = new ZeppelinStandIn(0, "noteA", "noteB");
  }

  @After
  public void stopAll() throws Exception {
    if (client != null) {
      client.close();
    }
    hub.getServer().stop();
    zeppelin.getServer().stop();
  }

  private String zeppelinUri() {
    return "ws://localhost:" + zeppelin.port() + "/ws";
  }

  private String hubUri() {
    return "ws://localhost:" + hub.port() + "/async";
  }

  /** A token-only client joined to both stand-ins, its LIVE already read. */
  private void connect() throws Exception {
    client = new Client(TOKEN);
    client.setZeppelinUri(zeppelinUri());
    client.setZeppelinHubUri(hubUri());
    // Opening the hub socket makes the client send LIVE. Reading it here keeps that first message
    // out of the tests' own reads.
    client.getHubConnection();
    assertEquals("LIVE", op(next(hub.received)));
  }

  private static JsonObject next(BlockingQueue<String> received) throws InterruptedException {
    // poll gives null after 20 seconds; assertNotNull turns that into a failure instead of a parse
    // error on null.
    String text = received.poll(20, TimeUnit.SECONDS);
    assertNotNull("no message arrived", text);
    return JsonParser.parseString(text).getAsJsonObject();
  }

  private static String op(JsonObject msg) {
    return msg.get("op").getAsString();
  }

  private static String get(JsonObject msg, String object, String member) {
    return msg.getAsJsonObject(object).get(member).getAsString();
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls up to 100 times with 100 ms sleeps, about 10 seconds. It then checks once more, so a
    // condition still false fails the test.
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.call());
  }

  private void hubSends(String op, String data) throws IOException {
    // data goes in unquoted, so callers pass JSON text. For example, hubSends("GET_NOTE",
    // "{\"id\":\"noteA\"}") sends
    // {"op":"GET_NOTE","data":{"id":"noteA"},"meta":{"noteId":"noteA","token":"secret-token"}}.
    hub.send("{\"op\":\"" + op + "\",\"data\":" + data
        + ",\"meta\":{\"noteId\":\"noteA\",\"token\":\"" + TOKEN + "\"}}");
  }

  @Test
  public void startGoesLiveThenOpensEveryNote() throws Exception {
    // startTasks must announce LIVE and PING to the hub and LIST_NOTES to Zeppelin. For each
    // listed note it must send a GET_NOTE, whose NOTE answer reaches the hub tagged with the token
    // and noteId.
    client = new Client(zeppelinUri(), hubUri(), TOKEN, new ZeppelinConfiguration());
    client.startTasks();
    assertEquals("LIVE", op(next(hub.received)));
    assertEquals("PING", op(next(hub.received)));
    assertEquals("LIST_NOTES", op(next(zeppelin.received)));
    Set<String> asked = new HashSet<String>();
    Set<String> answered = new HashSet<String>();
    // The two notes may be fetched in either order, so ids are gathered into sets, one GET_NOTE
    // and one NOTE per round.
    for (int i = 0; i < 2; i++) {
      JsonObject getNote = next(zeppelin.received);
      assertEquals("GET_NOTE", op(getNote));
      asked.add(get(getNote, "data", "id"));
      JsonObject note = next(hub.received);
      assertEquals("NOTE", op(note));
      assertEquals(TOKEN, get(note, "meta", "token"));
      answered.add(get(note, "meta", "noteId"));
    }
    Set<String> notes = new HashSet<String>(Arrays.asList("noteA", "noteB"));
    assertEquals(notes, asked);
    assertEquals(notes, answered);
  }

  @Test
  public void aTokenOnlyClientKeepsPingingTheHubWhileZeppelinIsUnreachable() throws Exception {
    client = new Client(TOKEN);
    // Points the Zeppelin side at an address where the connection is expected to fail, so only the
    // hub side works.
    client.setZeppelinUri("ws://localhost:1/ws");
    client.setZeppelinHubUri(hubUri());
    client.startTasks();
    assertEquals("LIVE", op(next(hub.received)));
    assertEquals("PING", op(next(hub.received)));
    // the Zeppelin retry task sleeps between attempts; the next heartbeat is due 25 s later
    String text = hub.received.poll(30, TimeUnit.SECONDS);
    assertNotNull("no second PING", text);
    assertEquals("PING", op(JsonParser.parseString(text).getAsJsonObject()));
  }

  @Test
  public void hubMessagesReachTheirNoteAndAnswersComeBack() throws Exception {
    connect();
    // LIVE, WELCOME and PONG stop at the client; were one forwarded, it would come before the
    // second GET_NOTE
    for (String op : new String[] {"LIVE", "WELCOME", "PONG", "GET_NOTE"}) {
      hubSends(op, "{\"id\":\"noteA\"}");
    }
    // Opening noteA's connection asks for the note, then the forwarded GET_NOTE follows
    for (int i = 0; i < 2; i++) {
      JsonObject toZeppelin = next(zeppelin.received);
      assertEquals("GET_NOTE", op(toZeppelin));
      // Only op and data reach Zeppelin; the hub's meta must not be forwarded.
      assertFalse(toZeppelin.has("meta"));
      JsonObject toHub = next(hub.received);
      assertEquals("NOTE", op(toHub));
      assertEquals("noteA", get(toHub, "meta", "noteId"));
    }

    // With a noteId of a single space, sendToZeppelin must report false.
    ZeppelinHubMessage noNote =
        new ZeppelinHubMessage(OP.GET_NOTE, null, Collections.singletonMap("noteId", " "));
    assertFalse(new Client.ZeppelinhubSocket(client).sendToZeppelin(noNote));
  }

  @Test
  public void runNotebookRunsEachParagraphInOrder() throws Exception {
    connect();
    // Data that is not an array must yield no RUN_PARAGRAPH. Otherwise the first one read below
    // would carry paragraph zero and fail the data check. The GET_NOTE read first comes from
    // opening noteA's connection.
    hubSends("RUN_NOTEBOOK", "{\"id\":\"not-an-array\",\"paragraph\":\"zero\"}");
    String[] paragraphs = {"{\"id\":\"p1\",\"paragraph\":\"one\"}",
        "{\"id\":\"p2\",\"paragraph\":\"two\"}"};
    hubSends("RUN_NOTEBOOK", "[" + paragraphs[0] + "," + paragraphs[1] + "]");
    assertEquals("GET_NOTE", op(next(zeppelin.received)));
    for (String paragraph : paragraphs) {
      JsonObject run = next(zeppelin.received);
      assertEquals("RUN_PARAGRAPH", op(run));
      // Compared as parsed JSON trees, so key order and spacing in the forwarded text do not
      // matter.
      assertEquals(JsonParser.parseString(paragraph), run.get("data"));
    }
  }

  @Test
  public void pingReachesEveryNoteConnection() throws Exception {
    connect();
    client.getZeppelinConnection("noteA");
    client.getZeppelinConnection("noteB");
    assertEquals("GET_NOTE", op(next(zeppelin.received)));
    assertEquals("GET_NOTE", op(next(zeppelin.received)));
    // Run once on the test thread rather than through startTasks, so exactly one PING is expected
    // per open note connection.
    new Client.PingRunnable(client).run();
    assertEquals("PING", op(next(zeppelin.received)));
    assertEquals("PING", op(next(zeppelin.received)));
  }

  @Test
  public void loginCredentialsGoToZeppelinOnlyForATokenTheHubKnows() throws Exception {
    // Both properties must be set before the Client is built, because the configuration is read in
    // the constructor. The test then only waits for the principal, without calling run itself.
    System.setProperty("zeppelin.anonymous.allowed", "false");
    System.setProperty("zeppelinhub.api.address", "http://localhost:" + hub.port());
    try {
      client = new Client(zeppelinUri(), hubUri(), TOKEN, new ZeppelinConfiguration());
      waitFor(() -> client.auth.getPrincipal() != null);
      client.getZeppelinConnection("noteA");
      JsonObject msg = next(zeppelin.received);
      assertEquals("alice", msg.get("principal").getAsString());
      // roles arrives as the JSON text of the array, held in a string.
      assertEquals("[\"admin\"]", msg.get("roles").getAsString());
      // TicketContainer returns the same ticket for a login on every call, so the expected value
      // can be asked for again here.
      assertEquals(TicketContainer.instance.getTicket("alice"), msg.get("ticket").getAsString());

      Client stranger =
          new Client(zeppelinUri(), hubUri(), "unknown-token", new ZeppelinConfiguration());
      // The hub answers 401 to this token, so the credentials stay null and are left out of the
      // message JSON.
      stranger.auth.run();
      stranger.getZeppelinConnection("noteB");
      msg = next(zeppelin.received);
      // Closed before the assertion because stopAll only closes the client field.
      stranger.close();
      assertFalse(msg.has("principal") || msg.has("ticket") || msg.has("roles"));
    }
    finally {
      System.clearProperty("zeppelin.anonymous.allowed");
      System.clearProperty("zeppelinhub.api.address");
    }
  }

  @Test
  public void closeSendsDeadAndDropsEveryConnection() throws Exception {
    connect();
    client.getZeppelinConnection("noteA");
    // The NOTE answer shows the note connection is up before close is called.
    assertEquals("NOTE", op(next(hub.received)));
    client.close();
    assertEquals("DEAD", op(next(hub.received)));
    assertTrue(client.isHubConnEmpty());
    assertTrue(client.zeppelinConnectionsEmpty());
    // Cleared so that stopAll does not close the client a second time.
    client = null;
  }

  @Test
  public void textThatIsNotJsonOrHasNoOpIsDropped() throws Exception {
    client = new Client(TOKEN);
    // The sockets are built without connecting; both check methods must return null for text that
    // is not JSON and for JSON without an op.
    Client.ZeppelinSocket fromZeppelin = new Client.ZeppelinSocket("noteA", client);
    Client.ZeppelinhubSocket fromHub = new Client.ZeppelinhubSocket(client);
    for (String text : new String[] {"not json", "{\"data\":{}}"}) {
      assertNull(fromZeppelin.checkMsgFormatZeppelin(text));
      assertNull(fromHub.checkMsgFormatHub(text));
    }
  }

  @Test
  public void aNoteConnectionThatZeppelinClosesIsOpenedAnew() throws Exception {
    connect();
    Connection first = client.getZeppelinConnection("noteA");
    assertEquals("GET_NOTE", op(next(zeppelin.received)));
    // Closes, from the Zeppelin side, the one open connection, which belongs to noteA.
    zeppelin.open.iterator().next().close();
    // Once the client has dropped the closed connection, getZeppelinConnection must open a new
    // one, and that one asks for the note again.
    waitFor(() -> !client.zeppelinConnectionExist("noteA"));
    Connection second = client.getZeppelinConnection("noteA");
    assertNotSame(first, second);
    assertEquals("GET_NOTE", op(next(zeppelin.received)));
  }

  @Test
  public void retryableRetriesUntilAttemptSucceedsAndRethrowsAfterTimeout() throws Exception {
    final AtomicInteger attempts = new AtomicInteger();
    // Attempts 1 and 2 throw, so with a limit of 10000 execute must keep trying until the third
    // attempt succeeds.
    new Client.Retryable() {
      @Override
      protected void attempt() throws Exception {
        if (attempts.incrementAndGet() < 3) {
          throw new IOException("not yet");
        }
      }
    }.execute(0, 10, 10000);
    assertEquals(3, attempts.get());

    final IOException failure = new IOException("never");
    try {
      new Client.Retryable() {
        @Override
        protected void attempt() throws Exception {
          throw failure;
        }
      }.execute(0, 10, 50);
      fail("the failure after the timeout was not rethrown");
    }
    catch (IOException e) {
      // The exception from attempt must come back as the very same object, not wrapped.
      assertSame(failure, e);
    }
  }
}
