/*
 * Fetches the ZeppelinHub profile for a token over HTTP and keeps the user's login, roles and a
 * Zeppelin ticket for that login, so that message senders can attach them. The constructor reads
 * from the configuration whether anonymous users are allowed and where the hub API lives. run
 * sends a GET to that address plus the profile path, with the token in a header. The three
 * credential fields are null until run has read a profile, so readers on other threads must allow
 * for null.
 */
package com.telrilix.zeppelinhub.notebook.websocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.zeppelin.conf.ZeppelinConfiguration;
import org.apache.zeppelin.ticket.TicketContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the ZeppelinHub user behind the token, and the credentials that Zeppelin messages carry
 * for that user when Zeppelin does not let anonymous users in.
 */
public class WebsocketAuthentication implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(WebsocketAuthentication.class);
  private static final String PROFILE_PATH = "/api/v1/users/profile";
  private final String token;
  private final boolean authSupported;
  private final String hubApiAddress;
  // Written by the auth task, read by the threads that serialize messages.
  private volatile String principal;
  private volatile String ticket;
  private volatile String roles;

  public WebsocketAuthentication(String token, ZeppelinConfiguration conf) {
    this.token = token;
    // Credentials matter only when Zeppelin refuses anonymous users, so this flag is the negation
    // of isAnonymousAllowed.
    this.authSupported = !conf.isAnonymousAllowed();
    // With the empty default, the URL built in run is just the profile path. new URL rejects that
    // with a MalformedURLException, which run catches and logs.
    this.hubApiAddress = conf.getString("ZEPPELINHUB_API_ADDRESS", "zeppelinhub.api.address", "");
  }

  @Override
  public void run() {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(hubApiAddress + PROFILE_PATH)
          .openConnection();
      conn.setRequestProperty("X-Zeppelin-Token", token);
      // getResponseCode sends the request. Any answer other than 200, such as 401 for an unknown
      // token, returns and leaves the credentials unset.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        LOG.error("ZeppelinHub answered {} for the user profile", conn.getResponseCode());
        return;
      }
      try (Reader body = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
        JsonObject profile = new Gson().fromJson(body, JsonObject.class);
        principal = profile.get("login").getAsString();
        // Keeps the JSON text of the member, such as ["admin"] with its brackets and quotes,
        // rather than a parsed list.
        roles = profile.get("roles").toString();
        ticket = TicketContainer.instance.getTicket(principal);
      }
      LOG.info("Got ZeppelinHub credentials for {}", principal);
    }
    catch (Exception e) {
      LOG.error("Couldn't get the user profile from ZeppelinHub ", e);
    }
  }

  public boolean getAuthSupported() {
    return authSupported;
  }

  public String getPrincipal() {
    return principal;
  }

  public String getTicket() {
    return ticket;
  }

  public String getRoles() {
    return roles;
  }
}
