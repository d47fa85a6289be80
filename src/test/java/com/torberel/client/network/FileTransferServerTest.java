package com.torberel.client.network;

import static com.torberel.client.ShellFixture.jpeg;
import static com.torberel.client.ShellFixture.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Another copy of the program fetches and writes originals through the file-transfer server. */
class FileTransferServerTest {

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void remoteClientFetchesAndWritesOriginalsAndGetsTheServersErrors() throws Exception {
		File server = Files.createTempDirectory("server").toFile();
		File client = Files.createTempDirectory("client").toFile();
		File original = jpeg(server, "IMG_0001.jpg", 800, 600);
		FileTransferServer transfer = new FileTransferServer(FileTransferServer.PORT);
		transfer.start();
		try {
			assertTrue(RemoteFileClient.connectToHost("localhost"));
			File copy = new File(client, "cache/IMG_0001.jpg");
			assertTrue(RemoteFileClient.downloadFile(original, copy));
			assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));

			// An edited copy is written back over the original (external editor).
			File edited = jpeg(client, "edited.jpg", 400, 300);
			assertTrue(RemoteFileClient.uploadFile(edited, original));
			byte[] expected = Files.readAllBytes(edited.toPath());
			waitFor(() -> {
				try {
					return Arrays.equals(expected, Files.readAllBytes(original.toPath()));
				} catch (Exception e) {
					return false;
				}
			}, 5000);

			// A missing original: the server's error comes back and nothing is written.
			File missing = new File(client, "missing.jpg");
			assertFalse(RemoteFileClient.downloadFile(new File(server, "IMG_0002.jpg"), missing));
			assertFalse(missing.exists());
		} finally {
			transfer.shutdown();
			RemoteFileClient.clearServer();
		}
	}
}
