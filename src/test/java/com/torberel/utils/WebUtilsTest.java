package com.torberel.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.torberel.client.ViewFixture;
import com.torberel.core.ui.common.ProgressView;

class WebUtilsTest {

	@TempDir
	File tmp;

	@Test
	void downloadWritesTheFileAndReportsItsProgress() throws Exception {
		byte[] zip = new byte[20000];
		for (int i = 0; i < zip.length; i++) zip[i] = (byte) (i * 31);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/client/updates/labs/1.zip", ex -> {
			ex.sendResponseHeaders(200, zip.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(zip);
			}
		});
		server.start();
		try {
			List<String> calls = new ArrayList<>();
			ProgressView progress = (ProgressView) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] {ProgressView.class}, (p, m, a) -> {
						calls.add(m.getName() + (a == null ? "" : " " + a[0]));
						return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null;
					});
			File target = new File(tmp, "1.zip");
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/client/updates/labs/1.zip");

			assertTrue(WebUtils.downloadFileWithProgress(url, target, progress));
			assertArrayEquals(zip, Files.readAllBytes(target.toPath()));
			assertEquals("startProgress 20000", calls.get(0));
			assertEquals("stepProgress 20000", calls.get(calls.size() - 2));
			assertEquals("setProgressText Downloading: 19K of 19K", calls.get(calls.size() - 1));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void anImageUploadThatTheServerDoesNotTakeGivesNull() throws Exception {
		// The image host has no upload page on this machine, so the post fails.
		ImageData image = (ImageData) ViewFixture.project((String) null).getAllImagesGroup().getImages().get(0);
		assertNull(ImageUploader.uploadImage(image, "Wedding", "Proofs"));
	}
}
