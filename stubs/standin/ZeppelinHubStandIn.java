/*
 * Stand-in for the ZeppelinHub service, which can't be had here. It knows one user, serves
 * websocket connections at ws://localhost:<port>/async and the user profile over HTTP.
 */
package standin;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.websocket.WebSocket.Connection;

public class ZeppelinHubStandIn extends StandIn {
  private final String token;
  private final String profile;

  public ZeppelinHubStandIn(int port, String token, String login, String... roles)
      throws Exception {
    this.token = token;
    Map<String, Object> user = new LinkedHashMap<String, Object>();
    user.put("login", login);
    user.put("roles", roles);
    this.profile = new Gson().toJson(user);
    listen(port);
  }

  /**
   * Sends the text as it is to every open websocket connection.
   */
  public void send(String text) throws IOException {
    for (Connection connection : open) {
      connection.sendMessage(text);
    }
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    super.handle(target, baseRequest, request, response);
    if (baseRequest.isHandled() || !"/api/v1/users/profile".equals(target)) {
      return;
    }
    baseRequest.setHandled(true);
    if (!token.equals(request.getHeader("X-Zeppelin-Token"))) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    response.setContentType("application/json");
    response.getWriter().print(profile);
  }

  /**
   * Arguments: port token login [role...]. Each line on standard input goes to every connection.
   */
  public static void main(String[] args) throws Exception {
    String[] roles = Arrays.copyOfRange(args, 3, args.length);
    ZeppelinHubStandIn hub = new ZeppelinHubStandIn(Integer.parseInt(args[0]), args[1], args[2],
        roles);
    System.out.println("ZeppelinHub stand-in at ws://localhost:" + hub.port() + "/async");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      hub.send(line);
    }
  }
}
