// Stand-in for the Playground server, which can't be had here. It runs in the caller's process on
// 127.0.0.1 and a free port, takes the messages that PlaygroundLocalCache.buildPlaygroundMessage
// builds, keeps and prints their events, and answers what the client applies in
// handlePlaygroundResponse, computed from each message.
package com.elvevan.playground.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaygroundServer {
	/**
	 * A device's session ends when its previous message is older than this.
	 */
	private static final long SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000;
	
	private final String apiKey;
	private final JSONObject served;
	private final HttpServer server;
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private final Map<String, String> userIDs = new HashMap<String, String>();
	private final Map<String, String> sessionIDs = new HashMap<String, String>();
	private final Map<String, Long> lastMessageTimes = new HashMap<String, Long>();
	
	/**
	 * @param apiKey Only messages with this api_key are answered
	 * @param served trigger_version with triggers, and config_version with config
	 */
	public PlaygroundServer(String apiKey, JSONObject served) throws IOException {
		this.apiKey = apiKey;
		this.served = served;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange);
			} catch (JSONException e) {
				exchange.sendResponseHeaders(400, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}
	
	/**
	 * The address to give Playground.initialize as its server URL.
	 */
	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/message";
	}
	
	public synchronized List<JSONObject> getEvents() {
		return new ArrayList<JSONObject>(events);
	}
	
	public void stop() {
		server.stop(0);
	}
	
	private void answer(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		if(!exchange.getRequestMethod().equals("POST") || !(path.endsWith("/message") || path.endsWith("/messages"))) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		JSONObject message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] body = respond(message).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		if(body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
	
	private synchronized String respond(JSONObject message) throws JSONException {
		// A message for another application gets an empty body, which the client leaves alone.
		if(!apiKey.equals(message.optString("api_key"))) return "";
		
		JSONObject response = new JSONObject();
		String device = message.getString("device_unique_identifier");
		boolean firstMessage = !userIDs.containsKey(device);
		if(firstMessage) userIDs.put(device, UUID.randomUUID().toString());
		response.put("user_id", userIDs.get(device));
		response.put("new_install", firstMessage);
		
		long now = System.currentTimeMillis();
		Long lastMessage = lastMessageTimes.put(device, now);
		if(lastMessage == null || now - lastMessage > SESSION_TIMEOUT_MILLIS) sessionIDs.put(device, UUID.randomUUID().toString());
		response.put("session_id", sessionIDs.get(device));
		
		JSONArray received = message.getJSONArray("events");
		for(int i = 0; i < received.length(); i++) {
			JSONObject event = received.getJSONObject(i);
			events.add(event);
			System.out.println("Playground server received: " + event);
			if(!response.has("last_event") || event.getLong("timestamp") > response.getLong("last_event")) response.put("last_event", event.getLong("timestamp"));
		}
		
		if(!served.getString("trigger_version").equals(message.optString("trigger_version"))) {
			response.put("trigger_version", served.getString("trigger_version"));
			response.put("triggers", served.get("triggers"));
		}
		if(!served.getString("config_version").equals(message.optString("config_version"))) {
			response.put("config_version", served.getString("config_version"));
			response.put("config", served.get("config"));
		}
		return response.toString();
	}
}
