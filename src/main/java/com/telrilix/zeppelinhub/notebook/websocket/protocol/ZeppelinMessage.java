package com.telrilix.zeppelinhub.notebook.websocket.protocol;

/**
 * Message exchanged with Zeppelin. op and data stay Objects, so ops that OP does not list pass
 * through as they are. Credentials left null stay out of the JSON.
 */
public class ZeppelinMessage {
  public Object op;
  public Object data;
  public String principal;
  public String ticket;
  public String roles;

  public ZeppelinMessage(Object op) {
    this.op = op;
  }

  public ZeppelinMessage(Object op, Object data) {
    this.op = op;
    this.data = data;
  }

  public Object getOp() {
    return op;
  }

  public Object getData() {
    return data;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  public void setTicket(String ticket) {
    this.ticket = ticket;
  }

  public void setRoles(String roles) {
    this.roles = roles;
  }
}
