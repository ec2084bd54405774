package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.loader.model.ExpectedInput;
import com.lanveto.ai.pel.loader.model.ExpectedOutput;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionCall;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionCallBuilder;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionSourceType;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionTargetType;
import com.lanveto.ai.pel.python.exception.PythonScriptProcessingException;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.exception.PythonScriptStoppedException;
import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.lanveto.ai.pel.python.script.result.SubmissionResult;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonOperatorTools;
import com.solrevex.ProcessStoppedListener;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserData;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Holder for consecutive {@link PythonOperator}s enabling passing of in-memory Python data objects between them.
 * It verifies all conditions that allow for connecting two Python operators with each other.
 */
public class PythonOperatorChain implements UserData<Object> {

    /**
     * Key under which every operator in the chain stores this chain as user data.
     */
    public static final String PYTHON_CHAIN_KEY = "py_chain";

    private final List<PythonOperatorContainer> chain;
    private final List<Operator> orchestrators;
    private final List<PythonInputPortContainer> inputPortsConnectedWithinChain;
    private final List<PythonOutputPortContainer> outputPortsConnectedWithinChain;

    private final PythonDistribution pythonDist;
    private final AtomicBoolean cleanedUp;
    /**
     * Index into chain of the operator currently running. It starts at 0 and is volatile because
     * it is read outside the synchronized method.
     */
    private volatile int currentOperator;


    /**
     * Creates and verifies an instance of the Python operator chain starting with given Python operator.
     *
     * @param startingOperator
     *         the first operator in the chain
     */
    public PythonOperatorChain(PythonOperator startingOperator) throws OperatorException {
        ValidationUtilV2.requireNonNull(startingOperator, "startingOperator");
        this.chain = new ArrayList<>();
        this.orchestrators = new ArrayList<>();
        this.inputPortsConnectedWithinChain = new ArrayList<>();
        this.outputPortsConnectedWithinChain = new ArrayList<>();
        this.pythonDist = startingOperator.getPythonOperatorDescription().getExtension().getPythonDist();
        this.cleanedUp = new AtomicBoolean(false);
        this.currentOperator = 0;

        // The listener is registered before the chain is built. If the process is already
        // stopping, cleanUp has run by now and the chain is left empty.
        registerCleanUp(startingOperator);
        if (!this.cleanedUp.get()) {
            initializeChain(startingOperator);
        }
    }

    /**
     * Checks if this instance contains passed operator.
     *
     * @param pyOp
     *         Python operator in question
     * @return true if contains
     */
    public boolean contains(PythonOperator pyOp) {
        return this.chain.stream().anyMatch(container -> container.getPyOp().equals(pyOp));
    }

    /**
     * Gets index of the operator inside this chain.
     *
     * @param pyOp
     *         Python operator in question
     * @return index of an operator in the chain, -1 if not present
     */
    public int getIndexOf(PythonOperator pyOp) {
        for (int i = 0; i < this.chain.size(); i++) {
            if (this.chain.get(i).getPyOp().equals(pyOp)) {
                return i;
            }
        }
        // Indices are 0-based, while port keys and file names use the index plus one.
        return -1;
    }

    /**
     * Checks if this operator is the first one in the chain.
     *
     * @param pyOp
     *         Python operator in question
     * @return true if it is the first operator
     */
    public boolean isFirstInChain(PythonOperator pyOp) {
        // An empty chain is never first, last or middle for any operator.
        return !this.chain.isEmpty() && getFirstContainer().getPyOp().equals(pyOp);
    }

    /**
     * Checks if this operator is the last in the chain.
     *
     * @param pyOp
     *         Python operator in question
     * @return true if it is the last operator
     */
    public boolean isLastInChain(PythonOperator pyOp) {
        return !this.chain.isEmpty() && this.chain.get(this.chain.size() - 1).getPyOp().equals(pyOp);
    }

    /**
     * Checks if this operator is in the middle of the chain.
     *
     * @param pyOp
     *         Python operator in question
     * @return true if it is not first or last
     */
    public boolean isMiddleInChain(PythonOperator pyOp) {
        // A chain of one or two operators has no middle operator.
        return !isFirstInChain(pyOp) && !isLastInChain(pyOp) && contains(pyOp);
    }

    /**
     * Get currently running operator for this chain.
     *
     * @return operator
     */
    public PythonOperator getCurrentOperator() {
        // Requires a non-empty chain. It returns the first operator until completeCurrentOperator
        // advances the index.
        return this.chain.get(this.currentOperator).getPyOp();
    }

    /**
     * Get extensions used in this chain of operators.
     *
     * @return extension
     */
    public PythonExtension getExtension() {
        // The extension comes from the first operator, which matches the distribution all chained
        // Python operators share.
        return getFirstContainer().getPyOpDesc().getExtension();
    }

    /**
     * Executes the entire chain of operators if the given operator is the first one in the chain. For the last
     * operator in the chain, the chain is cleaned up.
     *
     * @param pyOp
     *         the Python operator that should be run
     * @throws OperatorException
     *         in case the operator was not part of the chain or failed to run
     */
    public void doWork(PythonOperator pyOp) throws OperatorException {
        // Any failure cleans up the chain before rethrowing. Once the chain is cleaned up, later
        // calls do nothing.
        try {
            if (!this.cleanedUp.get()) {
                LogService.getRoot().log(PythonOperatorChainTools.getPythonOperatorLogLevel(),
                        () -> "Python: Running operator '" + pyOp.getName() + "'");
                // Checking if the Python operator is present in this chain
                if (this.chain.stream().noneMatch(container -> container.getPyOp().equals(pyOp))) {
                    throw new OperatorException("BUG: Tried to run Python operator not part of this Python operator chain");
                }
                runPythonOperator(pyOp);
            }
        } catch (Exception e) {
            cleanUp();
            throw e;
        }
    }

    /**
     * Gets this chain size.
     *
     * @return chain size
     */
    public int getSize() {
        return this.chain.size();
    }

    /**
     * Get name of this chain - same as the name of the first operator in it.
     *
     * @return the name
     */
    public String getName() {
        // Requires a non-empty chain.
        return getFirstContainer().getPyOp().getName();
    }

