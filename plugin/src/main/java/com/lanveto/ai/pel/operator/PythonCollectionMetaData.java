/*
 * Describes a collection of Python objects for port checks: getErrorsForInput first runs the
 * inherited collection check, then compares this element meta data with the element meta data of
 * an incoming collection and merges both error lists.
 */
package com.lanveto.ai.pel.operator;

import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;

import java.util.Collection;

public class PythonCollectionMetaData extends CollectionMetaData {

	public PythonCollectionMetaData() {
		super();
	}

	public PythonCollectionMetaData(MetaData elementMetaData) {
		super(elementMetaData);
	}

	public PythonCollectionMetaData(IOObjectCollection<?> col, boolean shortened) {
		super((IOObjectCollection) col, shortened);
	}

	@Override
	public Collection<MetaDataError> getErrorsForInput(InputPort inputPort, MetaData isData, CompatibilityLevel level) {
		Collection<MetaDataError> errors = super.getErrorsForInput(inputPort, isData, level);
		// Input that is not a collection gets only the inherited errors; element errors are
		// appended to the inherited list, so that list must accept additions.
		if(isData instanceof CollectionMetaData){
			CollectionMetaData iscData = (CollectionMetaData) isData;
			errors.addAll(getElementMetaData().getErrorsForInput(inputPort, iscData.getElementMetaData(), level));
		}
		return errors;
	}
}
