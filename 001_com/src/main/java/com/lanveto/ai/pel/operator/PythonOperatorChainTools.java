package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.distribution.PythonDistributionStatus;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionCall;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionChain;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionChainBuilder;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionInput;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionOutput;
import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.lanveto.ai.pel.python.bridge.PythonBridge;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotReadyException;
import com.lanveto.ai.pel.python.exception.PythonDistributionUnsupportedException;
import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.script.PythonInputCollectionProvider;
import com.lanveto.ai.pel.python.script.PythonInputProvider;
import com.lanveto.ai.pel.python.script.PythonOperatorScript;
import com.lanveto.ai.pel.python.script.PythonSourceProvider;
import com.lanveto.ai.pel.python.script.PythonStreamProvider;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.lanveto.ai.pel.python.script.result.SubmissionResult;
import com.lanveto.ai.pel.python.settings.PythonDebugMode;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.python.util.PythonOperatorTools;
import com.lanveto.ai.pel.util.FileTools;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.adaption.belt.AtPortConverter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.operator.IOMultiplier;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.storage.hdf5.Hdf5TableReader;
import com.solrevex.storage.hdf5.IOTableHdf5Writer;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.IOTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.ValidationUtilV2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.filters.StringInputStream;

/**
 * Static helpers that prepare, submit and read back a chain of Python operators run through the
 * wrapper module. Declared as an enum with no constants, so no instance can exist.
 */
public enum PythonOperatorChainTools {

    ;

    /**
     * Name of the temporary directory to put all data output from a Python script into
     */
    public static final String WRAPPER_OUTPUT_DIR = "outputs";

    /**
     * Operator types accepted as orchestrators. The static block fills it with IOMultiplier only.
     * It is a plain mutable HashSet shared by all callers.
     */
    public static final Set<Class<? extends Operator>> ALLOWED_ORCHESTRATORS = new HashSet<>();
    /**
     * One shared mapper serialises every function chain into args.json.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        ALLOWED_ORCHESTRATORS.add(IOMultiplier.class);
    }

    /**
     * The level is looked up for each message, so a change of debug mode applies to later lines
     * without rebuilding the consumer. Error lines are always logged at WARNING.
     */
    private static final Consumer<String> LOG_CONSUMER = s -> LogService.getRoot().log(getPythonScriptLogLevel(), "Python script: " + s);
    private static final Consumer<String> ERR_CONSUMER = s -> LogService.getRoot().log(Level.WARNING, "Python error: " + s);

