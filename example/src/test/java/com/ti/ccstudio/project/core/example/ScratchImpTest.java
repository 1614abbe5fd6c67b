package com.ti.ccstudio.project.core.example;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.*;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.CommonServiceCallback;
import java.io.File;
import java.nio.file.Files;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class ScratchImpTest {
	@Test
	public void scratch() throws Exception {
		Fixture.setUp();
		File dir = Files.createTempDirectory("spec").toFile();
		ProjectCreator.CCSProjectCreationCommand cmd = new ProjectCreator.CCSProjectCreationCommand("isp", Device.getInstance(Fixture.DEVICE));
		cmd.toolVersion = Version.parse(Fixture.TOOL_VERSION);
		cmd.location = new Path(new File(dir, "isp").getAbsolutePath());
		IProject p = ProjectCreator.INSTANCE.createCCSProject(cmd, null);
		p.close(null); p.delete(IProject.NEVER_DELETE_PROJECT_CONTENT, null);
		Files.writeString(new File(dir, "src/a.c").toPath().getParent().toFile().mkdirs() ? new File(dir, "src/a.c").toPath() : new File(dir, "src/a.c").toPath(), "int a;\n");
		// project-local import spec: copy ../src into the project
		Files.writeString(new File(dir, "isp/.importspec").toPath(), "<importspec><source root=\"../src\"/></importspec>\n");
		File ws = new File(dir, "all.importspec");
		Files.writeString(ws.toPath(), "<importspec><import><project path=\"isp\"/></import></importspec>\n");
		CommonServiceCallback cb = new CommonServiceCallback();
		IProject r = ProjectImporter.INSTANCE.importProject(new ProjectImporter.ProjectImportCommand(new Path(ws.getAbsolutePath())), cb);
		System.out.println("R " + r + " " + (r != null ? r.getLocation() : null) + " ERR " + cb.getErrors() + " WARN " + cb.getWarnings());
		if (r != null) for (IResource m : r.members()) System.out.println("  " + m.getName() + " linked=" + m.isLinked());
		if (r != null) System.out.println(r.getPathVariableManager().getURIValue("ORIGINAL_PROJECT_ROOT"));
	}
}
