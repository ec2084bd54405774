/*
 * Binds one expected script output to the consumer that should receive it, delivering at most
 * once. deliverOutput gets a stream from the output's supplier, hands it to the consumer and
 * closes it. A missing stream or a failure is logged with the port and operator names, and only a
 * UserError is rethrown. Equality uses the output, the port name and the delivered flag.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.ConsumerWithThrowable;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;

class PythonResultContainer {

    private final ScriptOutput scriptOutput;
    private final String opName;
    private final String portName;
    /**
     * Becomes true on the first deliverOutput call. It also takes part in equals and hashCode, so
     * a container's hash changes once it has been delivered.
     */
    private final AtomicBoolean delivered = new AtomicBoolean(false);
    private final ConsumerWithThrowable<InputStream, UserError> consumer;

    PythonResultContainer(PythonOperator pyOP, ScriptOutput scriptOutput, OutputPort outputPort,
                          ConsumerWithThrowable<InputStream, UserError> consumer) {
        this.scriptOutput = ValidationUtilV2.requireNonNull(scriptOutput, "scriptOutput");
        // Only the operator's name is kept, and it is used just for log messages.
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

        // opName and consumer are ignored, so containers for the same output and port name are
        // equal even if they belong to different operators.
        return Objects.equals(this.scriptOutput, that.scriptOutput)
                && Objects.equals(this.portName, that.portName)
                && Objects.equals(this.delivered.get(), that.delivered.get());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.scriptOutput, this.portName, this.delivered.get());
    }

    ScriptOutput getScriptOutput() {
        return this.scriptOutput;
    }

    void deliverOutput() throws UserError {
        // compareAndSet turns any later or concurrent call into a no-op, even when the first
        // attempt failed.
        if (this.delivered.compareAndSet(false, true)) {
            // A null supplier and a supplier that returns null both give a null stream.
            // Try-with-resources skips closing a null resource.
            try (InputStream is = Optional.ofNullable(this.scriptOutput.getOutput())
                    .map(Supplier::get).orElse(null)) {
                if (is == null) {
                    LogService.getRoot().log(Level.WARNING, () -> String.format("Expected output at output port %s of operator %s was missing!", portName, opName));
                } else {
                    this.consumer.acceptWithException(is);
                }
            } catch (Exception e) {
                // Every exception is logged, including one from closing the stream. Anything other
                // than a UserError is swallowed, and the method returns normally.
                LogService.getRoot().log(Level.WARNING, e, () -> String.format("Error getting output at output port %s of operator %s", portName, opName));
                if (e instanceof UserError) {
                    throw (UserError) e;
                }
            }
        }
    }
}
