package com.telrilix.zeppelinhub.notebook.websocket.protocol;

import java.util.Map;

/**
 * Message exchanged with ZeppelinHub: a Zeppelin op and data, with meta such as token and noteId.
 */
public class ZeppelinHubMessage {
  public Object op;
  public Object data;
  public Map<String, String> meta;

  public ZeppelinHubMessage(Object op, Object data, Map<String, String> meta) {
    this.op = op;
    this.data = data;
    this.meta = meta;
  }

  public Object getOp() {
    return op;
  }

  public Object getData() {
    return data;
  }

  public Map<String, String> getMeta() {
    return meta;
  }
}
