package com.torberel.client;

import java.nio.file.Files;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Gives every test JVM its own empty user home before its first test class starts, so the
 * program's data (user.home/TorbeRel, read once by SystemPreferences) never carries over from
 * another test class, whatever order the classes run in. Registered for every test through
 * META-INF/services and junit-platform.properties.
 */
public class FreshHome implements BeforeAllCallback {

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		synchronized (FreshHome.class) {
			if (System.getProperty("fresh.home") == null) {
				String home = Files.createTempDirectory("test-home").toString();
				System.setProperty("user.home", home);
				System.setProperty("fresh.home", home);
			}
		}
	}
}
