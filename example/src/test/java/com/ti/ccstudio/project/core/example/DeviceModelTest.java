/*
 * Checks that the device model read from the system setup that Fixture writes holds the expected
 * devices, ISAs and single family, and that a project's target resolves to its device's
 * description file. Fixture.setUp() must run first, as it writes the description files and boots
 * the host; it does so only once per JVM, so the later lookups see the same model.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

public class DeviceModelTest {

	@Test
	public void devicesISAsAndFamiliesComeFromTheSetupFiles() throws Exception {
		Fixture.setUp();

		Set<String> ids = new HashSet<String>();
		for (Device d : Device.getInstances()) {
			ids.add(d.getId());
		}
		// Five ids from five description files: the two-core description gives one device per
		// core, and the description whose core names no ISA gives none.
		assertEquals(new HashSet<String>(Arrays.asList(Fixture.DEVICE, Fixture.DEVICE_X, Fixture.HETERO_DEVICE,
				Fixture.HETERO_SLAVE_DEVICE, Fixture.OLD_DEVICE)), ids);

		ISAFamily family = ISAFamily.getInstance(Fixture.ISA_FAMILY);
		// Exactly one family is known; both sides are turned into lists so that a single-element
		// collection compares equal whatever its type.
		assertEquals(Arrays.asList(family), Arrays.asList(ISAFamily.getInstances().toArray()));
		assertSame(family, ISA.getInstance(Fixture.ISA_X).getFamily());
		assertEquals(new HashSet<ISA>(Arrays.asList(ISA.getInstance(Fixture.ISA), ISA.getInstance(Fixture.ISA_X))),
				new HashSet<ISA>(family.getISAs()));
		// All five devices, the two cores of the two-core description and the device with an end
		// compiler version included, belong to the one family.
		assertEquals(5, Device.getInstances(family).size());
		// the family's build tool name pattern names the stand-in compiler
		assertEquals("cl430", family.getBuildToolName("cl", Version.parse(Fixture.TOOL_VERSION)));

		Device device = Device.getInstance(Fixture.DEVICE);
		assertSame(ISA.getInstance(Fixture.ISA), device.getISA());
		// the device whose core names no ISA is left out
		assertNull(ISA.getInstance(""));
		// Each device id has the form ISA id, dot, description id, so a device from the core-less
		// description would carry its raw id.
		for (String id : ids) {
			assertFalse(id, id.contains(Fixture.UNKNOWN_DEVICE_RAW_ID));
		}

		// a project's target: the device description of the device of its active configuration
		IProject project = Fixture.create(Fixture.command("deviceModelTarget"));
		Target target = ProjectCoreUtils.getTarget(project);
		assertNotNull(target);
		// A target's id is the absolute path of its description file, not a device id.
		assertEquals(new File(Fixture.systemSetupFolder(), "devices/msp430f2274.xml").getAbsolutePath(), target.getId());
		// MSP430 is the cpu id inside msp430f2274.xml, which maps back to the same Device
		// instance.
		assertSame(device, target.findDeviceByCoreId("MSP430"));
		assertTrue(target.isReal());
	}
}