    @Override
    public UserData<Object> copyUserData(Object newParent) {
        // Returns null rather than a copy, since the chain is bound to the operators it was built
        // from.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PythonOperatorChain that = (PythonOperatorChain) o;
        // Equality depends only on the operator containers and orchestrators. These are filled
        // during construction and not changed afterwards.
        return Objects.equals(this.chain, that.chain) &&
                Objects.equals(this.orchestrators, that.orchestrators);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.chain, this.orchestrators);
    }

    /**
     * Gets unmodifiable list of operators in the chain with their metadata.
     *
     * @return container list
     */
    List<PythonOperatorContainer> getPythonOperatorContainers() {
        return Collections.unmodifiableList(this.chain);
    }

    /**
     * Gets unmodifiable list of orchestrators in the chain.
     *
     * @return orchestrators list
     */
    List<Operator> getOrchestrators() {
        return Collections.unmodifiableList(this.orchestrators);
    }

    /**
     * Marks the current operator as completed and the next operator as the current one.
     * <p>
     * The progress animation is stopped for the current operator and started for the next one.
     */
    synchronized void completeCurrentOperator() {
        PythonOperatorTools.stopProgressAnimation(getCurrentOperator());
        // The progress animation always stops. The index advances only while a next operator
        // exists and the chain is not cleaned up, so it never exceeds size - 1.
        if (this.currentOperator < this.chain.size() - 1 && !this.cleanedUp.get()) {
            PythonOperatorTools.completeOperator(getCurrentOperator());
            this.currentOperator++;
            PythonOperatorTools.startProgressAnimation(getCurrentOperator());
        }
    }

    /**
     * Initialize this chain for the Python operators starting with given one.
     *
     * @param startingOperator
     *         first Python operator
     * @throws OperatorException
     *         if the chain is incompatible or invalid
     */
    private void initializeChain(PythonOperator startingOperator) throws OperatorException {
        if (PythonSDKSettings.isChainingEnabled()) {
            // Candidates are all child operators of the starting operator's execution unit, taken
            // in their order there.
            initializeChain(startingOperator, startingOperator.getExecutionUnit().getChildOperators());
        } else {
            // With chaining disabled, the chain holds only the given operator. It gets no
            // orchestrators and no mandatory-parameter check.
            addToChain(startingOperator);
        }
    }

    /**
     * Initialize this chain for the Python operators starting with given one and searching through all eligible
     * operators.
     *
     * @param startingOperator
     *         first Python operator
     * @param allOperators
     *         all operators to pick from for the chain
     * @throws OperatorException
     *         if the chain is incompatible or invalid
     */
    private void initializeChain(PythonOperator startingOperator, Collection<Operator> allOperators) throws OperatorException {
        // Python operators become chain containers. Every other kept operator is an allowed
        // orchestrator placed between them.
        for (Operator op : pruneChain(growChain(startingOperator, allOperators))) {
            if (op instanceof PythonOperator) {
                addToChain((PythonOperator) op);
            } else {
                this.orchestrators.add(op);
            }
        }
    }

    /**
     * Verifies that all orchestrator operators included allow for speeding up the execution, but do not break the chain.
     *
     * @param rawChain
     *         the list that is yet to be verified, including all orchestrators
     * @return the valid beginning of the given list
     */
    private static List<Operator> pruneChain(List<Operator> rawChain) {
        // end is the last index kept. It drops to i - 1 each time an orchestrator cuts the chain.
        int end = rawChain.size() - 1;
        Set<Operator> operatorsInChain = new HashSet<>();

        // Walks the raw chain backwards. An allowed orchestrator cuts the chain just before itself
        // when it is the current last element, or when any connected output reaches an operator
        // that is not kept after it. For [Py1, Orch, Py2], Py2 is kept and Orch feeds it, so all
        // three stay. For [Py1, Py2, Orch], Orch is last, so the result is [Py1, Py2].
        for (int i = rawChain.size() - 1; i >= 0; i--) {
            Operator op = rawChain.get(i);
            if (PythonOperatorChainTools.ALLOWED_ORCHESTRATORS.contains(op.getClass())) {
                boolean isLastInChain = (i == end);
                boolean outputOutsideChain = op
                        .getOutputPorts()
                        .getAllPorts()
                        .stream()
                        .anyMatch(outputPort -> outputPort.isConnected() && !operatorsInChain.contains(outputPort.getOpposite().getPorts().getOwner().getOperator()));

                if (isLastInChain || outputOutsideChain) {
                    end = i - 1;
                    // Operators after the new end are no longer part of the chain, so they must
                    // not count as valid targets for earlier orchestrators.
                    operatorsInChain.clear();
                } else {
                    operatorsInChain.add(op);
                }
            } else {
                operatorsInChain.add(op);
            }
        }
        // only end - indicating until which operator the list is valid
        return rawChain.subList(0, end + 1);
    }


    /**
     * Extend this list until breakpoint is reached by identifying all consecutive Python operators.
     * <p>
     * Includes distributions compatibility check, checks if operator is enabled and does not use macros.
     *
     * @param startingOperator
     *         first Python operator
     * @param allOperators
     *         all operators to pick from for the chain, whole expanded chain can be shorter
     * @throws OperatorException
     *         if the chain is incompatible or in case of a bug
     */
    private List<Operator> growChain(PythonOperator startingOperator,
                                     Collection<Operator> allOperators) throws OperatorException {
        List<Operator> rawChain = new ArrayList<>();
        Set<Operator> pyOpsInChain = new HashSet<>();
        boolean startFound = false;
        boolean endFound = false;
        Iterator<Operator> allOpIt = allOperators.iterator();
        // The first loop only advances the shared iterator to the starting operator. The second
        // loop continues from the operator right after it, in execution-unit order.
        while (allOpIt.hasNext() && !startFound) {
            Operator op = allOpIt.next();

            if (op.equals(startingOperator)) {
                // Mandatory parameters are checked only for the starting operator. Later operators
                // are not checked here.
                checkMandatoryParameters(startingOperator);
                startFound = true;
                rawChain.add(op);
                pyOpsInChain.add(op);
                // A breakpoint after the starting operator ends the chain at once, leaving it with
                // a single operator.
                endFound = op.hasBreakpoint(Operator.BREAKPOINT_AFTER);
            }
        }
        if (!startFound) {
            throw new OperatorException("BUG: in Python operator chain: starting operator not found in ExecutionUnit");
        }
        while (allOpIt.hasNext() && !endFound) {
            Operator op = allOpIt.next();
            // Disabled operators are skipped without ending the chain.
            if (op.isEnabled()) {
                boolean isOrchestrator = PythonOperatorChainTools.ALLOWED_ORCHESTRATORS.contains(op.getClass());
                // The chain ends at the first enabled operator that is neither a Python operator
                // of the same distribution nor an allowed orchestrator. It also ends at an
                // operator with a breakpoint before it, one that uses macros, or an orchestrator
                // with a connected input coming from outside the Python operators collected so
                // far. Only Python operators go into pyOpsInChain, so an orchestrator fed by
                // another orchestrator also ends the chain.
                endFound = !compatibleDistribution(op) ||
                        op.hasBreakpoint(Operator.BREAKPOINT_BEFORE) ||
                        PythonOperatorChainTools.usesMacros(op) ||
                        (isOrchestrator && op
                                .getInputPorts()
                                .getAllPorts()
                                .stream()
                                .anyMatch(inputPort -> inputPort.isConnected() && !pyOpsInChain.contains(inputPort.getOpposite().getPorts().getOwner().getOperator())));
                if (!endFound) {
                    rawChain.add(op);
                    if (op instanceof PythonOperator) {
                        pyOpsInChain.add(op);
                    }
                    if (op.hasBreakpoint(Operator.BREAKPOINT_AFTER)) {
                        endFound = true;
                    }
                }
            }
        }

        return rawChain;
    }

    /**
     * Same distributions are compatible.
     *
     * @param op
     *         operator to be verified to share the distributions
     * @return true if compatible
     */
    private boolean compatibleDistribution(Operator op) {
        // Allowed orchestrators always count as compatible. Any other non-Python operator fails
        // the check and ends the chain.
        return PythonOperatorChainTools.ALLOWED_ORCHESTRATORS.contains(op.getClass()) ||
                (op instanceof PythonOperator && this.pythonDist.equals(((PythonOperator) op).getPythonOperatorDescription()
                        .getExtension()
                        .getPythonDist()));
    }

    /**
     * Creates the {@link PythonOperatorContainer} with Python operator metadata and adds it in this chain.
     *
     * @param pyOp
     *         the Python operator to add
     */
    private void addToChain(PythonOperator pyOp) {
        this.chain.add(new PythonOperatorContainer(pyOp, pyOp.getPythonOperatorDescription()));
        // Each chained operator stores this instance under PYTHON_CHAIN_KEY until cleanUp clears
        // it.
        pyOp.setUserData(PYTHON_CHAIN_KEY, this);
    }

    /**
     * Generates a {@link PythonFunctionCall} containing all the serialized information, including inputs, outputs, and
     * parameters.
     *
     * @param container
     *         the {@link PythonOperatorContainer} holding the operator
     * @throws UserError
     *         if some inputs could not be serialized
     */
    private PythonFunctionCall createFunctionCall(PythonOperatorContainer container) throws UserError {
        PythonOperator pyOp = container.getPyOp();
        // The position is 1-based and is used in the input and result file names.
        int operatorCounter = this.chain.indexOf(container) + 1;
        PythonFunctionCallBuilder funcBuilder = new PythonFunctionCallBuilder(
                pyOp.getPythonOperatorDescription().getFunction(),
                pyOp.getPythonOperatorDescription().getModule(),
                pyOp.getPythonOperatorDescription().getSources()
        );

        addInputs(funcBuilder, pyOp, operatorCounter);
        addOutputs(funcBuilder, pyOp, operatorCounter);

        return funcBuilder.build();
    }

    private PythonResultHandler createResultHandler(PythonOperatorContainer container) {
        PythonOperator pyOp = container.getPyOp();
        PythonResultHandler handler = new PythonResultHandler(pyOp);
        int outputCounter = 0;
        for (ScriptOutput scriptOutput : PythonOperatorChainTools.createScriptOutputs(container.getPyFuncCall())) {
            // The port index advances before the in-chain check, so skipped ports still use up an
            // index. This keeps the n-th script output paired with the n-th output port, and
            // relies on createScriptOutputs yielding outputs in port order.
            OutputPort outputPort = pyOp.getOutputPorts().getPortByIndex(outputCounter++);
            if (this.outputPortsConnectedWithinChain.stream().anyMatch(c -> c.getOutputPort().equals(outputPort))) {
                continue;
            }
            PythonFunctionTargetType type = scriptOutput.getTarget();
            switch (type) {
                case SOLREVEX:
                    switch (scriptOutput.getDataType()) {
                        case DATAFRAME:
                            handler.addConsumerForResult(outputPort, scriptOutput, inputStream ->
                                    outputPort.deliver(PythonOperatorChainTools.loadResultValueFromStream(pyOp,
                                            inputStream, scriptOutput, IOTable.class)));
                            break;
                        case FILE:
                            handler.addConsumerForResult(outputPort, scriptOutput, inputStream -> outputPort.deliver(
                                    PythonOperatorChainTools.loadResultValueFromStream(pyOp, inputStream, scriptOutput,
                                            FileObject.class)));
                            break;
                        case SERIALIZABLE_OBJECT:
                            handler.addConsumerForResult(outputPort, scriptOutput, inputStream -> outputPort.deliver(
                                    PythonOperatorChainTools.loadResultValueFromStream(pyOp, inputStream, scriptOutput,
                                            SerializablePythonIOObject.class)));
                            break;
                        case INTERNAL_OBJECT:
                            LogService.getRoot().log(Level.FINE, () ->
                                    String.format("Python internal data type at output port %s of operator %s",
                                            outputPort.getName(), pyOp.getName()));
                            break;
                        default:
                            LogService.getRoot().log(Level.SEVERE,
                                    () -> String.format("BUG: Unexpected data type at port: %s", scriptOutput.getDataType()));
                            break;
                    }
                    break;
                case PYTHON:
                    LogService.getRoot().log(Level.WARNING, () ->
                            String.format("BUG: Unexpected Python input at output port %s of operator %s",
                                    outputPort.getName(), pyOp.getName()));
                    break;
                default:
                    LogService.getRoot().log(Level.WARNING, () ->
                            String.format("Unhandled output at output port %s of operator %s",
                                    outputPort.getName(), pyOp.getName()));
            }
        }
        return handler;
    }

    /**
     * Get {@link PythonOperatorContainer} with all the information for the first operator.
     *
     * @return the container of the first operator
     */
    private PythonOperatorContainer getFirstContainer() {
        return this.chain.get(0);
    }

    /**
     * Executes given Python operator. In case, the operator is a first in the chain, it does the work of all the
     * operators in chain, and awaits the final result. In case given Python operator is part of the chain, but not
     * first or last in the chain, then nothing is done. Finally, for the last operator in chain, only does the
     * cleanup - the result was already delivered by the first operator.
     *
     * @param pyOp
     *         the Python operator to run
     * @throws OperatorException
     *         in case the script did not run successfully
     */
    private void runPythonOperator(PythonOperator pyOp) throws OperatorException {
        if (isFirstInChain(pyOp)) {
            LogService.getRoot().log(PythonOperatorChainTools.getPythonOperatorLogLevel(),
                    () -> "Python: First operator of chain, doing all the work");
            checkForCycles(this.chain);
            collectPortConnectionInformationAndVerifyInputs();
            // Port connections must be collected before building calls, because addInputs and
            // addOutputs read the in-chain port lists. Each call must be set before its result
            // handler is created, because the handler reads container.getPyFuncCall().
            for (PythonOperatorContainer container : this.chain) {
                container.setPyFuncCall(createFunctionCall(container));
                container.setPythonResultHandler(createResultHandler(container));
            }
            PythonOperatorTools.startProgressAnimation(pyOp);
            // This runs only after every container has a result handler, since the external
            // outputs are gathered from those handlers.
            PythonScriptResult result = awaitResult(pyOp, PythonOperatorChainTools.runPythonWrapper(this, getAllExpectedExternalOutputs()));
            // A null result means the run was stopped. Nothing is delivered and there is nothing
            // to close.
            if (result != null) {
                try {
                    if (result.isSuccess()) {
                        // unpack results depending on the data type
                        for (PythonOperatorContainer container : this.chain) {
                            Optional<PythonResultHandler> resultHandler = container.getPythonResultHandler();
                            if (resultHandler.isPresent()) {
                                resultHandler.get().deliverOutputs();
                            }
                        }
                    }
                } finally {
                    // The result is closed whether or not it succeeded. Outputs are delivered only on
                    // success.
                    result.close();
                }
            }
        }
        if (isMiddleInChain(pyOp)) {
            LogService.getRoot().log(PythonOperatorChainTools.getPythonOperatorLogLevel(),
                    () -> "Python: Inner operator of chain, nothing to do");
        }
        // In a one-operator chain the operator is both first and last, so it does all the work and
        // the cleanup in the same call.
        if (isLastInChain(pyOp)) {
            LogService.getRoot().log(PythonOperatorChainTools.getPythonOperatorLogLevel(),
                    () -> "Python: Last operator of chain, doing the cleanup");
            cleanUp();
        }
    }

    /**
     * Collects the expected outputs of all operators in the chain that are delivered outside of the chain.
     *
     * @return list of expected outputs being delivered at the end of the chain
     */
    private List<ScriptOutput> getAllExpectedExternalOutputs() {
        List<ScriptOutput> totalOutputs = new ArrayList<>();
        for (PythonOperatorContainer container : this.chain) {
            container.getPythonResultHandler()
                    .ifPresent(pythonResultHandler -> totalOutputs.addAll(pythonResultHandler.getAllExpectedOutputs()));
        }
        return totalOutputs;
    }

    /**
     * Collects how the ports of operators in the chain are connected within this chain, including connections passing
     * through orchestrator operators.
     * <p>
     * The verification also checks that non-optional inputs to any Python operator in this chain are either connected
     * to output port of another Python operator or have an actual data object in input port.
     *
     * @throws OperatorException
     *         in case some inputs were not specified.
     */
    private void collectPortConnectionInformationAndVerifyInputs() throws UserError {
        List<PythonInputPortContainer> connectedToPyOutputPorts = new ArrayList<>();
        List<InputPort> pyOpInputPorts = new ArrayList<>();
        List<PythonOutputPortContainer> pyOpOutputPorts = new ArrayList<>();
        // Incremented once per chain operator, so it matches getIndexOf + 1 for the same operator.
        int counter = 1;
        for (PythonOperatorContainer pyOpContainer : this.chain) {
            // record how outputs and inputs are connected
            for (OutputPort outputPort : pyOpContainer.getPyOp().getOutputPorts().getAllPorts()) {
                if (!outputPort.isConnected()) {
                    continue;
                }
                // Keys are the port name plus the 1-based position of the operator in the chain.
                // For example, port "out" of the second operator gives "out_2". The wrapper uses
                // the same key to hand the in-memory object to the consumer.
                String key = String.format("%s_%d", outputPort.getName(), counter);
                pyOpOutputPorts.add(new PythonOutputPortContainer(outputPort, key));
                // Every connected output is recorded with its opposite input as fed by a Python
                // output, even when that input is outside the chain. verifyChain only looks at
                // inputs of chain operators.
                connectedToPyOutputPorts.add(new PythonInputPortContainer(outputPort.getOpposite(), key));
            }
            pyOpInputPorts.addAll(pyOpContainer.getPyOp().getInputPorts().getAllPorts());
            counter++;
        }
        for (PythonOutputPortContainer outPortContainer : pyOpOutputPorts) {
            OutputPort outputPort = outPortContainer.getOutputPort();
            InputPort connectedInputPort = outputPort.getOpposite();
            Operator connectedInputPortOp = connectedInputPort.getPorts().getOwner().getOperator();
            // A direct link between two chain Python operators becomes an in-memory pass on both
            // sides.
            if (pyOpInputPorts.contains(connectedInputPort)) {
                this.inputPortsConnectedWithinChain.add(new PythonInputPortContainer(connectedInputPort, outPortContainer.getKey()));
                this.outputPortsConnectedWithinChain.add(outPortContainer);
            } else if (PythonOperatorChainTools.ALLOWED_ORCHESTRATORS.contains(connectedInputPortOp.getClass()) &&
                    this.orchestrators.contains(connectedInputPortOp)) {
                // If an orchestrator op is included, look at its outputs and see if they are connected to a Python operator
                connectedInputPortOp.getOutputPorts().getAllPorts().forEach(orchestratorOutPort -> {
                    if (!orchestratorOutPort.isConnected()) {
                        return;
                    }

                    InputPort targetInput = orchestratorOutPort.getOpposite();
                    Operator targetOpOfOrchestrator = Optional.ofNullable(targetInput.getPorts().getOwner())
                            .map(PortOwner::getOperator)
                            .orElse(null);
                    if (targetOpOfOrchestrator instanceof PythonOperator && contains((PythonOperator) targetOpOfOrchestrator)) {
                        // The orchestrator's output is given the same key as the Python output
                        // feeding it. The downstream Python operator then reads the same in-memory
                        // object through the orchestrator.
                        PythonInputPortContainer inputPortContainer = new PythonInputPortContainer(targetInput, outPortContainer.getKey());
                        connectedToPyOutputPorts.add(inputPortContainer);
                        inputPortsConnectedWithinChain.add(inputPortContainer);
                    }
                });
                // Find if the orchestrator is connected to any of Python operators in this chain on the input side.
                connectedInputPortOp.getInputPorts().getAllPorts().forEach(orchestratorInPort -> {
                    OutputPort targetOutput = orchestratorInPort.getOpposite();
                    Operator targetOpOfOrchestrator = Optional.ofNullable(targetOutput.getPorts().getOwner())
                            .map(PortOwner::getOperator)
                            .orElse(null);
                    if (targetOpOfOrchestrator instanceof PythonOperator && contains((PythonOperator) targetOpOfOrchestrator)) {
                        // The key is rebuilt from the 0-based chain index plus one, so it matches
                        // the counter-based key produced above for the same port.
                        String targetKey = String.format("%s_%d", targetOutput.getName(), getIndexOf((PythonOperator) targetOpOfOrchestrator) + 1);
                        PythonOutputPortContainer outputPortContainer = new PythonOutputPortContainer(targetOutput, targetKey);
                        this.outputPortsConnectedWithinChain.add(outputPortContainer);
                    }
                });
            }
        }
        // Required inputs are verified first. Orchestrator outputs are then checked against the
        // in-chain inputs collected above.
        verifyChain(connectedToPyOutputPorts);
        verifyOrchestrators(this.inputPortsConnectedWithinChain);
    }

    /**
     * Verifies that non-optional inputs to any Python operator in this chain are either connected to output port of
     * another Python operator or have an actual data object in input port.
     *
     * @throws OperatorException
     *         in case some inputs were not specified.
     */
    private void verifyChain(List<PythonInputPortContainer> connectedToPyOutputPorts) throws UserError {
        for (PythonOperatorContainer pyOpContainer : this.chain) {
            for (ExpectedInput expectedInput : pyOpContainer.getPyOpDesc().getExpectedInputs()) {
                if (!expectedInput.isOptional()) {
                    PythonOperator pyOp = pyOpContainer.getPyOp();
                    // Error "149" is raised for a required input that is unconnected or lacks
                    // data.
                    InputPorts inputPorts = pyOp.getInputPorts();
                    InputPort inPort = inputPorts.getPortByName(expectedInput.getName());
                    if (!inPort.isConnected()) {
                        throw new UserError(pyOp, "149", inPort.getName());
                    }
                    // Inputs of the first operator must hold data even when connected, because
                    // nothing in the chain runs before it. Later operators may instead be fed by
                    // any recorded Python output.
                    if (isFirstInChain(pyOp) && inPort.getRawData() == null) {
                        // inputs for the first operators must contain a value object
                        throw new UserError(pyOp, "149", inPort.getName());
                    } else if (connectedToPyOutputPorts.stream().noneMatch(container -> container.getInputPort().equals(inPort))
                            && inPort.getRawData() == null) {
                        // inputs not connected to a Python output must contain a data object
                        throw new UserError(pyOp, "149", inPort.getName());
                    }
                }
            }
        }
    }

    /**
     * Verifies that orchestrator operators do not break the chain by delivering internal Python data objects to
     * operators outside of the chain.
     *
     * @param inputPortsConnectedWithinChain
     *         pre categorized input port containers
     */
    private void verifyOrchestrators(List<PythonInputPortContainer> inputPortsConnectedWithinChain) throws UserError {
        for (Operator orchestratorOp : this.orchestrators) {
            // Assumes the orchestrator's first input is connected to an output of a Python
            // operator. The cast fails otherwise.
            OutputPort pyOpOutPort = orchestratorOp.getInputPorts().getAllPorts().get(0).getOpposite();
            PythonOperator pyOP = (PythonOperator) pyOpOutPort.getPorts().getOwner().getOperator();
            // The port's position among the operator's output ports is used as the index into the
            // expected outputs, so both lists must be in the same order.
            int portIndex = pyOP.getOutputPorts().getAllPorts().indexOf(pyOpOutPort);
            ExpectedOutput expectedOutput = pyOP.getPythonOperatorDescription().getExpectedOutputs().get(portIndex);
            Set<String> serializableDataClasses =
                    pyOP.getPythonOperatorDescription().getExtension().getSerializableDataClasses().keySet();
            // Serializable and dataframe outputs may pass an orchestrator to any operator. Only
            // internal objects are restricted.
            if (expectedOutput.getDataType(serializableDataClasses) == PythonFunctionDataType.INTERNAL_OBJECT) {
                for (OutputPort outputPort : orchestratorOp.getOutputPorts().getAllPorts()) {
                    // An internal Python object passed through an orchestrator may only reach
                    // input ports fed within the chain. Any other connected output of the
                    // orchestrator is rejected.
                    if (outputPort.isConnected() && inputPortsConnectedWithinChain.stream().noneMatch(container -> container.getInputPort().equals(outputPort.getOpposite()))) {
                        LogService.getRoot().log(Level.SEVERE, () -> String.format("Output port " +
                                "type '%s' at port %s can only be passed to other Python operators", expectedOutput.getDataClass(), outputPort.getName()));
                        throw new UserError(orchestratorOp, "pel.operator.output_internal_python", outputPort.getName());

                    }
                }
            }
        }
    }


    /**
     * Adds connections for all inputs of the Python operator. Connections from Python operators inside of the chain
     * and from SolreVex data are added.
     *
     * @param funcBuilder
     *         the function call builder so that the wrapper script can obtain the data
     * @param pyOp
     *         the operator to obtain inputs of
     * @throws UserError
     *         the input cannot be passed to Python
     */
    private void addInputs(PythonFunctionCallBuilder funcBuilder, PythonOperator pyOp, int operatorCounter) throws UserError {
        // Parameters are added before port inputs. A parameter type not matched below adds
        // nothing.
        for (ParameterType parameterType : pyOp.getPythonOperatorDescription().createParameterTypes(pyOp)) {
            addInputForParameterType(funcBuilder, pyOp, parameterType);
        }

        // Only external inputs advance the counter, so their numbering has no gaps. With inputs [A
        // in-chain, B external, C external] on operator 2, B reads input_2_1 and C reads
        // input_2_2.
        int resultCounter = 1;
        for (ExpectedInput expectedInput : pyOp.getPythonOperatorDescription().getExpectedInputs()) {
            InputPort inPort = pyOp.getInputPorts().getPortByName(expectedInput.getName());
            // PyOp -> PyOp
            Optional<PythonInputPortContainer> inPortContainer = this.inputPortsConnectedWithinChain.stream()
                    .filter(c -> c.getInputPort().equals(inPort)).findFirst();
            if (inPortContainer.isPresent()) {
                // An in-chain input takes the key of its producing output, so the wrapper reads
                // the object from memory.
                addInternalInputForInputPort(funcBuilder, expectedInput, inPortContainer.get().getKey());
            } else {
                addExternalInputForInputPort(funcBuilder, pyOp, expectedInput, operatorCounter, resultCounter++);
            }
        }
    }

    /**
     * Adds connections for all outputs of this Python operator. Connections to other Python operators in this chain and
     * connection to SolreVex is added.
     *
     * @param funcBuilder
     *         the function call builder so that the wrapper script can obtain the data
     * @param pyOp
     *         the operator to obtain inputs of
     * @throws UserError
     *         the output data type cannot be processed
     */
    private void addOutputs(PythonFunctionCallBuilder funcBuilder, PythonOperator pyOp, int operatorCounter) throws UserError {
        // As with inputs, only external outputs are numbered, and a discarded output uses up a
        // number as well.
        int resultCounter = 1;
        for (ExpectedOutput expectedOutput : pyOp.getPythonOperatorDescription().getExpectedOutputs()) {
            OutputPort outPort = pyOp.getOutputPorts().getPortByName(expectedOutput.getName());
            // PyOp -> PyOp
            Optional<PythonOutputPortContainer> outPortContainer = this.outputPortsConnectedWithinChain.stream()
                    .filter(c -> c.getOutputPort().equals(outPort)).findFirst();
            if (outPortContainer.isPresent()) {
                // An in-chain output is kept in Python memory under its key, for the consumer in
                // the chain.
                addInternalOutputForOutputPort(funcBuilder, pyOp, expectedOutput, outPortContainer.get().getKey());
            } else {
                addExternalOutputForOutputPort(funcBuilder, pyOp, expectedOutput, operatorCounter, resultCounter++);
            }
        }
    }

    /**
     * Internal adds an input argument that will be connected to the output of another Python operator.
     *
     * @param funcBuilder
     *         the wrapper call
     * @param expectedInput
     *         input argument specification
     * @param key
     *         location where to find the value in global public properties
     */
    private void addInternalInputForInputPort(PythonFunctionCallBuilder funcBuilder,
                                              ExpectedInput expectedInput,
                                              String key) {
        funcBuilder.addInput(expectedInput.getName(), PythonFunctionSourceType.PYTHON,
                PythonFunctionDataType.INTERNAL_OBJECT, key, expectedInput.isCollection());
    }

    /**
     * Adds an input argument that will be externally provided through SolreVex input ports.
     *
     * @param funcBuilder
     *         the wrapper call
     * @param pyOp
     *         the operator this values is located in
     * @param expectedInput
     *         input argument specification
     * @param operatorCounter
     *         serial index of the operator inside the chain
     * @param resultCounter
     *         serial index of the result inside the operator
     * @throws UserError
     *         in case an internal Python object is connected from outside of the chain
     */
    private void addExternalInputForInputPort(PythonFunctionCallBuilder funcBuilder,
                                              PythonOperator pyOp,
                                              ExpectedInput expectedInput,
                                              int operatorCounter,
                                              int resultCounter) throws UserError {
        Set<String> serializableDataClasses = pyOp.getPythonOperatorDescription().getExtension().getSerializableDataClasses().keySet();
        // The data type depends on which classes the extension marks as serializable.
        PythonFunctionDataType dataType = expectedInput.getDataType(serializableDataClasses);
        switch (dataType) {
            case DATAFRAME:
                // For example, the first external non-collection dataframe input of operator 3 is
                // named input_3_1.rmhdf5table.
                String suffix = expectedInput.isCollection() ? "collection" : "rmhdf5table";
                funcBuilder.addInput(expectedInput.getName(), PythonFunctionSourceType.SOLREVEX, dataType,
                        String.format("input_%d_%d.%s", operatorCounter, resultCounter, suffix),
                        expectedInput.isCollection());
                break;
            case FILE:
            case SERIALIZABLE_OBJECT:
                funcBuilder.addInput(expectedInput.getName(), PythonFunctionSourceType.SOLREVEX, dataType,
                        String.format("input_%d_%d", operatorCounter, resultCounter),
                        expectedInput.isCollection());
                break;
            // An unconnected internal-object input adds no argument at all. A connected one must
            // come from inside the chain, so reaching this branch is an error.
            case INTERNAL_OBJECT:
                if (((InputPort) pyOp.getInputPorts().getPortByName(expectedInput.getName())).isConnected()) {
                    LogService.getRoot().log(Level.SEVERE, () -> String.format("Input port type '%s' at port %s " +
                            "can only be passed from other Python operators", expectedInput.getDataClass(), expectedInput.getName()));
                    throw new UserError(pyOp, "pel.operator.input_internal_python", expectedInput.getName());
                }
                break;
            // Unknown input types are only logged and add no argument. Unknown output types, by
            // contrast, raise an error.
            default:
                LogService.getRoot().log(Level.WARNING, () -> String.format("Unknown input port type '%s' for Python at port %s",
                        expectedInput.getDataClass(), expectedInput.getName()));
        }
    }

    /**
     * Adds an input argument from an operator parameter.
     *
     * @param funcBuilder
     *         the wrapper call
     * @param pyOp
     *         the operator this values is located in
     * @param parameterType
     *         parameter to obtain value of
     */
    private void addInputForParameterType(PythonFunctionCallBuilder funcBuilder, PythonOperator pyOp, ParameterType parameterType) {
        String key = parameterType.getKey();
        try {
            // The first matching type wins. ParameterTypeSingle is tested last as the string
            // fallback, after the more specific types.
            if (parameterType instanceof ParameterTypeInt) {
                funcBuilder.addInput(key, PythonFunctionSourceType.PROVIDED, PythonFunctionDataType.INT, pyOp.getParameterAsInt(key),
                        false);
            } else if (parameterType instanceof ParameterTypeDouble) {
                funcBuilder.addInput(key, PythonFunctionSourceType.PROVIDED, PythonFunctionDataType.FLOAT,
                        pyOp.getParameterAsDouble(key), false);
            } else if (parameterType instanceof ParameterTypeCategory) {
                funcBuilder.addInput(key, PythonFunctionSourceType.PROVIDED, PythonFunctionDataType.ENUM,
                        pyOp.getParameterAsString(key), false);
            } else if (parameterType instanceof ParameterTypeBoolean) {
                funcBuilder.addInput(key, PythonFunctionSourceType.PROVIDED, PythonFunctionDataType.BOOL,
                        pyOp.getParameterAsBoolean(key), false);
            } else if (parameterType instanceof ParameterTypeSingle) {
                funcBuilder.addInput(key, PythonFunctionSourceType.PROVIDED, PythonFunctionDataType.STR,
                        pyOp.getParameterAsString(key), false);
            }
        } catch (UndefinedParameterError ignored) {
            // If there is no default value the parameter can still be undefined
        }
    }

    /**
     * Adds an internal output connection, the output will be passed to another Python operator in the chain.
     *
     * @param funcBuilder
     *         the wrapper call
     * @param pyOp
     *         the operator this values is located in
     * @param expectedOutput
     *         output argument specification
     * @param name
     *         the key name for the in-memory input
     */
    private void addInternalOutputForOutputPort(PythonFunctionCallBuilder funcBuilder,
                                                PythonOperator pyOp,
                                                ExpectedOutput expectedOutput,
                                                String name) {
        PythonFunctionDataType dataType =
                expectedOutput.getDataType(pyOp.getPythonOperatorDescription().getExtension().getSerializableDataClasses().keySet());
        funcBuilder.addOutput(name, PythonFunctionTargetType.PYTHON, dataType,
                expectedOutput.getDataClass(), expectedOutput.isCollection());
    }

    /**
     * Adds an external output, where the data will be serialized and send to SolreVex.
     *
     * @param funcBuilder
     *         the wrapper call
     * @param pyOp
     *         the operator this values is located in
     * @param expectedOutput
     *         output argument specification
     * @param operatorCounter
     *         serial index of the operator inside the chain
     * @param resultCounter
     *         serial index of the result inside the operator
     * @throws UserError
     *         in case an output cannot be processed or mapped
     */
    private void addExternalOutputForOutputPort(PythonFunctionCallBuilder funcBuilder,
                                                PythonOperator pyOp,
                                                ExpectedOutput expectedOutput,
                                                int operatorCounter,
                                                int resultCounter) throws UserError {
        PythonFunctionDataType dataType =
                expectedOutput.getDataType(pyOp.getPythonOperatorDescription().getExtension().getSerializableDataClasses().keySet());
        String dataClass = expectedOutput.getDataClass();
        boolean collection = expectedOutput.isCollection();
        OutputPort outputPort = pyOp.getOutputPorts().getPortByName(expectedOutput.getName());
        // An unconnected output is discarded whatever its type, so an unconnected internal-object
        // output is never rejected.
        if (!outputPort.isConnected()) {
            // Non connected output is created but not sent anywhere
            funcBuilder.addOutput(String.format("discard_%d_%d", operatorCounter, resultCounter),
                    PythonFunctionTargetType.DISCARD, dataType, dataClass, collection);
            return;
        }
        switch (dataType) {
            case DATAFRAME:
                // A connected dataframe result for operator 2's first external output is named
                // result_2_1.rmhdf5table. Files and serializable objects get no suffix.
                funcBuilder.addOutput(String.format("result_%d_%d.rmhdf5table", operatorCounter, resultCounter),
                        PythonFunctionTargetType.SOLREVEX, dataType, dataClass, collection);
                break;
            case FILE:
            case SERIALIZABLE_OBJECT:
                funcBuilder.addOutput(String.format("result_%d_%d", operatorCounter, resultCounter),
                        PythonFunctionTargetType.SOLREVEX, dataType, dataClass, collection);
                break;
            // Reaching this branch means a connected output carries an internal Python object but
            // was not matched to a port inside the chain, so it would leave the chain.
            case INTERNAL_OBJECT:
                LogService.getRoot().log(Level.SEVERE, () -> String.format("Output port type '%s' at port %s" +
                        " can only be passed to other Python operators", expectedOutput.getDataClass(), outputPort.getName()));
                throw new UserError(pyOp, "pel.operator.output_internal_python", outputPort.getName());
            default:
                LogService.getRoot().log(Level.WARNING, () -> String.format("Unknown output port type '%s' for Python at port %s",
                        expectedOutput.getDataClass(), expectedOutput.getName()));
                // Unknown output types fail the whole chain, unlike unknown inputs, which are only
                // logged.
                throw new UserError(pyOp, "pel.operator.output_unknown", outputPort.getName());
        }
    }

    /**
     * Await the completion of the future returned by the Python wrapper. It also handles the termination of the Python
     * process if SolreVex stop is requested.
     *
     * @param pyOp
     *         the operator to wait for the results of
     * @param submissionResult
     *         holder for the future and termination callback
     * @return the script result, or null if the script was stopped
     * @throws OperatorException
     *         in case the script failed because of any Python error or could not be awaited
     */
    private PythonScriptResult awaitResult(PythonOperator pyOp, SubmissionResult submissionResult) throws UserError {
        CompletableFuture<PythonScriptResult> resultFuture = submissionResult.getSubmissionFuture();
        Supplier<Callable<Void>> terminatorProvider = submissionResult.getTerminatorSupplier();
        AtomicBoolean processStopped = new AtomicBoolean(false);
        try {
            do {
                // Polling interval between stop checks and completion checks.
                Thread.sleep(50);
                try {
                    // check if RM process was stopped
                    pyOp.checkForStop();
                } catch (ProcessStoppedException e) {
                    try {
                        // terminate the python wrapper script
                        processStopped.set(true);
                        // The flag is set before calling the terminator, so the loop ends even
                        // though the Python future may not be done yet. If the terminator fails,
                        // the error is wrapped and handled by the last catch below.
                        terminatorProvider.get().call();
                    } catch (Exception ex) {
                        throw new PythonScriptProcessingException(ex);
                    }
                }
            } while (!processStopped.get() && !resultFuture.isDone());
            PythonScriptResult result = resultFuture.get();

            int exitCode = result.getExitCode();
            // A non-zero exit code closes the result here, because the caller never receives it.
            if (exitCode != 0) {
                result.close();
                // Errors are attributed to the chain's current operator, which can differ from the
                // first operator passed in as pyOp.
                throw new UserError(getCurrentOperator(), "pel.operator.script_abnormal_exit", String.valueOf(exitCode),
                        result.getErrorMessage());
            }
            return result;
        } catch (InterruptedException | CancellationException e) {
            // Interruption or cancellation while waiting is reported as a wait error for the
            // current operator.
            throw new UserError(getCurrentOperator(), e, "pel.operator.script_result_wait_error");
        } catch (ExecutionException e) {
            // Each wrapped cause is mapped to a specific user error. A stop ends in a null result
            // rather than an error.
            if (e.getCause() instanceof PythonScriptProcessingException) {
                // make sure that every other UserError is propagated to the UI
                PythonScriptProcessingException processingException = ((PythonScriptProcessingException) e.getCause());
                // A UserError raised during processing is rethrown unchanged so its own message
                // reaches the user. Any other cause is reported as a technical error.
                if (processingException.getCause() instanceof UserError) {
                    throw (UserError) processingException.getCause();
                } else {
                    throw new UserError(getCurrentOperator(), processingException.getCause(),
                            "pel.operator.script_result_technical_error");
                }
            } else if (e.getCause() instanceof PythonScriptRunnerException) {
                PythonScriptRunnerException runnerException = (PythonScriptRunnerException) e.getCause();
                throw new UserError(getCurrentOperator(), runnerException.getCause(),
                        "pel.operator.script_result_technical_error");
            } else if (e.getCause() instanceof PythonScriptStoppedException) {
                // Always thrown in case of early termination
                return null;
            } else {
                // Any other failure cause is reported as an unexpected error.
                throw new UserError(getCurrentOperator(), e, "pel.operator.script_result_unexpected_error");
            }
        } catch (PythonScriptStoppedException e) {
            // Always thrown in case of early termination, the result of the process does not matter.
            return null;
        } catch (PythonScriptProcessingException e) {
            // Raised when the terminator call fails while a stop is being handled.
            throw new UserError(getCurrentOperator(), e, "pel.operator.script_result_unexpected_error");
        }
    }

    /**
     * Registers a listener to the process so that the chain is cleaned up in case the process is stopped.
     *
     * @param startingOperator
     *         the operator to register for
     */
    private void registerCleanUp(PythonOperator startingOperator) {
        ProcessStoppedListener processStoppedListener = new ProcessStoppedListener() {
            @Override
            public void stopped(com.solrevex.Process process) {
                // The listener removes itself first, so it fires only once per process.
                process.removeProcessStateListener(this);
                cleanUp();
            }
        };

        com.solrevex.Process process = startingOperator.getProcess();
        process.addProcessStateListener(processStoppedListener);
        // If a stop was requested before registration, the listener may never fire, so cleanup
        // runs right away.
        if (process.shouldStop()) {
            process.removeProcessStateListener(processStoppedListener);
            cleanUp();
        }
    }

    /**
     * Clean up the chain and all the {@link PythonOperator}s in the chain.
     */
    private void cleanUp() {
        // compareAndSet makes cleanup run at most once, even when the stop listener and doWork
        // race. Later doWork calls then return without running anything.
        if (this.cleanedUp.compareAndSet(false, true)) {
            LogService.getRoot().log(Level.FINER, "Python: Cleaning up chain.");
            this.chain.forEach(container -> {
                // Removing the user data detaches each operator from this chain, so a later lookup
                // under PYTHON_CHAIN_KEY finds no chain.
                container.getPyOp().setUserData(PYTHON_CHAIN_KEY, null);
                PythonOperatorTools.stopProgressAnimation(container.getPyOp());
            });
            // Orchestrators are stopped too, since their progress animation may also have been
            // started.
            this.orchestrators.forEach(PythonOperatorTools::stopProgressAnimation);
        }
    }

    /**
     * Throw an error in case a chain containing given operators would create a cycle.
     *
     * @param chain
     *         the list of {@link PythonOperatorContainer} holding the Python operators to be checked
     * @throws UserError
     *         if a cycle would be formed
     */
    private static void checkForCycles(List<PythonOperatorContainer> chain) throws UserError {
        Set<Operator> visitedOperators = new HashSet<>();

        // Operators are visited in chain order, and each is marked before its outputs are checked.
        // A connected output to itself or to any earlier chain operator is rejected. Outputs to
        // later or outside operators are allowed.
        for (PythonOperatorContainer container : chain) {
            Operator operator = container.getPyOp();
            visitedOperators.add(operator);

            for (OutputPort port : operator.getOutputPorts().getAllPorts()) {
                if (port.isConnected() && visitedOperators.contains(port.getOpposite().getPorts().getOwner().getOperator())) {
                    throw new UserError(operator, "pel.operator.cycle");
                }
            }
        }
    }

    /**
     * Parameters marked as mandatory are required to have a value when collecting operators for inclusion in the chain.
     *
     * @param operator
     *         the operator to get the parameters from
     */
    private static void checkMandatoryParameters(Operator operator) throws UndefinedParameterError {
        try {
            for (ParameterType parameterType : operator.getParameterTypes()) {
                if (!parameterType.isOptional()) {
                    // The call is made only to trigger UndefinedParameterError when no value is
                    // set. The value itself is ignored.
                    operator.getParameters().getParameter(parameterType.getKey());
                }
            }
        } catch (UndefinedParameterError e) {
            // The error is tagged with the operator so it is reported against the right operator.
            e.setOperator(operator);
            throw e;
        }
    }
}
