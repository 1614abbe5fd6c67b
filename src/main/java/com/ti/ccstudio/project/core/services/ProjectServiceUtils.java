package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.variables.CCSPathVariableResolver__TI_PRODUCTS_DIR;
import com.ti.ccstudio.project.core.internal.variables.MacroImporter;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.resexplorer.ResourceExplorerBreadcrumbFileReader;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Static utility methods for projects.
 *
 */
public class ProjectServiceUtils
{
	/**
	 * @see #setTransientPathVariableIndex
	 */
	private static final Map<IPath, String> transientPathVariableIndex;
	
	/**
	 * This inverts the reader's name-to-location map into location-to-macro-reference. If two
	 * names share a location, the later name overwrites the earlier one.
	 */
	static
	{
		transientPathVariableIndex = new LinkedHashMap<IPath, String>();
		
		for (Map.Entry<String, IPath> e : ResourceExplorerBreadcrumbFileReader.INSTANCE
			.getPathVariablesToLocations()
			.entrySet()
		)
		{
			transientPathVariableIndex.put(
				e.getValue(),
				CTIProjectCoreUtils.createMacroRef(e.getKey()));
		}
	}
	
	/**
	 * Overrides the path variable index that is used to convert local absolute
	 * paths into server paths that reference variables. By default, the path
	 * variables read by ResourceExplorerBreadcrumbFileReader are used. Use this
	 * method to override the default path variables with path variables from
	 * another installation root.
	 * 
	 * @param index
	 * A map whose keys are paths in the server file system and whose values are
	 * path variable references of the form 'MACRO/rest/of/path'.
	 * 
	 */
	public static void setTransientPathVariableIndex(Map<IPath, String> index)
	{
		// If index is null, putAll throws after the clear, which leaves the index empty.
		transientPathVariableIndex.clear();
		transientPathVariableIndex.putAll(index);
	}
	
	/**
	 * Migrates macros.ini file in the given project.
	 */
	static void migrateMacrosIniFile(IProject project)
	{
		final IFile macrosIniFile =
			project.getFile("macros.ini");
		
		if (!macrosIniFile.exists())
		{
			return;
		}
		
		try
		{
			new MacroImporter(
					macrosIniFile.getLocation().toFile(),
					project)
				.run(null);
			
			// Renaming the file to macros.ini_initial after a successful import makes the next
			// migration return early. If the import throws, the file stays in place.
			macrosIniFile.move(
				new Path(macrosIniFile.getFullPath().toOSString() + "_initial"),
				true,
				null);
		}
		catch (Exception x)
		{
			ProjectCorePlugin.log(x);
		}
	}

	/**
	 * Makes the given project automatically portable by detecting absolute
	 * paths in its build configurations and replacing them by encoded path
	 * variable references.
	 * 
	 * @param project
	 * The project to operate on. The project may not be modified if it does not
	 * exist or if none of the project's absolute reference has a known path
	 * variable alternative.
	 * 
	 */
	static void makePortable(IProject project)
	{
		// A null or inaccessible project is left untouched.
		if (project == null || !project.isAccessible())
		{
			return;
		}
		
		// The description is requested writable so that it can be changed and committed.
		makePortable(
			CoreModel
				.getDefault()
				.getProjectDescription(project, true));
	}

