/* Stand-in for the data science studio's API: the description of an operator kind. */
package com.solrevex.operator;

import com.solrevex.tools.documentation.OperatorDocBundle;
import com.solrevex.tools.documentation.OperatorDocumentation;
import com.solrevex.tools.plugin.Plugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.MissingResourceException;
import java.util.Objects;

/**
 * Describes a kind of operator: key, group, icon, providing plug-in, documentation and the operator class, which must
 * have a public constructor taking the description.
 */
public class OperatorDescription {

	private final String groupKey;
	private final String key;
	private final Class<? extends Operator> operatorClass;
	private final ClassLoader classLoader;
	private final String iconName;
	private final Plugin provider;
	private final OperatorDocBundle bundle;

	/**
	 * @param classLoader
	 * 		the loader of the operator class, {@code null} for the class's own
	 * @param provider
	 * 		the providing plug-in, may be {@code null}
	 * @param bundle
	 * 		the documentation, may be {@code null}
	 */
	public OperatorDescription(String groupKey, String key, Class<? extends Operator> operatorClass,
							   ClassLoader classLoader, String iconName, Plugin provider, OperatorDocBundle bundle) {
		this.groupKey = groupKey;
		this.key = key;
		this.operatorClass = operatorClass;
		this.classLoader = classLoader != null ? classLoader : operatorClass.getClassLoader();
		this.iconName = iconName;
		this.provider = provider;
		this.bundle = bundle;
	}

	public String getKey() {
		return key;
	}

	/**
	 * @return the name from the documentation, else the key
	 */
	public String getName() {
		OperatorDocumentation documentation = getOperatorDocumentation();
		return documentation != null && documentation.getName() != null ? documentation.getName() : getKey();
	}

	/**
	 * @return the documentation of the operator, or {@code null}
	 */
	public OperatorDocumentation getOperatorDocumentation() {
		if (bundle == null) {
			return null;
		}
		try {
			return bundle.getOperatorDocumentation(getKey());
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public String getGroup() {
		return groupKey;
	}

	public String getIconName() {
		return iconName;
	}

	public Plugin getProvider() {
		return provider;
	}

	/**
	 * @return the name of the providing plug-in, else "Core"
	 */
	public String getProviderName() {
		return provider != null ? provider.getName() : "Core";
	}

	/**
	 * @return whether the group is placed at the root of the operator tree instead of below the extensions
	 */
	public boolean isUsingExtensionTreeRoot() {
		return false;
	}

	public Class<? extends Operator> getOperatorClass() {
		return operatorClass;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * Creates an operator by calling the public constructor of the operator class that takes an
	 * {@link OperatorDescription}, with this description.
	 *
	 * @throws OperatorCreationException
	 * 		if there is no such constructor or it fails
	 */
	public Operator createOperatorInstance() throws OperatorCreationException {
		Constructor<? extends Operator> constructor;
		try {
			constructor = operatorClass.getConstructor(OperatorDescription.class);
		} catch (NoSuchMethodException e) {
			throw new OperatorCreationException(OperatorCreationException.NO_CONSTRUCTOR_ERROR, getKey(), e);
		}
		try {
			return constructor.newInstance(this);
		} catch (InvocationTargetException e) {
			throw new OperatorCreationException(OperatorCreationException.INSTANTIATION_ERROR, getKey(), e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new OperatorCreationException(OperatorCreationException.INSTANTIATION_ERROR, getKey(), e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		OperatorDescription that = (OperatorDescription) o;
		return Objects.equals(getKey(), that.getKey()) && Objects.equals(groupKey, that.groupKey)
				&& Objects.equals(operatorClass, that.operatorClass);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getKey(), groupKey, operatorClass);
	}

	@Override
	public String toString() {
		return getKey() + " (" + operatorClass.getName() + ")";
	}
}
