package com.torberel.client;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;

import org.junit.jupiter.api.Test;

/** Register This Program asks the licence server, which refuses; the program stays unregistered. */
class RegistrationDialogTest {

	@Test
	void updatingTheRegistrationIsRefusedAndLeavesTheProgramUnregistered() throws Exception {
		start();
		// An account exists (the photographer id that the account wizard keeps).
		FeatureFlags.setPhotographerId("1001");
		menu("registerdslp");
		Dialog registration = waitForDialog("Software Registration");
		clickIn(registration, "Update The Registration On This Computer");
		Dialog answer = waitFor(() -> {
			Dialog d = dialog("Registration Updated");
			return d != null ? d : dialog("Connection Error");
		}, 20000);
		assertFalse(FeatureFlags.isProduct1Registered());
		assertFalse(FeatureFlags.isProduct14Registered());
		clickIn(answer, "OK");
		registration.dispose();
	}
}
