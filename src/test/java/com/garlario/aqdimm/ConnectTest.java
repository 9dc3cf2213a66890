package com.garlario.aqdimm;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Dimmer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private Dimmer dimmer;
	private AqDim aqDim;

	@Before
	public void setUp() throws Exception {
		dimmer = new Dimmer(0).start();
	}

	@After
	public void tearDown() {
		if (aqDim != null)
			Harness.exit(aqDim);
		dimmer.stop();
	}

	@Test
	public void startConnectsToTheDimmer() {
		aqDim = Harness.start("127.0.0.1", dimmer.getPort());
		assertEquals(aqDim.getString(R.string.WifiConnected), Harness.title(aqDim));
		assertTrue(Harness.waitFor(() -> aqDim.getString(R.string.SucceedConnectMessage).equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertTrue(Harness.waitFor(() -> dimmer.requests.size() >= 2, 2000));
		assertTrue(dimmer.requests.get(0).contains("cmd:\"009\""));
	}
}
