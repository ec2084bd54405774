package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.solrevex.operator.AbstractIOObject;
import com.solrevex.operator.Annotations;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * PyOOs of this class do <b>not</b> represent an actual python object. They refer to a python object which is cached on the python side and cannot be
 * serialized.
 */
public class CachedPythonIOObject extends AbstractIOObject implements PythonIOObject {

	/**
	 * The UUID is needed for interacting with the python side, specifically identifying the object in the cache on the python side. However, there is no
	 * guarantee that the object is present!
	 */
	private final String uuid;
	/**
	 * the python data type. Needed to correctly transfer the cached object to the python side.
	 */
	private final PythonFunctionDataType dataType;
	/**
	 * Determines the specific python data class, which can be more specific or precise enough information as the data type
	 */
	private final String dataClass;
	/**
	 * only needed in CachedPythonIOObjects. That's because a cached PyOO can represent a collection of other cached PyOOs. This cannot be encoded
	 * in the DataType itself
	 */
	private final boolean isCollection;
	/**
	 * the name of the extension the wrapping PyOO belongs to. Can be {@code null}
	 */
	private final String extensionName;
	/**
	 * The id of the remote from which the python object is cached.
	 */
	private final String remoteID;
	/**
	 * Maps data classes to the data classes they are compatible with.
	 */
	private final Map<String, Set<String>> serializableDataClasses;
	/**
	 * The associated python distribution object
	 */
	private final PythonDistribution distribution;
	private Annotations annotations = new Annotations();

	/**
	 * Every argument except extensionName must be non-null. A null compatibility map is replaced
	 * rather than rejected.
	 */
	CachedPythonIOObject(final String uuid, final PythonFunctionDataType dataType, final String dataClass, final boolean isCollection,
						 final Map<String, Set<String>> serializableDataClasses, final PythonDistribution distribution,
						 final String extensionName, final String remoteId) {
		this.uuid = ValidationUtilV2.requireNonNull(uuid, "uuid");
		this.dataType = ValidationUtilV2.requireNonNull(dataType, "dataType");
		this.dataClass = ValidationUtilV2.requireNonNull(dataClass, "dataClass");
		// Substituting an empty map means compatibleDataClasses and the meta data built from
		// getSerializableDataClasses never look up keys in null.
		this.serializableDataClasses = (serializableDataClasses == null) ? Collections.emptyMap() : serializableDataClasses;
		this.distribution = ValidationUtilV2.requireNonNull(distribution, "distribution");
		// Only this field stays unchecked; getExtensionName may return null.
		this.extensionName = extensionName;
		this.remoteID = ValidationUtilV2.requireNonNull(remoteId, "remoteId");
		this.isCollection = isCollection;
	}

	public String getUUID() {
		return this.uuid;
	}

	public String getRemoteID() {
		return remoteID;
	}

	@Override
	public String toString() {
		return "PythonIOObject (" + getDataClass() + ")";
	}

	@Override
	public String getDataClass() {
		return dataClass;
	}

	@Override
	public java.util.Set<String> compatibleDataClasses() {
		// defensive copy of the compatible data classes
		return serializableDataClasses.get(dataClass) == null ? Collections.emptySet() :
				Set.copyOf(serializableDataClasses.get(dataClass));
	}

	/**
	 * Return the {@link PythonDistribution} to which the contained python object belongs to.
	 */
	public PythonDistribution getPythonDist() {
		return this.distribution;
	}

	public boolean isCollection() {
		return this.isCollection;
	}

	/**
	 * Returns the map as stored, not a copy, so changes show up in every object sharing it.
	 */
	public Map<String, Set<String>> getSerializableDataClasses() {
		return serializableDataClasses;
	}

	@Override
	public String getExtensionName() {
		return this.extensionName;
	}

	/**
	 * Java serialization always fails for this class. Only the message key differs between
	 * INTERNAL_OBJECT and the other data types. The RepositoryException is carried as the cause.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		if (dataType == PythonFunctionDataType.INTERNAL_OBJECT) {
			throw new IOException(new RepositoryException(I18N.getErrorMessage("error.pel.non_serializable_cached_pyoo")));
		} else {
			throw new IOException(new RepositoryException(I18N.getErrorMessage("error.pel.serializable_cached_pyoo")));
		}
	}

	public Annotations getAnnotations() {
		// The annotations may be null in here because deserialized IO objects do not call the parameter-less
		// super constructor -> annotations are never initialized.
		if (annotations == null) {
			annotations = new Annotations();
		}
		return annotations;
	}
}
