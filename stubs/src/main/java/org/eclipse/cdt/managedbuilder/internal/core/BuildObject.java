/* Stand-in base for Eclipse CDT's managed build objects (not available here): id, name and super-class chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;

public abstract class BuildObject implements IBuildObject {
	protected String id;
	protected String name;
	protected final boolean isExtensionElement;

	protected BuildObject(String id, String name, boolean isExtensionElement) {
		this.id = id;
		this.name = name;
		this.isExtensionElement = isExtensionElement;
	}

	/** The element this one derives from, or null. */
	protected abstract IBuildObject getSuperObject();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return inherit(name, getSuperObject(), IBuildObject::getName, null);
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isExtensionElement() {
		return isExtensionElement;
	}

	/** The id of the definition (extension) element this one derives from, without a version suffix. */
	@Override
	public String getBaseId() {
		IBuildObject superObject = getSuperObject();
		if (!isExtensionElement && superObject != null)
			return superObject.getBaseId();
		return stripVersion(id);
	}

	/** Removes a CDT version suffix ("_1.2.3") from an id. */
	public static String stripVersion(String id) {
		return id == null ? null : id.replaceFirst("_\\d+(\\.\\d+){0,2}$", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Whether the object or one of its super-classes has the given id. */
	static boolean derivesFrom(IBuildObject object, String id) {
		for (IBuildObject o = object; o != null; o = o instanceof BuildObject ? ((BuildObject) o).getSuperObject() : null) {
			if (o.getId().equals(id))
				return true;
		}
		return false;
	}

	/** The inherited elements with the local ones in place of the first they derive from, the others added. */
	static <T extends IBuildObject> List<T> merge(T[] inherited, List<T> local, Function<T, ? extends IBuildObject> superOf) {
		List<T> result = new ArrayList<>(Arrays.asList(inherited));
		for (T l : local) {
			IBuildObject sup = superOf.apply(l);
			int index = -1;
			for (int i = 0; i < result.size() && index < 0 && sup != null; i++)
				if (derivesFrom(sup, result.get(i).getId()))
					index = i;
			if (index >= 0)
				result.set(index, l);
			else
				result.add(l);
		}
		return result;
	}

	/** The first of the objects with the given id, or null. */
	static <T extends IBuildObject> T findById(Iterable<T> objects, String id) {
		for (T o : objects)
			if (o.getId().equals(id))
				return o;
		return null;
	}

	/** The own value; while it is null, the super-object's; else the default. */
	static <S, V> V inherit(V value, S superObject, Function<S, V> ofSuper, V defaultValue) {
		if (value == null && superObject != null)
			return ofSuper.apply(superObject);
		return value == null ? defaultValue : value;
	}

	/** Creates an instance of the named class, or null when it cannot be loaded. */
	static <T> T instantiate(String className, Class<T> type) {
		if (className == null)
			return null;
		try {
			return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return getName() != null ? getName() : id;
	}
}
