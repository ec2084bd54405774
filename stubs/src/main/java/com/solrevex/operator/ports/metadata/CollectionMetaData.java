/* Stand-in for the data science studio's API: meta data of a collection of IO objects. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;

/**
 * Meta data of an {@link IOObjectCollection} with the meta data of its elements.
 */
public class CollectionMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private MetaData elementMetaData;

	/**
	 * Meta data of a collection of any IO objects.
	 */
	public CollectionMetaData() {
		this(new MetaData());
	}

	public CollectionMetaData(MetaData elementMetaData) {
		super(IOObjectCollection.class);
		this.elementMetaData = elementMetaData;
	}

	/**
	 * Meta data of the collection: the elements are described by their common class.
	 *
	 * @param shortened
	 * 		not used
	 */
	public CollectionMetaData(IOObjectCollection<IOObject> collection, boolean shortened) {
		this(new MetaData(collection.getElementClass(true)));
	}

	public MetaData getElementMetaData() {
		return elementMetaData;
	}

	@Override
	public String getTitleForDescription() {
		return "Collection of " + (elementMetaData == null ? "objects" : elementMetaData.getTitleForDescription());
	}

	@Override
	public CollectionMetaData clone() {
		CollectionMetaData clone = (CollectionMetaData) super.clone();
		clone.elementMetaData = elementMetaData == null ? null : elementMetaData.clone();
		return clone;
	}
}
