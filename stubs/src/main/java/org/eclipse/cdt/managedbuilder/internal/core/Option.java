/* Stand-in for Eclipse CDT's Option (not available here): a tool or tool-chain option holding a typed value. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.internal.macros.OptionContextData;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;

public class Option extends BuildObject implements IOption {
	/** One entry of an enumerated option. */
	private static final class EnumEntry {
		final String name;
		final String command;

		EnumEntry(String name, String command) {
			this.name = name;
			this.command = command;
		}
	}

	private final IHoldsOptions holder;
	private final IOption superClass;
	private Integer valueType;
	/* package: read and written by ManagedBuildStore */ Object value;
	private Object defaultValue;
	private String command;
	private String commandFalse;
	private Integer browseType;
	private final Map<String, EnumEntry> enumEntries = new LinkedHashMap<>();
	private IOptionApplicability applicabilityCalculator;
	private String applicabilityCalculatorClassName;

	public Option(IHoldsOptions holder, IOption superClass, String id, String name, boolean isExtensionElement) {
		super(id, name, isExtensionElement);
		this.holder = holder;
		this.superClass = superClass;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return superClass;
	}

	@Override
	public IOption getSuperClass() {
		return superClass;
	}

	@Override
	public IHoldsOptions getOptionHolder() {
		return holder;
	}

	private Option superOption() {
		return superClass instanceof Option ? (Option) superClass : null;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	@Override
	public int getValueType() throws BuildException {
		if (valueType != null)
			return valueType;
		if (superClass != null)
			return superClass.getValueType();
		throw new BuildException("Option " + id + " has no value type"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public int getBasicValueType() throws BuildException {
		int type = getValueType();
		return isListType(type) ? STRING_LIST : type;
	}

	private static boolean isListType(int type) {
		switch (Math.abs(type)) {
		case STRING_LIST:
		case INCLUDE_PATH:
		case PREPROCESSOR_SYMBOLS:
		case LIBRARIES:
		case OBJECTS:
		case INCLUDE_FILES:
		case LIBRARY_PATHS:
		case LIBRARY_FILES:
		case MACRO_FILES:
			return true;
		default:
			return false;
		}
	}

	private int basicTypeOrMinus() {
		try {
			return getBasicValueType();
		} catch (BuildException e) {
			return -1;
		}
	}

	@Override
	public Object getValue() {
		if (value != null)
			return value;
		if (superClass != null)
			return superClass.getValue();
		Object defaultValue = getDefaultValue();
		if (defaultValue == null && basicTypeOrMinus() == STRING_LIST)
			return new ArrayList<String>(); // as in CDT: a list option without a value is an empty list
		return defaultValue;
	}

	@Override
	public Object getDefaultValue() {
		if (defaultValue != null)
			return defaultValue;
		return superClass != null ? superClass.getDefaultValue() : null;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = normalize(defaultValue);
	}

	/** Stores lists as ArrayList&lt;String&gt;, like CDT does. */
	private static Object normalize(Object v) {
		if (v instanceof String[])
			return new ArrayList<>(Arrays.asList((String[]) v));
		if (v instanceof List<?>) {
			List<String> list = new ArrayList<>();
			for (Object o : (List<?>) v)
				list.add(String.valueOf(o));
			return list;
		}
		return v;
	}

	@Override
	public void setValue(Object value) throws BuildException {
		Object v = normalize(value);
		int basic = getBasicValueType();
		if (v != null) {
			if (basic == BOOLEAN && !(v instanceof Boolean))
				v = Boolean.valueOf(String.valueOf(v));
			else if (basic == STRING_LIST && !(v instanceof List))
				v = new ArrayList<>(List.of(String.valueOf(v)));
			else if ((basic == STRING || basic == ENUMERATED) && !(v instanceof String))
				v = String.valueOf(v);
		}
		this.value = v;
	}

	@Override
	public boolean getBooleanValue() throws BuildException {
		if (getBasicValueType() != BOOLEAN)
			throw new BuildException("Option " + id + " is not a boolean option"); //$NON-NLS-1$ //$NON-NLS-2$
		Object v = getValue();
		return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
	}

	@Override
	public String getStringValue() throws BuildException {
		int basic = getBasicValueType();
		if (basic != STRING && basic != ENUMERATED)
			throw new BuildException("Option " + id + " is not a string option"); //$NON-NLS-1$ //$NON-NLS-2$
		Object v = getValue();
		return v == null ? "" : v.toString(); //$NON-NLS-1$
	}

	@Override
	public String[] getStringListValue() throws BuildException {
		if (getBasicValueType() != STRING_LIST)
			throw new BuildException("Option " + id + " is not a list option"); //$NON-NLS-1$ //$NON-NLS-2$
		Object v = getValue();
		if (v instanceof List<?>)
			return ((List<?>) v).stream().map(String::valueOf).toArray(String[]::new);
		return new String[0];
	}

	@Override
	public String[] getBasicStringListValue() throws BuildException {
		return getStringListValue();
	}

	@Override
	public String[] getLibraries() throws BuildException {
		if (getValueType() != LIBRARIES)
			throw new BuildException("Option " + id + " is not a libraries option"); //$NON-NLS-1$ //$NON-NLS-2$
		return getStringListValue();
	}

	@Override
	public String[] getUserObjects() throws BuildException {
		if (getValueType() != OBJECTS)
			throw new BuildException("Option " + id + " is not an objects option"); //$NON-NLS-1$ //$NON-NLS-2$
		return getStringListValue();
	}

	@Override
	public String getCommand() {
		return inherit(command, superClass, s -> s.getCommand(), ""); //$NON-NLS-1$
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public String getCommandFalse() {
		return inherit(commandFalse, superClass, s -> s.getCommandFalse(), null);
	}

	public void setCommandFalse(String commandFalse) {
		this.commandFalse = commandFalse;
	}

	@Override
	public int getBrowseType() {
		if (browseType != null)
			return browseType;
		return superClass != null ? superClass.getBrowseType() : BROWSE_NONE;
	}

	public void setBrowseType(int browseType) {
		this.browseType = browseType;
	}

	/** Adds an entry of an enumerated option. */
	public void addEnumeratedValue(String enumId, String enumName, String enumCommand) {
		enumEntries.put(enumId, new EnumEntry(enumName, enumCommand));
	}

	private Map<String, EnumEntry> enumEntries() {
		if (enumEntries.isEmpty() && superOption() != null)
			return superOption().enumEntries();
		return enumEntries;
	}

	private void checkEnumerated() throws BuildException {
		if (getValueType() != ENUMERATED)
			throw new BuildException("Option " + id + " is not an enumerated option"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String[] getApplicableValues() {
		if (basicTypeOrMinus() != ENUMERATED)
			return new String[0];
		return enumEntries().values().stream().map(e -> e.name).toArray(String[]::new);
	}

	@Override
	public String getEnumCommand(String enumId) throws BuildException {
		checkEnumerated();
		EnumEntry e = enumEntries().get(enumId);
		return e == null || e.command == null ? "" : e.command; //$NON-NLS-1$
	}

	@Override
	public String getEnumName(String enumId) throws BuildException {
		checkEnumerated();
		EnumEntry e = enumEntries().get(enumId);
		return e == null ? "" : e.name; //$NON-NLS-1$
	}

	@Override
	public String getEnumeratedId(String enumName) throws BuildException {
		checkEnumerated();
		for (Map.Entry<String, EnumEntry> e : enumEntries().entrySet())
			if (e.getValue().name != null && e.getValue().name.equals(enumName))
				return e.getKey();
		return null;
	}

	@Override
	public IOptionApplicability getApplicabilityCalculator() {
		if (applicabilityCalculator == null && applicabilityCalculatorClassName != null)
			applicabilityCalculator = instantiate(applicabilityCalculatorClassName, IOptionApplicability.class);
		return inherit(applicabilityCalculator, superClass, s -> s.getApplicabilityCalculator(), null);
	}

	public void setApplicabilityCalculatorClassName(String className) {
		this.applicabilityCalculatorClassName = className;
		this.applicabilityCalculator = null;
	}

	public String getApplicabilityCalculatorClassName() {
		if (applicabilityCalculatorClassName == null && superOption() != null)
			return superOption().getApplicabilityCalculatorClassName();
		return applicabilityCalculatorClassName;
	}

	@Override
	public IOptionContextData getOptionContextData(IHoldsOptions holder) {
		return new OptionContextData(this, holder);
	}
}
