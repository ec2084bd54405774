/* Stand-in for the data science studio's API: meta data attached to table columns (Belt). */
package com.solrevex.belt.util;

/**
 * Meta data of a table column, such as its {@link ColumnRole} or a {@link ColumnReference}.
 */
public interface ColumnMetaData {
}
