/*
 * Stand-in for the game's score server and the studio's promo server, which can't be reached
 * here. It listens on 127.0.0.1 port 80; the hosts file beside it (given to the JVM as
 * -Djdk.net.hosts.file) points the code's host names at this machine. Players and scores are
 * kept in memory; a player name (username or first_name) is taken once. Tests and the start
 * runner start and stop it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers form-encoded posts under /v1/ by taking the method name from the path, working on the
 * two maps inside handleApi, which is synchronized so requests change them one at a time, and
 * replying with JSON carrying success, error or data; any exception becomes an error object.
 * createScore keeps each user's highest score per difficulty, and rank is one plus the count of
 * higher scores, or 0 for a user without one. Paths under /remote/ get promo XML naming the
 * request's own Host, or a plain green 64-pixel PNG.
 */
public class LocalGameServer {

	private final HttpServer http;
	// username -> first_name
	private final Map<String, String> players = new HashMap<String, String>();
	// difficulty -> (username -> best score)
	private final Map<String, Map<String, Integer>> best = new HashMap<String, Map<String, Integer>>();

	public LocalGameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/v1/", this::handleApi);
		http.createContext("/remote/", this::handlePromo);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handleApi(HttpExchange ex) throws IOException {
		Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String method = ex.getRequestURI().getPath().substring("/v1/".length());
		String user = p.get("username");
		Object answer;
		try {
			switch (method) {
			case "createPlayer":
				answer = error("Player name is taken");
				if (!players.containsKey(user) && !players.containsValue(p.get("first_name"))) {
					players.put(user, p.get("first_name"));
					answer = success();
				}
				break;
			case "updatePlayerField":
				answer = error("Invalid player, field or name");
				if (players.containsKey(user) && "first_name".equals(p.get("field")) && !players.containsValue(p.get("value"))) {
					players.put(user, p.get("value"));
					answer = success();
				}
				break;
			case "createScore":
				answer = error("Unknown player");
				if (players.containsKey(user)) {
					scores(p.get("difficulty")).merge(user, Integer.parseInt(p.get("score")), Math::max);
					answer = success();
				}
				break;
			case "getPlayerRank":
				answer = new JSONObject().put("rank", rank(scores(p.get("difficulty")), user));
				break;
			case "getBestScores":
				answer = bestScores(p.get("difficulty"), Integer.parseInt(p.get("limit")));
				break;
			default:
				answer = error("Unknown method");
			}
		}
		catch (Exception e) {
			answer = error(e.toString());
		}
		send(ex, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handlePromo(HttpExchange ex) throws IOException {
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/remote/";
		if (ex.getRequestURI().getPath().endsWith("/moregames.php")) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<promo><url>" + base + "games.html?lang=es&amp;from=app</url><image>"
					+ base + "promo.png</image></promo>";
			send(ex, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
		}
		else {
			// a plain placeholder image, sent as a stream since URL.getContent() takes images apart
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(new Color(0x2E7D32));
			g.fillRect(0, 0, 64, 64);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			send(ex, "application/octet-stream", out.toByteArray());
		}
	}

	private Map<String, Integer> scores(String difficulty) {
		return best.computeIfAbsent(difficulty, d -> new HashMap<String, Integer>());
	}

	private static int rank(Map<String, Integer> scores, String user) {
		Integer mine = scores.get(user);
		if (mine == null) {
			return 0;
		}
		int rank = 1;
		for (int s : scores.values()) {
			if (s > mine) {
				rank++;
			}
		}
		return rank;
	}

	private JSONArray bestScores(String difficulty, int limit) throws Exception {
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(scores(difficulty).entrySet());
		list.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray arr = new JSONArray();
		for (Map.Entry<String, Integer> e : list.subList(0, Math.min(limit, list.size()))) {
			arr.put(new JSONObject()
					.put("Player", new JSONObject().put("username", e.getKey()).put("first_name", players.get(e.getKey())))
					.put("Score", new JSONObject().put("score", e.getValue())));
		}
		return arr;
	}

	private static JSONObject success() throws Exception {
		return new JSONObject().put("success", "OK");
	}

	private static JSONObject error(String why) {
		try {
			return new JSONObject().put("error", why);
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