    /**
     * Runs a Python operator via the wrapper-module.
     *
     * @param pyChain          the Python operator chain
     * @param expectedOutputs ordered list of variable names expected to be returned by the Python script
     *
     * @return an object to retrieve results of the submission from
     *
     * @throws OperatorException if the Python distribution is not available or the script could not be prepared or submitted
     */
    public static SubmissionResult runPythonWrapper(final PythonOperatorChain pyChain, final List<ScriptOutput> expectedOutputs)
        throws OperatorException {
        ValidationUtilV2.requireNonNull(pyChain, "pyChain");
        ValidationUtilV2.requireNonNull(expectedOutputs, "expectedOutputs");
        try {
            // check the Python distribution
            PythonDistribution pyDist = PythonDistributionTools.checkPythonDistributionForOverride(pyChain.getExtension().getPythonDist());
            // A distribution still registering gets its own message key, separate from one that is
            // missing.
            boolean isRegistering = PythonDistributionHandler.INSTANCE.getDistributionStatus(pyDist) == PythonDistributionStatus.IN_REGISTRATION;
            boolean isRegistered = PythonDistributionHandler.INSTANCE.getDistributionStatus(pyDist) == PythonDistributionStatus.REGISTERED;
            if (isRegistering) {
                throw new UserError(pyChain.getCurrentOperator(), "pel.operator.script_pydist_registering", pyDist.toDistributionString());
            }
            // Any status other than REGISTERED is treated as missing.
            if (!isRegistered) {
                throw new UserError(pyChain.getCurrentOperator(), "pel.operator.script_pydist_missing", pyDist.toDistributionString());
            }
            PythonDistributionReference pyDistRef = PythonDistributionHandler.INSTANCE.getDistributionReference(pyDist);
            // A registered distribution without a reference becomes
            // PythonDistributionNotReadyException, which is reported as a submission error below.
            if (pyDistRef == null) {
                throw new PythonDistributionNotReadyException("Distribution not found", pyDist);
            }
            LogService.getRoot().log(getPythonOperatorLogLevel(), "Python: Running Python operator chain of size " + pyChain.getSize());
            // Both modes are chosen before any indicator starts, so an unsupported distribution
            // fails before the UI changes.
            CommunicationMode communicationMode = selectCommunicationMode(pyDistRef);
            DataExchangeMode dataExchangeMode = selectDataExchangeMode(pyDistRef);

            // Start indicators and animations
            if (supportsProgressCallback(communicationMode)) {
                PythonOperatorTools.startProgressAnimation(pyChain.getCurrentOperator());
                pyChain.getPythonOperatorContainers().stream()
                        .map(PythonOperatorContainer::getPyOp)
                        .forEach(PythonOperatorTools::startRunningIndicator);
                pyChain.getOrchestrators().forEach(PythonOperatorTools::startRunningIndicator);
            } else {
                pyChain.getPythonOperatorContainers().stream()
                        .map(PythonOperatorContainer::getPyOp)
                        .forEach(PythonOperatorTools::startProgressAnimation);
                pyChain.getOrchestrators().forEach(PythonOperatorTools::startProgressAnimation);
            }

            // Define the script
            PythonOperatorScript pyScript =
                    new PythonOperatorScript(pyChain.getName(),
                                             createArgProvider(communicationMode),
                                             createSourceProviders(communicationMode),
                                             createInputProvidersFunction(pyChain, dataExchangeMode),
                                             expectedOutputs,
                                             LOG_CONSUMER,
                                             ERR_CONSUMER,
                                             supportsProgressCallback(communicationMode) ? pyChain::completeCurrentOperator : null);
            // Submit script
            return PythonBridge.INSTANCE.submitScript(pyDist, pyScript, communicationMode, dataExchangeMode, Resources.getConcurrencyContext(pyChain.getCurrentOperator()));
        } catch (PythonDistributionNotReadyException e) {
            throw new UserError(pyChain.getCurrentOperator(), e, "pel.operator.script_submission_error");
        } catch (PythonDistributionUnsupportedException e) {
            throw new UserError(pyChain.getCurrentOperator(), e, "pel.operator.script_pydist_unsupported", e.getDist().toDistributionString());
        } catch (OperatorException e) {
            throw e;
        } catch (Exception e) {
            throw new UserError(pyChain.getCurrentOperator(), e, "pel.operator.script_prep_error");
        }
    }

    /**
     * Loads an {@link IOObject} from the given {@link InputStream}.
     * The {@link InputStream} is expected to provide an {@link IOTable}, a {@link FileObject} or a {@link SerializablePythonIOObject}
     *
     * @param pyOp
     *         the currently running {@link PythonOperator}
     * @param is
     *         the input stream to load from
     * @param scriptOutput
     *         the script output variable from the Python script.
     * @param ioType
     *         the {@code IOObject} type to create
     * @return the generated {@link IOObject}; may be {@code null}
     * @throws UserError
     *         if loading the data set from the input stream was not successful
     */
    public static IOObject loadResultValueFromStream(final PythonOperator pyOp,
                                                     final InputStream is,
                                                     final ScriptOutput scriptOutput,
                                                     final Class<? extends IOObject> ioType)
        throws UserError {
        ObjectLoaderFunction<? extends IOObject> objectLoader;
        // Types are matched by exact class, so subclasses of these types fall through to the last
        // branch. An unexpected type is logged and null is returned instead of throwing.
        if (ioType.equals(IOTable.class)) {
            objectLoader = PythonOperatorChainTools::loadDataFromStream;
        } else if (ioType.equals(FileObject.class)) {
            objectLoader = PythonOperatorChainTools::loadFileFromStream;
        } else if (ioType.equals(SerializablePythonIOObject.class)) {
            objectLoader = PythonOperatorChainTools::loadPythonObjectFromStream;
        } else {
            LogService.getRoot().log(Level.SEVERE, () -> String.format("BUG: Unexpected data type at port: %s", scriptOutput.getDataType()));
            return null;
        }

        // A collection output arrives as a zip with one entry per element, and each entry is
        // loaded with the same loader.
        if (scriptOutput.isCollection()) {
            return loadCollectionFromStream(pyOp, is, scriptOutput, objectLoader);
        } else {
            return objectLoader.apply(pyOp, is, scriptOutput);
        }
    }

