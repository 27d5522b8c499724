/*
 * Stand-in for the Zeppelin server's own TicketContainer, which can't be used here: it holds the
 * ticket Zeppelin issues for each user in this process.
 */
package org.apache.zeppelin.ticket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TicketContainer {
  public static final TicketContainer instance = new TicketContainer();
  private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();

  /**
   * The ticket held for the principal, made the first time it is asked for.
   */
  public String getTicket(String principal) {
    return tickets.computeIfAbsent(principal, p -> UUID.randomUUID().toString());
  }
}
