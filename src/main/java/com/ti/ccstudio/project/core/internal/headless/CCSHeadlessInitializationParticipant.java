/*
 * Sets up product and code-generation tool discovery for a headless run from command-line
 * arguments, then can build runtime-support libraries with each TI tool's mklib and install a
 * product from a legacy root. processProductDiscoveryPathArgument changes the product discovery
 * manager right away and fills the caller's output path set and filter map. run loads the device
 * and build models, parses its own arguments into the instance fields, and applies tool-path
 * changes before either discovery manager is initialized. Library generation and the legacy
 * install come after initialization, and any failure is reported through the inherited result code
 * that run returns.
 */
package com.ti.ccstudio.project.core.internal.headless;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.headless.IHeadlessInitializationParticipant;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.reader.ProductManifestReader;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class CCSHeadlessInitializationParticipant extends IHeadlessInitializationParticipant.Impl {

	/**
	 * Matched with startsWith in processArguments, so the three suffixed variants below also take
	 * this branch and may consume a path parameter.
	 */
	public static final String ARG__TOOL_DISCOVERY_PATH = "-ccs.toolDiscoveryPath";
	public static final String ARG__TOOL_DISCOVERY_PATH__REPLACE = "-ccs.toolDiscoveryPath:replace";
	public static final String ARG__TOOL_DISCOVERY_PATH__RESTORE = "-ccs.toolDiscoveryPath:restore";
	public static final String ARG__TOOL_DISCOVERY_PATH__RESET = "-ccs.toolDiscoveryPath:reset";
	public static final String ARG__GENERATE_RTS_LIBRARIES = "-ccs.generateRtsLibraries";
	public static final String LEGACY_ARG__ENERGIA_ROOT = "-ccs.energiaRoot";

	/**
	 * Null when no tool path argument was given; each new occurrence replaces the set, so the last
	 * one wins.
	 */
	private Set<IPath> arg_toolDiscoveryPath;
	/**
	 * Only one of these three flags takes effect: run checks replace, then restore, then reset.
	 */
	private boolean arg_toolDiscoveryPath_replace;
	private boolean arg_toolDiscoveryPath_restore;
	private boolean arg_toolDiscoveryPath_reset;
	private boolean arg_generateRtsLibraries;
	private IPath legacyArg_energiaRoot;

	public CCSHeadlessInitializationParticipant() {
		super();
	}

	/**
	 * Replace marks every current discovery entry inactive and adds no defaults to the output.
	 * Otherwise restore or reset is applied and the manager's default path is added. Explicit
	 * locations are then sorted into installable products, declared products and containers, and
	 * containers are expanded one level.
	 */
	@Override
	public boolean processProductDiscoveryPathArgument(final Set<IPath> arg_productDiscoveryPath, boolean replace,
			boolean restore, boolean reset, final Set<IPath> out_productDiscoveryPath,
			final Map<IPath, FileFilter> out_productDiscoveryFilters) {

		// -- Deal with arguments immediately --

		if (replace) {
			ProductDiscoveryManager.INSTANCE
					.setInactiveDiscoveryPathEntries(ProductDiscoveryManager.INSTANCE.getDiscoveryPath());
		} else {
			if (restore) {
				ProductDiscoveryManager.INSTANCE.setInactiveDiscoveryPathEntries(null);
			} else if (reset) {
				ProductDiscoveryManager.INSTANCE.resetDiscoveryPath(null);
			}
			out_productDiscoveryPath.addAll(ProductDiscoveryManager.INSTANCE.super_getDefaultDiscoveryPath());
		}

		if (arg_productDiscoveryPath != null) {
			out_productDiscoveryPath.addAll(arg_productDiscoveryPath);

			Set<IPath> installableProductLocations = new LinkedHashSet<IPath>();
			Set<IPath> declaredProductLocations = new LinkedHashSet<IPath>();
			Set<IPath> containerLocations = new LinkedHashSet<IPath>();

			// Installable is tested first, so a directory that is both installable and declared is
			// treated as installable.
			for (IPath location : arg_productDiscoveryPath) {
				File dir = location.toFile();
				if (ProductManifestReader.INSTANCE.isInstallableProduct(dir)) {
					installableProductLocations.add(location);
				} else if (ProductManifestReader.INSTANCE.isDeclaredProduct(dir)) {
					declaredProductLocations.add(location);
				} else {
					containerLocations.add(location);
				}
			}

			/*
			 * If we have containers, take **ONE** step downwards and add new containers
			 * appropriately
			 */

			Set<IPath> nestedContainerLocations = new LinkedHashSet<IPath>();

			if (!containerLocations.isEmpty()) {

				// Rejects directories holding a .git entry; it is also stored as the discovery
				// filter for each nested container added below.
				FileFilter nestedDirFilter = new FileFilter() {

					@Override
					public boolean accept(File dir) {
						return !new File(dir, ".git").exists();
					}
				};

				for (IPath containerLocation : containerLocations) {
					// listFiles returns null for a non-directory or on an I/O error, which is why
					// the result is null-checked.
					File[] nestedDirs = containerLocation.toFile().listFiles(new FileFilter() {

						@Override
						public boolean accept(File f) {
							return f.isDirectory();
						}
					});
					if (nestedDirs != null) {
						for (File nestedDir : nestedDirs) {
							if (!nestedDirFilter.accept(nestedDir)) {
								continue;
							}

							// Products found one level down are skipped, and nothing deeper than
							// one level is scanned.
							if (ProductManifestReader.INSTANCE.isInstallableProduct(nestedDir)) {
								// ignore for now...
								continue;
							} else if (ProductManifestReader.INSTANCE.isDeclaredProduct(nestedDir)) {
								// ignore for now...
								continue;
							} else {
								// we'll keep it
								IPath nestedContainerLocation = containerLocation.append(nestedDir.getName());
								nestedContainerLocations.add(nestedContainerLocation);

								// For example, container /opt/x with a plain child dir sdk (no
								// manifest, no .git) yields /opt/x/sdk in both the output set and
								// the filter map.
								out_productDiscoveryPath.add(nestedContainerLocation);
								out_productDiscoveryFilters.put(nestedContainerLocation, nestedDirFilter);
							}
						}
					}
				}
			}

			// update products and containers

			if (!declaredProductLocations.isEmpty()) {
				// Installable locations only go to the output set; they are never added to the
				// manager's discovery path here.
				ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(declaredProductLocations, null);
			}

			if (!containerLocations.isEmpty()) {
				ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(containerLocations, null);
			}

			if (!nestedContainerLocations.isEmpty()) {
				ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(nestedContainerLocations, null);
			}
		}

		// Always returns true, whatever the inputs.
		return true;
	}

	@Override
	public Integer run(final Set<IPath> productDiscoveryPath, final Map<IPath, FileFilter> productDiscoveryFilters,
			boolean incrementalMode, String profileTag, final String[] args) throws CoreException {

		DeviceModelLoader.INSTANCE.initialize(true);
		BuildModelLoader.initialize();

		processArguments(args);

		// Same precedence as processArguments records: replace wins over restore, which wins over
		// reset.
		if (arg_toolDiscoveryPath_replace) {
			CodegenToolDiscoveryManager.INSTANCE
					.setInactiveDiscoveryPathEntries(CodegenToolDiscoveryManager.INSTANCE.getDiscoveryPath());
		} else if (arg_toolDiscoveryPath_restore) {
			CodegenToolDiscoveryManager.INSTANCE.setInactiveDiscoveryPathEntries(null);
		} else if (arg_toolDiscoveryPath_reset) {
			CodegenToolDiscoveryManager.INSTANCE.resetDiscoveryPath(null);
		}

		if (arg_toolDiscoveryPath != null) {
			CodegenToolDiscoveryManager.INSTANCE.addToDiscoveryPath(arg_toolDiscoveryPath, null);
		}

		// Products and tools need to be initialized explicitly
		ProductDiscoveryManager.INSTANCE.initialize();
		// Called after the path edits above, and before generateRtsLibraries asks this manager for
		// its tools.
		CodegenToolDiscoveryManager.INSTANCE.initialize();

		/*
		 * Generate the RTS library set for all available installations of RTS, if
		 * requested by command line argument
		 */
		if (arg_generateRtsLibraries) {
			generateRtsLibraries();
		}

		if (legacyArg_energiaRoot != null) {
			// Install the product found at the legacy Energia root
			ProductDiscoveryManager.INSTANCE.install(legacyArg_energiaRoot, null);
		}

		// This is EXIT_ERROR if library generation logged a failure.
		return getResultCode();
	}

	/**
	 * For each ISA family, each TI-toolchain tool is handled only when the family's build tool
	 * family name equals its own name. mklib --list_libraries names the libraries. Each one is
	 * skipped if present in the tool's lib dir, copied from the cache if cached, and otherwise
	 * built into the cache and then copied.
	 */
	private void generateRtsLibraries() {
		IPath cacheLocation = Platform.getStateLocation(ProjectCorePlugin.getDefault().getBundle())
				.append("rtsLibrariesCache");

		for (ISAFamily isaFamily : ISAFamily.getInstances()) {
			for (CodegenToolDescriptor tool : CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(isaFamily, false)) {
				if (tool.getDefinition().getType().getToolChain() != ICommonTypes.ToolChain.TI) {
					continue;
				}
				if (!isaFamily.getBuildToolFamilyName().equals(isaFamily.getName())) {
					continue;
				}

				announceComplexTask("Generating RTS libraries for %1$s v%2$s [%3$s]", isaFamily, tool.getVersion(),
						tool.getLocation());

				// The cache is per family and version: an id x and version 1.2.3 give
				// rtsLibrariesCache/x_1.2.3.
				IPath toolCacheLocation = cacheLocation.append(isaFamily.getId() + "_" + tool.getVersion().toString());
				if (!toolCacheLocation.toFile().exists()) {
					toolCacheLocation.toFile().mkdirs();
				}

				File mklib = tool.getLocation().append("lib/mklib").toFile();
				if ("win32".equals(Platform.getOS())) {
					mklib = tool.getLocation().append("lib/mklib.exe").toFile();
				}

				Set<String> libraryNames = new LinkedHashSet<String>();

				// find out which libraries reside in this location
				String[] command = new String[] { mklib.getAbsolutePath(), "--list_libraries", };
				try {
					Process proc = Runtime.getRuntime().exec(command, null, mklib.getParentFile());
					// Only stdout is read for the listing, so stderr is closed at once.
					proc.getErrorStream().close();

					CTIProjectCoreUtils.StreamReader stdout = new CTIProjectCoreUtils.StreamReader(
							proc.getInputStream());
					stdout.start();
					// The reader is joined before waitFor so all output is collected before the
					// split.
					stdout.join();

					proc.waitFor();

					// Leading whitespace makes split return an empty first token, for example " a
					// b" gives "", "a", "b"; that empty name is removed next.
					libraryNames.addAll(Arrays.asList(stdout.getResult().split("\\s+")));
					libraryNames.remove("");

				} catch (Exception x) {
					// Failed to list the libraries for this RTS
					ProjectCorePlugin.log(x);
					setResultCode(EXIT_ERROR);
					failTask();
					// Listing failed: the tool is skipped and the run is marked as failed.
					continue;
				}

				startComplexTask("(%1$d in total)", libraryNames.size());

				int count = 0;
				for (String libraryName : libraryNames) {
					startSubtask("%1$3d. %2$-50s", ++count, libraryName);

					if (new File(mklib.getParentFile(), libraryName).isFile()) {
						endSubtask("already exists");
						continue;
					}

					File cachedFile = toolCacheLocation.append(libraryName).toFile();
					if (cachedFile.isFile()) {
						try {
							// Files.copy without options fails if the target exists; the isFile
							// check above rules that out. A failed copy falls through to
							// generation.
							Files.copy(cachedFile.toPath(), new File(mklib.getParentFile(), libraryName).toPath());
							endSubtask("copied from cache");
							continue;
						} catch (IOException x) {
							// eh... failed to copy? Try to generate the library...
						}
					}

					// mklib installs into the cache directory, and the result is copied into the
					// lib dir afterwards, so later runs can reuse the cache.
					StringBuilder command1 = new StringBuilder(CTIProjectCoreUtils.quote(mklib.getAbsolutePath()));
					command1.append(" --pattern=" + libraryName);
					command1.append(" --index=libc.a");
					command1.append(" --compiler_bin_dir="
							+ CTIProjectCoreUtils.quote(tool.getLocation().append("bin").toString()));
					command1.append(" --install_to=" + CTIProjectCoreUtils.quote(toolCacheLocation.toString()));
					command1.append(" --parallel=" + Runtime.getRuntime().availableProcessors());
					command1.append(" --quiet");

					// The child gets the current environment plus CCS_UTILS_DIR; on win32 PATH is
					// replaced outright by the cygwin utilities dir.
					Map<String, String> envMap = new LinkedHashMap<String, String>(System.getenv());
					envMap.put("CCS_UTILS_DIR", PathManager.INSTANCE.getUtilsDir().toString());
					if ("win32".equals(Platform.getOS())) {
						envMap.put("PATH", PathManager.INSTANCE.getUtilsDir().append("cygwin").toString());
					}

					try {
						// The paths were quoted when the string was built, so tokenizing keeps
						// paths with spaces as single arguments.
						String[] javaCommand = ToolArgumentParser.tokenizeCommandForJavaExec(command1.toString());
						List<String> envList = new LinkedList<String>();
						for (Map.Entry<String, String> e : envMap.entrySet()) {
							envList.add(e.getKey() + '=' + e.getValue());
						}
						Process proc = Runtime.getRuntime().exec(javaCommand,
								envList.toArray(new String[envList.size()]), mklib.getParentFile());

						CTIProjectCoreUtils.StreamReader stdout = new CTIProjectCoreUtils.StreamReader(
								proc.getInputStream());
						CTIProjectCoreUtils.StreamReader stderr = new CTIProjectCoreUtils.StreamReader(
								proc.getErrorStream());
						// Both streams are drained at the same time so that a full pipe cannot
						// block mklib.
						stdout.start();
						stderr.start();
						stdout.join();
						stderr.join();

						proc.waitFor();

						String error = stderr.getResult();
						// Any stderr text counts as failure: it is shown as the subtask result,
						// nothing is copied, and the result code is left unchanged.
						if (!error.isEmpty()) {
							endSubtask(error);
						} else {
							// If mklib wrote no file into the cache, this copy throws and the
							// catch below marks the subtask failed.
							Files.copy(cachedFile.toPath(), new File(mklib.getParentFile(), libraryName).toPath());
							endSubtask("generated!");
						}

					} catch (Exception x) {
						// Failed to generate the libraries for this RTS
						ProjectCorePlugin.log(x);
						setResultCode(EXIT_ERROR);
						failSubtask();
						continue;
					}

				}
			}
		}
	}

	/**
	 * Arguments not recognised here are ignored; a parameter is consumed only when
	 * isParameterAvailable allows it.
	 */
	private void processArguments(String[] args) {

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];

			if (arg.startsWith(ARG__TOOL_DISCOVERY_PATH)) {
				// Start a path argument
				if (isParameterAvailable(args, i)) {
					arg_toolDiscoveryPath = new LinkedHashSet<IPath>();
					// The ++i consumes the parameter. Tokens are ';'-separated and empty paths are
					// dropped, so "a;;b" gives two entries.
					for (String token : args[++i].split(";")) {
						IPath path = Path.fromOSString(token);
						if (!path.isEmpty()) {
							arg_toolDiscoveryPath.add(path);
						}
					}
				}
				if (arg.equals(ARG__TOOL_DISCOVERY_PATH__REPLACE)) {
					arg_toolDiscoveryPath_replace = true;
				} else if (arg.equals(ARG__TOOL_DISCOVERY_PATH__RESTORE)) {
					arg_toolDiscoveryPath_restore = true;
				} else if (arg.equals(ARG__TOOL_DISCOVERY_PATH__RESET)) {
					arg_toolDiscoveryPath_reset = true;
				}
			} else if (ARG__GENERATE_RTS_LIBRARIES.equals(arg)) {
				arg_generateRtsLibraries = true;
			} else if (LEGACY_ARG__ENERGIA_ROOT.equals(arg)) {
				if (isParameterAvailable(args, i)) {
					legacyArg_energiaRoot = Path.fromOSString(args[++i]);
				}
			}
		}
	}

}