    /**
     * Converts all {@link PythonOperator} instances from the given {@link PythonOperatorChain} into a {@link PythonFunctionChain}.
     *
     * @param chain
     *         the Python chain
     * @param workingDir
     *         the working directory passed on as data exchange property; may be {@code null}
     * @param dataExchangeMode
     *         mode for data exchange between RM and Python
     */
    public static PythonFunctionChain createPythonFunctionChain(final PythonOperatorChain chain, final Path workingDir, final DataExchangeMode dataExchangeMode) {
        ValidationUtilV2.requireNonNull(chain, "chain");
        PythonFunctionChainBuilder chainBuilder = new PythonFunctionChainBuilder();

        // Functions are added in container order, which is the order the wrapper runs them in.
        for (PythonOperatorContainer pyOpContainer : chain.getPythonOperatorContainers()) {
            chainBuilder.addFunction(pyOpContainer.getPyFuncCall());
        }
        // Add runtime attributes
        chainBuilder.setDataExchangeMode(dataExchangeMode);
        // The working_dir property is set only when a directory is given.
        if (workingDir != null) {
            chainBuilder.addDataExchangeProperty("working_dir", workingDir.toAbsolutePath().toString());
        }
        // Each call draws a new long from the process's random generator, so every built chain
        // carries its own initial seed.
        chainBuilder.addEnvironmentProperty("initial_random_seed",
                                            String.valueOf(RandomGenerator.getRandomGenerator(chain.getCurrentOperator().getProcess(), -1).nextLong()));

        return chainBuilder.build();
    }

    /**
     * @param pyOp
     *         the operator whose parameters are checked
     * @return {@code true} if the Python operator <pre>pyOp</pre> uses macros in its parameters
     */
    public static boolean usesMacros(final Operator pyOp) throws UndefinedParameterError {
        // A parameter counts as using macros when its raw stored value differs from the resolved
        // string. For example, "%{n}_x" resolving to "5_x" returns true. Unset parameters with a
        // null raw value never count.
        ValidationUtilV2.requireNonNull(pyOp, "pyOp");
        try {
            for (ParameterType parameterType : pyOp.getParameterTypes()) {
                String beforeMacros = pyOp.getParameters().getParameter(parameterType.getKey());
                String afterMacros = pyOp.getParameterAsString(parameterType.getKey());
                if (beforeMacros != null && !beforeMacros.equals(afterMacros)) {
                    return true;
                }
            }
            return false;
        } catch (UndefinedParameterError e) {
            // The operator is attached so the error names the operator whose parameter was
            // undefined.
            e.setOperator(pyOp);
            throw e;
        }
    }

    /**
     * Takes an arbitrary python function and extracts all expected output information using the metadata provided
     * in the {@link PythonFunctionCall}.
     *
     * @param pyFuncCall the python function
     *
     * @return ordered list of variable names expected to be returned by the Python script.
     */
    public static List<ScriptOutput> createScriptOutputs(final PythonFunctionCall pyFuncCall) {
        ValidationUtilV2.requireNonNull(pyFuncCall, "pyFuncCall");
        List<ScriptOutput> outputs = new ArrayList<>();
        // One ScriptOutput is created per declared output, in the order the function call lists
        // them.
        for (PythonFunctionOutput argOut : pyFuncCall.getOutputs()) {
            outputs.add(new ScriptOutput(argOut.getName(), argOut.getTarget(), argOut.getDataType(), argOut.getDataClass(), argOut.isCollection()));
        }
        return outputs;
    }

    /**
     * @return the log level to use for INFO log messages about the Python operator execution
     */
    public static Level getPythonOperatorLogLevel() {
        // OPERATOR and ALL promote operator messages to INFO, and every other mode keeps them at
        // FINE.
        switch (PythonSDKSettings.getDebugMode()) {
            case OPERATOR:
            case ALL:
                return Level.INFO;
            default:
                return Level.FINE;
        }
    }

    /**
     * @return the log level to use for INFO log messages from the Python script executing
     */
    public static Level getPythonScriptLogLevel() {
        // Only ALL promotes script output to INFO.
        switch (PythonSDKSettings.getDebugMode()) {
            case ALL:
                return Level.INFO;
            default:
                return Level.FINE;
        }
    }

    /**
     * Each zip entry is copied into its own byte array before loading, so the loader gets a stream
     * that ends with that entry and can read it to the end or close it without affecting the zip
     * stream. Elements keep the order of the entries. An empty zip yields an empty collection, and
     * a null returned by the loader is added as is.
     */
    private static <T extends IOObject> IOObjectCollection<T> loadCollectionFromStream(final PythonOperator pyOp,
                                                                                       final InputStream is,
                                                                                       final ScriptOutput scriptOutput,
                                                                                       final ObjectLoaderFunction<T> objectLoader) throws UserError {
        ValidationUtilV2.requireNonNull(pyOp, "pyOp");
        ValidationUtilV2.requireNonNull(is, "is");

        IOObjectCollection<T> collection = new IOObjectCollection<>();
        try (ZipInputStream zis = new ZipInputStream(is)) {
            while (zis.getNextEntry() != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                zis.transferTo(buffer);
                T object = objectLoader.apply(pyOp, new ByteArrayInputStream(buffer.toByteArray()), scriptOutput);
                collection.add(object);
                zis.closeEntry();
            }
        } catch (IOException e) {
            throw new UserError(pyOp, e, "pel.operator.load_collection");
        }
        return collection;
    }

