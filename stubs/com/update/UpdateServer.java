// Stand-in for the game's update server, which can't be had here (JDK's com.sun.net.httpserver). It is
// given the newest version, its download address and its text; a GET whose cur_ver is older is answered
// with the address on the first line and the text after it, any other with an empty answer.
// java -cp target/classes com.update.UpdateServer PORT NEWEST DOWNLOAD TEXT
package com.update;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class UpdateServer {
	/** Serves on the loopback address at port (0 for any free one). */
	public static HttpServer start(int port, String newest, String download, String text) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery(), current = "";
			for (String pair : query == null ? new String[0] : query.split("&"))
				if (pair.startsWith("cur_ver="))
					current = pair.substring(8);
			byte[] body = (older(current, newest) ? download + "\n" + text : "").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static boolean older(String current, String newest) {
		try {
			return Long.parseLong(current) < Long.parseLong(newest);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("update server on 127.0.0.1:" + args[0] + ", newest version " + args[1]);
	}
}
