/* Stand-in for the data science studio's API: what is known about an IO object before it exists. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Meta data of an IO object: here only its class. Subclasses add more and refine the checks.
 */
public class MetaData implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private final Class<? extends IOObject> dataClass;

	/**
	 * Meta data of any IO object.
	 */
	public MetaData() {
		this(IOObject.class);
	}

	public MetaData(Class<? extends IOObject> dataClass) {
		this.dataClass = dataClass;
	}

	/**
	 * @return the class of the described objects
	 */
	public Class<? extends IOObject> getObjectClass() {
		return dataClass;
	}

	/**
	 * @return a short title of the described objects, e.g. "Table"
	 */
	public String getTitleForDescription() {
		return RendererService.getName(getObjectClass());
	}

	/**
	 * @return whether objects described by the given meta data can be used where this meta data is expected, i.e.
	 * whether their class is this class or a subclass of it
	 */
	public boolean isCompatible(MetaData isData, CompatibilityLevel level) {
		return isData != null && getObjectClass().isAssignableFrom(isData.getObjectClass());
	}

	/**
	 * Checks the meta data that arrived at an input port against this expected meta data.
	 *
	 * @return a modifiable list of the errors: an "expected" error if the meta data is not compatible; none for
	 * {@code null} meta data
	 */
	public Collection<MetaDataError> getErrorsForInput(InputPort inputPort, MetaData isData, CompatibilityLevel level) {
		List<MetaDataError> errors = new ArrayList<>();
		if (isData != null && !isCompatible(isData, level)) {
			errors.add(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputPort, "expected",
					getTitleForDescription(), isData.getTitleForDescription()));
		}
		return errors;
	}

	@Override
	public MetaData clone() {
		try {
			return (MetaData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getTitleForDescription();
	}
}
