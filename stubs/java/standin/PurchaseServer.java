// Stand-in for the game's purchase server ("overmind"): records and restores purchase counts over HTTP on localhost.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Speaks the protocol of BFSOvermindSimpleRequest: POST body H=base64(sha1(nonce+payload))&P=base64(payload)&N=nonce,
 * answered with JSON signed by sig = base64(sha1(H digest + (nonce+1))).
 */
public class PurchaseServer
{
	private final HttpServer m_server;
	/** Per "game\nuser": the user key and the product counts. */
	private final Map<String, String> m_userKeys = new HashMap<>();
	private final Map<String, Map<String, Integer>> m_counts = new HashMap<>();
	private final SecureRandom m_random = new SecureRandom();

	private PurchaseServer() throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/purchases/", this::handle);
		m_server.start();
	}

	public static PurchaseServer start() throws IOException
	{
		return new PurchaseServer();
	}

	public String url()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String json;
		if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/purchases/record") || path.equals("/purchases/restore")))
		{
			status = 404;
			json = "{}";
		}
		else
		{
			json = answer(path, split(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private String answer(String path, Map<String, String> message)
	{
		try
		{
			String nonce = message.get("N");
			byte[] payloadBytes = Base64.getDecoder().decode(message.get("P"));
			byte[] digest = Base64.getDecoder().decode(message.get("H"));
			if (!MessageDigest.isEqual(digest, sha1(nonce.getBytes(StandardCharsets.UTF_8), payloadBytes)))
			{
				return error(2, "hash does not match the payload");
			}
			Map<String, String> params = split(new String(payloadBytes, StandardCharsets.UTF_8));
			String game = params.get("gameid");
			String user = params.get("userid");
			if (game == null || game.isEmpty() || user == null || user.isEmpty() || user.equals("null"))
			{
				return error(3, "gameid and userid are required");
			}
			String who = game + "\n" + user;
			Map<String, Integer> counts = m_counts.computeIfAbsent(who, k -> new TreeMap<>());
			StringBuilder json = new StringBuilder("{\"errorcode\":\"0\"");
			if (path.endsWith("/record"))
			{
				String product = params.get("productid");
				int count = Integer.parseInt(params.get("productcount"));
				if (product == null || product.isEmpty() || count < 0)
				{
					return error(4, "bad product");
				}
				counts.merge(product, count, Integer::sum);
			}
			else
			{
				json.append(",\"products\":[");
				String sep = "";
				for (Map.Entry<String, Integer> e : counts.entrySet())
				{
					json.append(sep).append("{\"product\":").append(quote(e.getKey())).append(",\"count\":").append(e.getValue()).append('}');
					sep = ",";
				}
				json.append(']');
			}
			String userKey = m_userKeys.computeIfAbsent(who, k -> String.format("%016x", m_random.nextLong()));
			byte[] sig = sha1(digest, Long.toString(Long.parseLong(nonce) + 1).getBytes(StandardCharsets.UTF_8));
			json.append(",\"userkey\":").append(quote(userKey)).append(",\"sig\":").append(quote(Base64.getEncoder().encodeToString(sig))).append('}');
			return json.toString();
		}
		catch (RuntimeException e)
		{
			return error(1, "bad request: " + e);
		}
	}

	private static Map<String, String> split(String text)
	{
		Map<String, String> map = new HashMap<>();
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return map;
	}

	private static byte[] sha1(byte[] a, byte[] b)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(a);
			md.update(b);
			return md.digest();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String error(int code, String message)
	{
		return "{\"errorcode\":\"" + code + "\",\"errormsg\":" + quote(message) + "}";
	}

	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
