package com.telrilix.zeppelinhub.notebook.websocket.protocol;

/**
 * Ops that the websocket client names, on both the Zeppelin and the ZeppelinHub connections.
 */
public enum OP {
  LIST_NOTES,
  NOTES_INFO,
  GET_NOTE,
  RUN_PARAGRAPH,
  RUN_NOTEBOOK,
  PING,
  PONG,
  LIVE,
  DEAD,
  WELCOME
}
