/* Stand-in for the data science studio's API: the error of a mandatory input port that receives nothing. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;

/**
 * A mandatory input port has no meta data; key {@code input_missing} with the port name and the expected type.
 */
public class InputMissingMetaDataError extends SimpleMetaDataError {

	/**
	 * @param receivedClass
	 * 		the class received instead, may be {@code null}
	 */
	public InputMissingMetaDataError(InputPort inputPort, Class<? extends IOObject> expectedClass,
									 Class<? extends IOObject> receivedClass) {
		super(Severity.ERROR, inputPort, "input_missing", inputPort.getName(), RendererService.getName(expectedClass));
	}
}
