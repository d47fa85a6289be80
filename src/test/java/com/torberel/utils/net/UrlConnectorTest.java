package com.torberel.utils.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class UrlConnectorTest {

	private HttpServer server;
	private final List<String> requests = new ArrayList<>();
	private String base;

	@BeforeEach
	void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes what it got: method, query, cookie and body, one per line; sets a session cookie.
		server.createContext("/dslp_api.php", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(body);
			}
			String got = ex.getRequestMethod() + "\n" + ex.getRequestURI().getRawQuery() + "\n"
					+ ex.getRequestHeaders().getFirst("Cookie") + "\n" + body.toString("UTF-8");
			synchronized (requests) {
				requests.add(got);
			}
			byte[] answer = ("OK\r\n" + got.replace('\n', '|') + "\r\n").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=abc123; path=/");
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/dslp_api.php";
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void postSendsParamsAsFormBodyWithCookieAndReadsTheSessionCookie() throws Exception {
		// The way the web album API calls the server.
		UrlConnector connector = new UrlConnector();
		connector.setUrl(base);
		connector.setMethod("POST");
		connector.setCookie("PHPSESSID=old");
		connector.addNamedParam("function", "update_album");
		connector.addNamedParam("parameters", "42|*|a b.jpg");
		connector.send();

		String text = new String(connector.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("OK", text.split("\r\n")[0]);
		// POST values go into the body as they are (not URL encoded), and no query is sent.
		assertEquals("POST\nnull\nPHPSESSID=old\nfunction=update_album&parameters=42|*|a b.jpg", requests.get(0));
		assertEquals("PHPSESSID=abc123", UrlConnector.firstCookiePart(connector.getSetCookieHeader()));
	}

	@Test
	void getEncodesParamsIntoTheQueryAndReadTextDropsLineBreaks() throws Exception {
		UrlConnector connector = new UrlConnector();
		connector.addNamedParam("function", "get_album");
		connector.addNamedParam("name", "a b&c");
		String text = connector.readText(base, connector.getParams(), null, "GET");

		assertEquals("GET\nfunction=get_album&name=a+b%26c\nnull\n", requests.get(0));
		assertEquals("OKGET|function=get_album&name=a+b%26c|null|", text);
	}
}