    /**
     * Creates an {@link IOTable} from the given stream.
     * The {@code is} is expected to be an RMHDF5Table file.
     *
     * @param pyOp
     *         the currently running {@link PythonOperator}
     * @param is
     *         the input stream to load from
     * @param scriptOutput
     *         the script output variable from the Python script
     * @return the generated {@link IOTable}
     * @throws UserError
     *         if loading the data set from the input stream was not successful
     */
    private static IOTable loadDataFromStream(final PythonOperator pyOp, final InputStream is, final ScriptOutput scriptOutput) throws UserError {
        // The HDF5 reader needs a file path, so the stream is first written to a temporary file.
        // That file is deleted in the finally block whether reading succeeded or failed.
        ValidationUtilV2.requireNonNull(pyOp, "pyOp");
        ValidationUtilV2.requireNonNull(is, "is");

        Path tablePath = null;
        try {
            tablePath = TempFileTools.createTempFile("pyscript_table", ".rmhdf5table");
            OutputStream os = Files.newOutputStream(tablePath);
            IOTools.copyStreamSynchronously(is, os, true);

            // The table is read with the single shared sequential context.
            return Hdf5TableReader.read(tablePath, sequentialContext);
        } catch (Exception e) {
            throw new UserError(pyOp, e, "pel.operator.load_hdf5");
        } finally {
            if (tablePath != null) {
                FileUtils.deleteQuietly(tablePath.toFile()); // cleanup, read complete
            }
        }
    }

    /**
     * Creates an {@link FileObject} from the given {@link InputStream}
     *
     * @param pyOp
     *         the currently running {@link PythonOperator}
     * @param is
     *         the input stream to load from
     * @param scriptOutput
     *         the script output variable from the Python script
     * @return the generated {@link FileObject}
     * @throws UserError
     *         if loading the data from the input stream was not successful
     */
    private static FileObject loadFileFromStream(final PythonOperator pyOp,
                                                 final InputStream is,
                                                 final ScriptOutput scriptOutput)
        throws UserError {
        ValidationUtilV2.requireNonNull(pyOp, "pyOp");
        ValidationUtilV2.requireNonNull(is, "is");

        try {
            // The whole stream is read into memory.
            return new BufferedFileObject(IOUtils.toByteArray(is));
        } catch (Exception e) {
            throw new UserError(pyOp, e, "pel.operator.load_file");
        }
    }

    /**
     * Creates a {@link SerializablePythonIOObject} from given args.
     *
     * @param pyOp
     *         the currently running {@link PythonOperator}
     * @param is
     *         the input stream to load from
     * @param scriptOutput
     *         the script output variable from the Python script
     * @return {@link SerializablePythonIOObject}
     * @throws UserError
     *         if loading the data from the input stream was not successful
     */
    private static SerializablePythonIOObject loadPythonObjectFromStream(PythonOperator pyOp,
                                                                         final InputStream is,
                                                                         final ScriptOutput scriptOutput)
        throws UserError {
        ValidationUtilV2.requireNonNull(pyOp, "pyOp");
        ValidationUtilV2.requireNonNull(is, "is");
        try {
            // The object keeps the data class name, the class the extension registered under that
            // name, and the payload decoded from UTF-8 bytes to text. It also records the
            // extension's name and the provider version.
            return new SerializablePythonIOObject(scriptOutput.getDataClass(), pyOp.getPythonOperatorDescription().getExtension().getSerializableDataClasses()
                    .get(scriptOutput.getDataClass()), new String(is.readAllBytes(), StandardCharsets.UTF_8),
                    pyOp.getPythonOperatorDescription().getExtension().getName(), pyOp.getPythonOperatorDescription().getProvider().getVersion());
        } catch (Exception e) {
            // Failures use the same message key as file loading.
            throw new UserError(pyOp, e, "pel.operator.load_file");
        }
    }

