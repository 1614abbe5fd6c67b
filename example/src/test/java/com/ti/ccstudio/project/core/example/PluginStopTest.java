package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginStopTest {

	/**
	 * Stops the plug-in's bundle of the shared framework and starts it again. The devices are all loaded first and
	 * background jobs are let finish, so that the cancelled loading and the short stop do not touch other tests.
	 */
	@Test
	public void stoppingThePluginCancelsDeviceModelLoading() throws Exception {
		Fixture.setUp();
		DeviceModelLoader.INSTANCE.initialize(true);
		for (int i = 0; i < 100 && !Job.getJobManager().isIdle(); i++) {
			Thread.sleep(100);
		}
		Bundle bundle = TestHost.bundle(ProjectCorePlugin.PLUGIN_ID);
		try {
			bundle.stop();
			assertTrue(DeviceModelLoader.INSTANCE.isInitializationCancelled());
			assertNull(ProjectCorePlugin.getDefault());
		} finally {
			bundle.start();
		}
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(ProjectCorePlugin.getDefault());
		// the devices loaded before the cancellation stay
		assertNotNull(Device.getInstance(Fixture.DEVICE));
	}
}
