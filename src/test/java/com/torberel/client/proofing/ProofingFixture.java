package com.torberel.client.proofing;

import com.torberel.client.ImageMain;
import com.torberel.client.ShellFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the program as the shell tests do, with the shipped lab catalog (lab.zip of
 * src/main/dist) in the working folder, where the start script puts it and ImageMain reads
 * it, so the Tools menu offers the proofing items.
 */
public final class ProofingFixture {

	private ProofingFixture() {
	}

	public static ImageMain start() throws Exception {
		File dist = new File("src/main/dist");
		if (!dist.isDirectory())
			dist = new File("").getAbsoluteFile();
		File labZip = new File(System.getProperty("user.dir"), "lab.zip");
		Files.copy(new File(dist, "lab.zip").toPath(), labZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return ShellFixture.start();
	}
}