	/**
	 * Makes the given project automatically portable by detecting absolute
	 * paths in its build configurations and replacing them by encoded path
	 * variable references.
	 * 
	 * @param projectDescription
	 * This object's project will be modified if the project's absolute
	 * references have known path variable alternatives. Changes to the
	 * description are committed by {@link CoreModel#setProjectDescription}.
	 * 
	 */
	private static void makePortable(ICProjectDescription projectDescription)
	{
		boolean changesMade = false;
		
		final IProject project = projectDescription.getProject();
		
		try
		{
			final IPathVariableManager pathVars = project.getPathVariableManager();
			final IPathVariableManager workspacePathVars = ResourcesPlugin
				.getWorkspace()
				.getPathVariableManager();
			
			final ICConfigurationDescription activeConfigurationDescription =
				projectDescription.getActiveConfiguration();
			
			final IConfiguration activeConfiguration =
				ManagedBuildManager.getConfigurationForDescription(activeConfigurationDescription);
			
			// Check project path variables (macros.ini)
			//
			for (String varName : pathVars.getPathVariableNames())
			{
				// Only user-defined variables are candidates.
				if (!pathVars.isUserDefined(varName))
				{
					continue;
				}
				
				final URI uriVarValue = pathVars.getURIValue(varName);
				
				if (uriVarValue == null)
				{
					continue;
				}
				
				// Skip variables whose value is the same as the workspace's
				// path variable of that name
				//
				if (!uriVarValue.equals(workspacePathVars.getURIValue(varName)))
				{
					final IPath varValue = CTIProjectCoreUtils.asPath(uriVarValue);
					
					// Grab list of potentially missing products into this set and if found, append to project's products below.
					//
					final Set<ProductReference> out_missingRequiredProducts = new LinkedHashSet<ProductReference>();
					
					final IPath portableVarValue = makePortable(
						varValue,
						activeConfiguration,
						out_missingRequiredProducts,
						false);
					
					// An unequal result means some rule matched, because the helper returns the
					// same path when none does.
					if (!portableVarValue.equals(varValue))
					{
						pathVars.setURIValue(varName, CTIProjectCoreUtils.asURI(portableVarValue));
						
						if (!out_missingRequiredProducts.isEmpty())
						{
							// append new missing products
							//
							for (ICConfigurationDescription configurationDescription : projectDescription.getConfigurations())
							{
								final IConfiguration configuration =
									ManagedBuildManager.getConfigurationForDescription(configurationDescription);
								
								for (ProductReference productRef : out_missingRequiredProducts)
								{
									// Products are read again on every pass so that each add
									// builds on the previous setProducts.
									final Set<ProductReference> products = CTIProjectCoreUtils.getProducts(configuration);
									products.add(productRef);
									CTIProjectCoreUtils.setProducts(configuration, products);
								}
							}
							
							// changesMade is set only here because only the product lists live in
							// the description. The setURIValue call above goes through the path
							// variable manager.
							changesMade = true;
						}
					}
				}
			}
			
			// Check project build macros
			//
			final IUserVarSupplier buildVarSupplier = CCorePlugin.getUserVarSupplier();
			
			for (ICConfigurationDescription configurationDescription : projectDescription.getConfigurations())
			{
				final IConfiguration configuration =
					ManagedBuildManager.getConfigurationForDescription(configurationDescription);
				
				for (ICdtVariable var : buildVarSupplier.getMacros(configurationDescription))
				{
					// Only text and path values are rewritten. Other value types are skipped.
					switch (var.getValueType())
					{
						case ICdtVariable.VALUE_TEXT:
						case ICdtVariable.VALUE_PATH_FILE:
						case ICdtVariable.VALUE_PATH_DIR:
						case ICdtVariable.VALUE_PATH_ANY:
							
							final String varName = var.getName();
							final IPath varValue = CTIProjectCoreUtils.asPath(var.getStringValue());
							
							// Grab list of potentially missing products into this set and if found, append to project's products below.
							//
							final Set<ProductReference> out_missingRequiredProducts = new LinkedHashSet<ProductReference>();
							
							final IPath portableVarValue = makePortable(
								varValue,
								configuration,
								out_missingRequiredProducts,
								false);
							
							if (!portableVarValue.equals(varValue))
							{
								buildVarSupplier.createMacro(
									varName,
									var.getValueType(),
									portableVarValue.toString(),
									configurationDescription);
								
								if (!out_missingRequiredProducts.isEmpty())
								{
									// Append new missing products
									//
									for (ProductReference productRef : out_missingRequiredProducts)
									{
										final Set<ProductReference> products = CTIProjectCoreUtils.getProducts(configuration);
										products.add(productRef);
										CTIProjectCoreUtils.setProducts(configuration, products);
									}
								}
								
								changesMade = true;
							}
							
							break;
					}
				}
			}
			
			// The description is committed only when something changed in it.
			if (changesMade)
			{
				CoreModel
					.getDefault()
					.setProjectDescription(project, projectDescription);
			}
		}
		catch (CoreException cx)
		{
			// On failure, nothing done to the description is committed, but path variables already
			// set stay set.
			CommonProjectCorePlugin.log(cx);
		}
	}

