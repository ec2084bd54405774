package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionTargetType;
import com.lanveto.ai.pel.python.script.ResourceProvider;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.ConsumerWithThrowable;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Container for the results of the Python wrapper.
 */
class PythonResultContainer {

    private final ScriptOutput scriptOutput;
    private final String opName;
    private final String portName;
    /**
     * Set before any work is done, so a delivery that fails is never retried.
     */
    private final AtomicBoolean delivered = new AtomicBoolean(false);
    // protocol:
    // (i) throw a UserError to indicate an issue
    // (ii) throw an exception to indicate an error (everything else)
    // (iii) do nothing to indicate that processing was successful
    private final ConsumerWithThrowable<ResourceProvider<InputStream, IOException>, Exception> consumer;

    PythonResultContainer(PythonOperator pyOP, ScriptOutput scriptOutput, OutputPort outputPort,
                          ConsumerWithThrowable<ResourceProvider<InputStream, IOException>, Exception> consumer) {
        this.scriptOutput = ValidationUtilV2.requireNonNull(scriptOutput, "scriptOutput");
        this.opName = ValidationUtilV2.requireNonNull(pyOP, "pyOp").getName();
        this.portName = ValidationUtilV2.requireNonNull(outputPort, "outputPort").getName();
        this.consumer = ValidationUtilV2.requireNonNull(consumer, "consumer");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PythonResultContainer that = (PythonResultContainer) o;
        // opName and consumer are not compared. The hash changes once the output has been
        // delivered.
        return Objects.equals(scriptOutput, that.scriptOutput) && Objects.equals(portName, that.portName)
                && Objects.equals(delivered.get(), that.delivered.get());
    }

    @Override
    public int hashCode() {
        return Objects.hash(scriptOutput, portName, delivered.get());
    }

    ScriptOutput getScriptOutput() {
        return scriptOutput;
    }

    /**
     * Delivers the output of this result container to its target port. The delivery can only happen once for an instance of this container. Any subsequent
     * call of this method is a no-op.
     *
     * @throws UserError
     *             if the delivery could not be performed.
     */
    void deliverOutput() throws UserError {
        // compareAndSet lets only one caller through, even when several threads call at once.
        if (delivered.compareAndSet(false, true)) {
            try {
                if (scriptOutput.getTarget() == PythonFunctionTargetType.PYTHON
                        || scriptOutput.getDataType() == PythonFunctionDataType.INTERNAL_OBJECT) {
                    // there is no output to read in this case
                    consumer.acceptWithException(null);
                } else {

                    // try-with-resources skips closing a null resource. A non-null provider is
                    // closed after the consumer returns.
                    try (ResourceProvider<InputStream, IOException> prov = Optional.ofNullable(scriptOutput.getOutput())
                            .map(Supplier::get)
                            .orElse(null)) {
                        // if 'prov' is null, then the python script did not write any output. This is only logged.
                        if (prov == null) {
                            // The consumer is not called and nothing reaches the port. Only this
                            // warning records the missing output.
                            LogService.getRoot()
                                    .log(Level.WARNING,
                                            () -> String.format("Expected output at output port %s of operator %s was missing!", portName, opName));
                        } else {
                            consumer.acceptWithException(prov);
                        }
                    }
                }
            } catch (final Exception e) {
                LogService.getRoot()
                        .log(Level.WARNING, e,
                                () -> String.format("Error getting output at output port %s of operator %s", portName, opName));
                // UserErrors are rethrown after logging, so the operator fails with the consumer's
                // message.
                if (e instanceof PythonOperatorUserError) {
                    throw (PythonOperatorUserError) e;
                } else if (e instanceof UserError) {
                    throw (UserError) e;
                } else if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new IllegalStateException(
                        String.format("Error getting output at output port %s of operator %s", portName, opName), e);
            }
        }
    }
}
