/* Stand-in for the data science studio's API: the roles of table columns (Belt). */
package com.solrevex.belt.util;

/**
 * The role of a column; a column without a role is a regular column. The names are stored in files and Arrow
 * field meta data.
 */
public enum ColumnRole implements ColumnMetaData {
	LABEL, ID, PREDICTION, SCORE, WEIGHT, OUTLIER, CLUSTER, SOURCE, BATCH, ENCODING, INTERPRETATION, METADATA
}