	/**
	 * Search order: export locations and roots of products already in the configuration, then
	 * products discovered locally (reported in out_missingRequiredProducts), then a remap of the
	 * TI_PRODUCTS_DIR__TIREX location, then the transient index. Returns the unchanged path when
	 * nothing matches, and returns null only in strict mode when no product matches.
	 */
	private static IPath makePortable(
		IPath path,
		IConfiguration configuration,
		Set<ProductReference> out_missingRequiredProducts,
		boolean acceptOnlyStrictProductMatch)
	{
		// Look first for a product that's part of this project
		//
		if (configuration != null)
		{
			// A match on a product the configuration already has does not add to the missing set.
			for (ProductReference productRef : CTIProjectCoreUtils.getProducts(configuration))
			{
				final IProduct product = productRef.getProduct();
				
				if (product == null)
				{
					continue;
				}
				
				for (Map.Entry<String, IPath> e : product
					.getExportLocations()
					.entrySet())
				{
					// Export locations are checked before the product root, so the more specific
					// macro wins. For example, an export location /p/x/lib with key K turns
					// /p/x/lib/a.lib into a reference to K followed by a.lib.
					if (e.getValue().isPrefixOf(path))
					{
						return XTIPath
							.fromOSString(CTIProjectCoreUtils.createMacroRef(e.getKey()))
							.append(path.makeRelativeTo(e.getValue()));
					}
				}
				
				if (product.getLocation().isPrefixOf(path))
				{
					return XTIPath
						.fromOSString(CTIProjectCoreUtils.createMacroRef(product.getType().getRootMacroName()))
						.append(path.makeRelativeTo(product.getLocation()));
				}				
			}
			
			// Next look for product on the local filesystem
			//
			for (IProductType productType : ProductDiscoveryManager.INSTANCE.getProductTypes())
			{
				for (IProduct product : ProductDiscoveryManager.INSTANCE.getProducts(productType))
				{
					for (Map.Entry<String, IPath> e : product
						.getExportLocations()
						.entrySet())
					{
						if (e.getValue().isPrefixOf(path))
						{
							// matched a product export location; the product is reported as missing
							//
							out_missingRequiredProducts.add(new ProductReference(product));
							
							return XTIPath
								.fromOSString(CTIProjectCoreUtils.createMacroRef(e.getKey()))
								.append(path.makeRelativeTo(e.getValue()));
						}
					}
					
					if (product.getLocation().isPrefixOf(path))
					{
						// matched a product path (and not any of its export locations)
						//
						out_missingRequiredProducts.add(new ProductReference(product));
						
						return XTIPath
							.fromOSString(CTIProjectCoreUtils.createMacroRef(productType.getRootMacroName()))
							.append(path.makeRelativeTo(product.getLocation()));
					}
				}
			}
		}
		
		if (acceptOnlyStrictProductMatch)
		{
			// we don't fall back on path variables unless we matched a product
			//
			return null;
		}
		
		// Entries are tried in insertion order, so the first matching prefix wins, not the
		// longest.
		for (IPath serverPath : transientPathVariableIndex.keySet())
		{
			if (!serverPath.isPrefixOf(path))
			{
				continue;
			}
			
			String variable = transientPathVariableIndex.get(serverPath);
			
			if (!variable.equals(CTIProjectCoreUtils.createMacroRef("TI_PRODUCTS_DIR__TIREX")))
			{
				continue;
			}
			
			// try {TI_PRODUCTS_DIR}
			//
			final IPath defaultProductsLocation = CCSPathVariableResolver__TI_PRODUCTS_DIR.getProductsDirPath();
			
			if (defaultProductsLocation != null)
			{
				final IPath alternativePath = defaultProductsLocation.append(path.makeRelativeTo(serverPath));
				
				// Strict mode stops this call from reaching the index again, so it recurses at
				// most one level. Null means no product lies under the remapped location.
				final IPath portablePath = makePortable(
					alternativePath,
					configuration,
					out_missingRequiredProducts,
					true);
				
				if (portablePath != null)
				{
					return portablePath;
				}
			}
			
			// Only the first index entry that is a prefix of the path and maps to
			// TI_PRODUCTS_DIR__TIREX is tried, whatever the outcome.
			break;
		}
		
		for (IPath serverPath : transientPathVariableIndex.keySet())
		{
			if (serverPath.isPrefixOf(path))
			{
				// Matched a server path variable location
				//
				return XTIPath
					.fromOSString(transientPathVariableIndex.get(serverPath))
					.append(path.makeRelativeTo(serverPath));
			}
		}
		
		return path;
	}
}
