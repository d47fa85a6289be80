package com.torberel.client;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class CompletionHookTest {

	@Test
	void oneSignalReleasesEveryWaiter() throws Exception {
		CompletionHook hook = new CompletionHook();
		Thread first = new Thread(hook::start), second = new Thread(hook::start);
		first.start();
		second.start();
		while (first.getState() != Thread.State.WAITING || second.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		hook.signal();
		first.join(5000);
		second.join(5000);
		assertFalse(first.isAlive() || second.isAlive());
	}
}