    /**
     * Creates a function that creates arguments to pass on to the {@code Wrapper} Python module.
     *
     * @param communicationMode
     *         the used modus operandi
     * @return the function that provides the required arguments necessary to run the script
     * @throws PythonSDKException
     *         if the designated {@code communicationMode} is not implemented
     */
    private static FunctionWithThrowable<Path, List<String>, PythonSDKException> createArgProvider(final CommunicationMode communicationMode)
        throws PythonSDKException {
        // The arguments are built once, when the script is defined. The returned function ignores
        // the working directory and hands out a fresh copy on each call. For example, debug mode
        // ALL with CMD_V1 gives --verbose, --temp-dir <temp dir>, --file, ./inputs/args.json.
        List<String> args = new ArrayList<>();
        if (PythonSDKSettings.getDebugMode() == PythonDebugMode.ALL) {
            args.add("--verbose");
        }
        args.add("--temp-dir");
        args.add(FileTools.getTempDirectory().toAbsolutePath().toString());
        switch (communicationMode) {
            case WEB_SOCKET_V1:
                args.add("--client");
                args.add("rmx_pel");
                args.add("--pw");
                // A new random UUID is generated each time a script is defined, so no two
                // submissions share a password.
                args.add(UUID.randomUUID().toString());
                break;
            case CMD_V1:
                args.add("--file");
                // This relative path has to match where the "args.json" input provider is placed
                // under the working directory.
                args.add("./inputs/args.json");
                break;
            default:
                // An unknown mode fails here, while the script is being defined, not later during
                // submission.
                throw new PythonSDKException("BUG: Unknown OperationMode encountered: " + communicationMode);
        }
        return workingDir -> new ArrayList<>(args);
    }

    /**
     * Creates a function that fetches the {@code Wrapper} source scripts necessary to run the given operator
     * chain.
     *
     * @param communicationMode
     *         the used modus operandi
     * @return the function that provides the required source scripts
     */
    private static FunctionWithThrowable<Path, List<PythonStreamProvider>, Exception> createSourceProviders(final CommunicationMode communicationMode) {
        // The switch has no default, so any other mode would yield an empty list.
        // createArgProvider rejects such modes first, because Java evaluates the constructor
        // arguments in runPythonWrapper from left to right.
        return inputsDir -> {
            List<PythonStreamProvider> sourceProviders = new ArrayList<>();
            switch (communicationMode) {
                case WEB_SOCKET_V1:
                    addSourcesForWebSocketV1(sourceProviders);
                    break;
                case CMD_V1:
                    addSourcesForCMDV1(sourceProviders);
                    break;
            }
            return sourceProviders;
        };
    }

    /**
     * Creates a function that retrieves all {@link InputStream}s necessary to run the given operator chain.
     *
     * @param pythonChain
     *         the chain of Python operators to run
     * @param dataExchangeMode
     *         mode for data exchange between RM and Python
     * @return the function that retrieves all input streams
     */
    private static FunctionWithThrowable<Path, List<PythonStreamProvider>, Exception> createInputProvidersFunction(final PythonOperatorChain pythonChain,
                                                                                                                   final DataExchangeMode dataExchangeMode) {
        // This runs only once the inputs directory is known. The working directory handed to
        // Python is that directory's parent. Port values are checked here, so a missing or
        // mistyped input fails while inputs are prepared.
        return inputsDir -> {
            List<PythonStreamProvider> inputProviders = new ArrayList<>();

            //add the arguments as first input
            PythonFunctionChain pythonFunctionChain = createPythonFunctionChain(pythonChain, inputsDir.getParent(), dataExchangeMode);
            // args.json is always the first input. The chain is built now, but it is serialised
            // only when the stream is opened.
            inputProviders.add(new PythonInputProvider("args.json", () -> new StringInputStream(MAPPER.writeValueAsString(pythonFunctionChain))));

            //add all the inputs
            for (PythonOperatorContainer pyOpContainer : pythonChain.getPythonOperatorContainers()) {
                PythonOperator pyOp = pyOpContainer.getPyOp();

                for (PythonFunctionInput functionInputs : pyOpContainer.getPyFuncCall().getInputs()) {
                    // The input port is found by the function input's name. The input's value is
                    // used as the file name on the Python side.
                    InputPort inPort = pyOp.getInputPorts().getPortByName(functionInputs.getName());
                    switch (functionInputs.getDataType()) {
                        case DATAFRAME:
                            // DATAFRAME inputs are written into the inputs directory right away
                            // rather than added as stream providers. FILE and SERIALIZABLE_OBJECT
                            // inputs are streamed on demand, and any other type is not passed on.
                            writeDataTableDirectly(pyOp,
                                                   inPort,
                                                   String.valueOf(functionInputs.getValue()),
                                                   functionInputs.isCollection(),
                                                   inputsDir);
                            break;
                        case FILE:
                            inputProviders.add(getPythonStreamProvider(pyOp,
                                                                       inPort,
                                                                       String.valueOf(functionInputs.getValue()),
                                                                       functionInputs.isCollection(),
                                                                       FileObject.class,
                                                                       FileObject::openStream));
                            break;
                        case SERIALIZABLE_OBJECT:
                            inputProviders.add(getPythonStreamProvider(pyOp,
                                                                       inPort,
                                                                       String.valueOf(functionInputs.getValue()),
                                                                       functionInputs.isCollection(),
                                                                       SerializablePythonIOObject.class,
                                                                       object -> new ByteArrayInputStream(object.getJson().getBytes(StandardCharsets.UTF_8))));
                            break;
                        default:
                            // other data types are not passed on
                            break;
                    }
                }
            }
            return inputProviders;
        };
    }

