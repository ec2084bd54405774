/* Stand-in for the data science studio's API: a setup problem found in the meta data at a port. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;

/**
 * A {@link ProcessSetupError} at a port.
 */
public interface MetaDataError extends ProcessSetupError {

	Port getPort();
}
