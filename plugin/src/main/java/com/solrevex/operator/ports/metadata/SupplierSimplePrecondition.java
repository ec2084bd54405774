package com.solrevex.operator.ports.metadata;

import com.lanveto.ai.pel.python.util.PythonOperatorTools;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ValidationUtilV2;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * This precondition expects input metadata. If the received metadata does not match the given expected metadata an error
 * will be created. If the metadata does match the expectation nothing happens.
 *
 */
public class SupplierSimplePrecondition extends AbstractPrecondition {

	/**
	 * The supplier is evaluated on every use rather than once, so the expected metadata can differ
	 * between calls.
	 */
	private final Supplier<MetaData> expectedMetaData;

	private final boolean mandatory;

	public SupplierSimplePrecondition(final InputPort inputPort, final Supplier<MetaData> expectedMetaData, final boolean mandatory) {
		super(ValidationUtilV2.requireNonNull(inputPort, "inputPort"));
		this.expectedMetaData = ValidationUtilV2.requireNonNull(expectedMetaData, "expectedMetaData");
		this.mandatory = mandatory;
	}

	@Override
	public final void check(final MetaData metaData) {
		InputPort inputPort = getInputPort();
		MetaData expected = expectedMetaData.get();
		// Missing input metadata is an error only for mandatory ports. Optional ports pass
		// silently.
		if (metaData == null) {
			if (isMandatory()) {
				inputPort.addError(new InputMissingMetaDataError(inputPort, expected != null ? expected.getObjectClass() : null, null));
			}
		} else {
			// check for version 5 compatibility
			if (expected != null) {
				Collection<MetaDataError> errors = expected.getErrorsForInput(inputPort, metaData, CompatibilityLevel.VERSION_5);
				for (MetaDataError error : errors) {
					inputPort.addError(error);
				}
			}
			// This runs even when the compatibility check above has already added errors.
			makeAdditionalChecks(metaData);
		}
	}

	/**
	 * Subclasses can override this method to introduce additional checks. If subclasses simple check some properties
	 * of the MetaData (without any side effects) they can validate using {@link InputPort#addError(MetaDataError)}.
	 * This is only called if meta data was received.
	 *
	 * @param received
	 *            the received meta data
	 */
	public void makeAdditionalChecks(final MetaData received) {}

	@Override
	public String getDescription() {
		if (isMandatory()) {
			return I18N.getGUILabel("operator.port.precondition.description.expects", PythonOperatorTools.getTitleForDescription(expectedMetaData.get()));
		} else {
			return I18N.getGUILabel("operator.port.precondition.description.optional", PythonOperatorTools.getTitleForDescription(expectedMetaData.get()));
		}
	}

	@Override
	public boolean isCompatible(final MetaData input, final CompatibilityLevel level) {
		var md = expectedMetaData.get();
		// A null expected metadata counts as compatible with any input.
		return md != null ? md.isCompatible(input, level) : true;
	}

	@Override
	public void assumeSatisfied() {
		// Only mandatory ports are given assumed metadata, and nothing is delivered when the
		// supplier returns null.
		if (mandatory) {
			var md = expectedMetaData.get();
			if (md != null) {
				getInputPort().receiveMD(md);
			}
		}
	}

	/**
	 * Returns the expected MetaData or {@code null} if none.
	 *
	 * @return the expectedMetaData
	 */
	public MetaData getExpectedMetaData() {
		return expectedMetaData.get();
	}

	/**
	 * @return the mandatory
	 */
	protected boolean isMandatory() {
		return mandatory;
	}

}