    private static void writeDataTableDirectly(final PythonOperator pyOp,
                                               final InputPort inPort,
                                               final String inputName,
                                               final boolean isCollection,
                                               final Path inputsDir)
            throws IOException, UserError {
        if (isCollection) {
            IOObjectCollection<?> collection = inPort.getDataAsOrNull(IOObjectCollection.class);
            checkInputPortValue(pyOp, inPort, collection, IOObjectCollection.class);
            // The temporary folder is named after the input name up to its first dot, so
            // "data.zip" gives "temp_data". A name with no dot is used whole.
            Path tempFolder = inputsDir.resolve("temp_" + inputName.split("\\.")[0]);
            Files.createDirectories(tempFolder);
            int counter = 0;
            try {
                for (IOObject object : collection.getObjects()) {
                    checkInputPortValue(pyOp, inPort, object, IOObject.class);
                    IOTable table;
                    if (object instanceof IOTable) {
                        table = (IOTable) object;
                    } else if (AtPortConverter.isConvertible(object.getClass(), IOTable.class)) {
                        table = (IOTable) AtPortConverter.convert(object, inPort);
                    } else {
                        throw new UserError(pyOp, "150", inPort.getRawData().getClass(), inPort.getName());
                    }
                    // Each table gets its own file, input_0.rmhdf5table, input_1.rmhdf5table and
                    // so on, which become the zip entry names.
                    new IOTableHdf5Writer(table).write(tempFolder.resolve(String.format("input_%d.rmhdf5table", counter++)));
                }
                // wrap written data into a zip file
                try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(inputsDir.resolve(inputName)));
                     DirectoryStream<Path> directoryStream = Files.newDirectoryStream(tempFolder)) {
                    for (Path file : directoryStream) {
                        if (!Files.isRegularFile(file)) {
                            continue;
                        }
                        ZipEntry zipEntry = new ZipEntry(file.getFileName().toString());
                        zipOut.putNextEntry(zipEntry);
                        Files.copy(file, zipOut);
                        zipOut.closeEntry();
                    }
                }

            } finally {
                // The temporary folder is removed whether or not writing succeeded. Only the zip
                // at inputName stays in the inputs directory.
                FileUtils.deleteQuietly(tempFolder.toFile());
            }
        } else {
            IOTable table = inPort.getDataAsOrNull(IOTable.class);
            checkInputPortValue(pyOp, inPort, table, IOTable.class);
            new IOTableHdf5Writer(table).write(inputsDir.resolve(inputName));
        }
    }

    private static <T extends IOObject> PythonStreamProvider getPythonStreamProvider(final PythonOperator pyOp,
                                                                                     final InputPort inPort,
                                                                                     final String inputName,
                                                                                     final boolean isCollection,
                                                                                     final Class<T> type,
                                                                                     final ObjectWriterFunction<T> objectWriterFunction) throws UserError {
        if (isCollection) {
            IOObjectCollection<?> collection = inPort.getDataAsOrNull(IOObjectCollection.class);
            checkInputPortValue(pyOp, inPort, collection, IOObjectCollection.class);
            List<Callable<InputStream>> isProviders = new ArrayList<>();
            for (Object object : collection.getObjects()) {
                checkInputPortValue(pyOp, inPort, object, type);
                // Each element gets its own callable, so its stream is opened only when the Python
                // side reads it.
                isProviders.add(() -> objectWriterFunction.apply(type.cast(object)));
            }
            return new PythonInputCollectionProvider(inputName, isProviders);
        } else {
            T object = inPort.getDataAsOrNull(type);
            checkInputPortValue(pyOp, inPort, object, type);
            // The value is checked now, but its stream is opened lazily.
            return new PythonInputProvider(inputName, () -> objectWriterFunction.apply(object));
        }
    }

    private static void checkInputPortValue(PythonOperator pyOp, InputPort inPort, Object value, Class<? extends IOObject> expectedType) throws UserError {
        // Null fails isInstance just like a wrong type. The two cases are told apart by whether
        // the port holds raw data at all, and only the second one reports the actual class.
        if (!expectedType.isInstance(value)) {
            if (inPort.getRawData() == null) {
                throw new UserError(pyOp, "149", inPort.getName());
            } else {
                throw new UserError(pyOp, "150", inPort.getRawData().getClass(), inPort.getName());
            }
        }
    }

    /**
     * Selects the best {@link CommunicationMode} based on the supported modes of the given {@link PythonDistribution},
     * or a global override from {@link PythonSDKSettings#getGlobalCommunicationModeOverride()}.
     *
     * @param pyDistRef
     *         the reference to the {@link PythonDistribution} to run
     * @return the {@link CommunicationMode} to use
     * @throws PythonSDKException
     *         if the {@link PythonDistribution} is unsupported
     */
    private static CommunicationMode selectCommunicationMode(final PythonDistributionReference pyDistRef) throws PythonSDKException {

        // A global override wins even if the distribution does not list that mode.
        CommunicationMode override = PythonSDKSettings.getGlobalCommunicationModeOverride();
        if (override != null) {
            LogService.getRoot().log(Level.INFO, () -> String.format("Using global communication mode override: %s", override));
            return override;
        }

        Set<CommunicationMode> supportedCommunicationModes = PythonDistributionTools.getSupportedCommunicationModes(pyDistRef.getSupportedCapabilities());

        CommunicationMode selectedMode;
        // WEB_SOCKET_V1 is preferred over CMD_V1 whenever both are supported.
        if (supportedCommunicationModes.contains(CommunicationMode.WEB_SOCKET_V1)) {
            selectedMode = CommunicationMode.WEB_SOCKET_V1;
        } else if (supportedCommunicationModes.contains(CommunicationMode.CMD_V1)) {
            selectedMode = CommunicationMode.CMD_V1;
        } else {
            throw new PythonDistributionUnsupportedException("Python Distribution is not capable of any supported communication mode",
                                                             pyDistRef.getDist());
        }

        LogService.getRoot().log(Level.FINE, () -> String.format("Using best communication mode: %s", selectedMode));
        return selectedMode;
    }

    /**
     * Selects the best {@link DataExchangeMode} based on the supported modes of the given {@link PythonDistribution},
     * or a global override from {@link PythonSDKSettings#getGlobalDataExchangeModeOverride()}.
     *
     * @param pyDistRef
     *         the reference to the {@link PythonDistribution} to run
     * @return the {@link DataExchangeMode} to use
     * @throws PythonSDKException
     *         if the {@link PythonDistribution} is unsupported
     */
    private static DataExchangeMode selectDataExchangeMode(final PythonDistributionReference pyDistRef) throws PythonSDKException {

        // A global override wins even if the distribution does not list that mode.
        DataExchangeMode override = PythonSDKSettings.getGlobalDataExchangeModeOverride();
        if (override != null) {
            LogService.getRoot().log(Level.INFO, () -> String.format("Using global data exchange mode override: %s", override));
            return override;
        }

        Set<DataExchangeMode> supportedDataExchangeModes = PythonDistributionTools.getSupportedDataExchangeModes(pyDistRef);

        DataExchangeMode selectedMode;
        // FILE_SYSTEM is the only mode that can be selected. An empty set falls back to it with a
        // warning, and a non-empty set without it throws.
        if (supportedDataExchangeModes.contains(DataExchangeMode.FILE_SYSTEM)) {
            selectedMode = DataExchangeMode.FILE_SYSTEM;
        } else if (supportedDataExchangeModes.isEmpty()) {
            LogService.getRoot().log(Level.WARNING, () -> String.format("No supported data exchange modes found for %s, will use fallback LOCAL_FILES", pyDistRef.getDist().toDistributionString()));
            selectedMode = DataExchangeMode.FILE_SYSTEM;
        } else {
            throw new PythonSDKException("BUG: Unknown DataExchangeMode encountered: " + supportedDataExchangeModes);
        }

        LogService.getRoot().log(Level.FINE, () -> String.format("Using best data exchange mode: %s", selectedMode));
        return selectedMode;
    }

    /**
     * Helper method to add all needed source scripts for the {@link CommunicationMode#WEB_SOCKET_V1} to the list.
     *
     * @param list
     *         the list to add the sources
     */
    private static void addSourcesForWebSocketV1(final List<PythonStreamProvider> list) {
        // The first argument is the relative path each file gets on the Python side. Resources are
        // opened only when the provider is read. This set adds start_ws_server.py and the
        // websocket package and cache module to the shared pew modules.
        list.add(new PythonSourceProvider("start_ws_server.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/start_ws_server.py")));
        list.add(new PythonSourceProvider("pew/__init__.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/__init__.py")));
        list.add(new PythonSourceProvider("pew/io/__init__.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/__init__.py")));
        list.add(new PythonSourceProvider("pew/io/_types.py", () ->
                                                  PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/_types.py")));
        list.add(new PythonSourceProvider("pew/io/conversion.py", () ->
                                                  PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/conversion.py")));
        list.add(new PythonSourceProvider("pew/io/data_exchange.py", () ->
                                                  PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/data_exchange.py")));
        list.add(new PythonSourceProvider("pew/util/__init__.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/util/__init__.py")));
        list.add(new PythonSourceProvider("pew/wrapper/__init__.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/wrapper/__init__.py")));
        list.add(new PythonSourceProvider("pew/wrapper/wrapper.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/wrapper/wrapper.py")));
        list.add(new PythonSourceProvider("pew/wrapper/wrapper_json_parser.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/wrapper/wrapper_json_parser.py")));
        list.add(new PythonSourceProvider("pew/websocket/__init__.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/websocket/__init__.py")));
        list.add(new PythonSourceProvider("pew/websocket/dto.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/websocket/dto.py")));
        list.add(new PythonSourceProvider("pew/websocket/_core.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/websocket/_core.py")));
        list.add(new PythonSourceProvider("pew/websocket/handler.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/websocket/handler.py")));
        list.add(new PythonSourceProvider("pew/io/cache.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/cache.py")));
    }

    /**
     * Helper method to add all needed source scripts for the {@link CommunicationMode#CMD_V1} to the list.
     *
     * @param list
     *         the list to add the sources
     */
    private static void addSourcesForCMDV1(final List<PythonStreamProvider> list) {
        // CMD_V1 starts from run.py and needs only the shared pew modules, without the websocket
        // package or the cache module.
        list.add(new PythonSourceProvider("run.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/run.py")));
        list.add(new PythonSourceProvider("pew/__init__.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/__init__.py")));
        list.add(new PythonSourceProvider("pew/io/__init__.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/__init__.py")));
        list.add(new PythonSourceProvider("pew/io/_types.py", () ->
                                                  PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/_types.py")));
        list.add(new PythonSourceProvider("pew/io/conversion.py", () ->
                                                  PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/conversion.py")));
        list.add(new PythonSourceProvider("pew/io/data_exchange.py", () ->
                                                  PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/data_exchange.py")));
        list.add(new PythonSourceProvider("pew/util/__init__.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/util/__init__.py")));
        list.add(new PythonSourceProvider("pew/wrapper/__init__.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/wrapper/__init__.py")));
        list.add(new PythonSourceProvider("pew/wrapper/wrapper.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/wrapper/wrapper.py")));
        list.add(new PythonSourceProvider("pew/wrapper/wrapper_json_parser.py", () ->
                PythonOperatorChainTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/wrapper/wrapper_json_parser.py")));
    }

    /**
     * Helper method to check if the given {@link CommunicationMode} supports status callbacks.
     *
     * @param mode
     *         the {@link CommunicationMode} to check
     * @return {@code true} if the {@code mode} supports status callbacks
     */
    private static boolean supportsProgressCallback(final CommunicationMode mode) {
        // all but CMD support progress callback
        return mode != CommunicationMode.CMD_V1;
    }


    private PythonOperatorChainTools() {
        // utility class, not to be instantiated
    }

    /**
     * Static fields initialise in textual order, but this one is read only inside method bodies,
     * so it is set before any method uses it.
     */
    private static final Context sequentialContext = new SequentialContext();

    /**
     * Used both for single outputs and for each entry of a collection zip.
     */
    @FunctionalInterface
    public interface ObjectLoaderFunction<T extends IOObject> {

        /**
         * Loads the data sets from the given stream.
         *
         * @param pyOp
         *         the currently running {@link PythonOperator}
         * @param is
         *         the stream to load from
         * @param scriptOutput
         *         the script output variable from the Python script
         * @return the loaded object; may be {@code null}
         * @throws UserError
         *         if loading the data set was not successful
         */
        T apply(PythonOperator pyOp, InputStream is, ScriptOutput scriptOutput) throws UserError;
    }

    /**
     * Invoked only when the Python side opens the input stream, not when the provider is created.
     */
    @FunctionalInterface
    public interface ObjectWriterFunction<T extends IOObject> {

        /**
         * Returns the input stream that allows reading an {@link IOObject} that is prepared to be wrapper ready.
         * @param object
         *         the object to wrap
         * @return the stream from which the data can be read
         * @throws OperatorException
         *         if anything went wrong while supplying this stream.
         */
        InputStream apply(T object) throws OperatorException;
    }


}
