/*
 * Test operator with one output port named "dummy". Each run delivers a serializable Python object
 * built from a bundled JSON resource, with fixed name, extension and version strings.
 */
package com.lanveto.ai.pel.operator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.OutputPort;

import java.io.IOException;
import java.io.InputStream;

/**
 * This operator creates a dummy Python IOO for test purposes.
 */
public class DummyPythonIOOCreator extends Operator {

    /**
     * The port is created by the field initializer, so it exists once construction is complete.
     */
    private final OutputPort dummyOut = this.getOutputPorts().createPort("dummy");

    public DummyPythonIOOCreator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() {
        this.dummyOut.deliver(new SerializablePythonIOObject("Some Python IOO", loadDummy(), "dummy_extension", "dummy_pel_version"));
    }

    private static String loadDummy() {
        // The resource is read again on every run. An IOException is rethrown unchecked and fails
        // the run.
        try (InputStream s = DummyPythonIOOCreator.class.getResourceAsStream("/com/lanveto/extension/resources/html5/python/ioo/json/dummy.json")) {
            return new String(s.readAllBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
