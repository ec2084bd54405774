/*
 * Runs one Python-backed operator from start to finish. It turns the operator's connection,
 * parameters and input ports into a function call and serializes that call as a JSON chain. It
 * submits the chain, the wrapper's Python sources and the input data to a registered Python
 * distribution, waits for the script to finish, and loads the returned streams back onto the
 * output ports. executePythonOperator drives the sequence in a fixed order: build the call, map
 * output ids back to ports, build the result handler, submit, await, then deliver. The only shared
 * state is the JSON mapper, the log consumers, one sequential context for table reads, and the set
 * of root processes that already have a keep-alive cleanup listener.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.distribution.PythonDistributionStatus;
import com.lanveto.ai.pel.loader.model.ExpectedInput;
import com.lanveto.ai.pel.loader.model.ExpectedOutput;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionCall;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionCallBuilder;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionChain;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionChainBuilder;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionInput;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionOutput;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionSourceType;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionTargetType;
import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.lanveto.ai.pel.python.bridge.PythonBridge;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotReadyException;
import com.lanveto.ai.pel.python.exception.PythonDistributionUnsupportedException;
import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.exception.PythonScriptProcessingException;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.exception.PythonScriptStoppedException;
import com.lanveto.ai.pel.python.script.InputStreamToByteBufferProv;
import com.lanveto.ai.pel.python.script.PythonContentProvider;
import com.lanveto.ai.pel.python.script.PythonInputCollectionProvider;
import com.lanveto.ai.pel.python.script.PythonInputProvider;
import com.lanveto.ai.pel.python.script.PythonOperatorScript;
import com.lanveto.ai.pel.python.script.PythonSourceProvider;
import com.lanveto.ai.pel.python.script.ResourceProvider;
import com.lanveto.ai.pel.python.script.SingletonProv;
import com.lanveto.ai.pel.python.script.StringToByteBufferProv;
import com.lanveto.ai.pel.python.script.TableToByteBufferProv;
import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.lanveto.ai.pel.python.script.result.SubmissionResult;
import com.lanveto.ai.pel.python.settings.PythonDebugMode;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.server.WebsocketService;
import com.lanveto.ai.pel.util.FileTools;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.ProcessStateListener;
import com.solrevex.ProcessStoppedListener;
import com.solrevex.adaption.belt.AtPortConverter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.beltarrowconverter.BeltFromArrowReader;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttributeSubset;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProcessTools;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.IOUtils;

/**
 * Helper class to manage calling Python functions in the context of actual Python
 * {@link Operator} operators.
 *
 */
public enum PythonOperatorExecutionTools {
	/**
	 * The enum declares no constants, so it can never be instantiated and only holds static
	 * helpers.
	 */
	;

	@SuppressWarnings("SpellCheckingInspection")
	public static final String WRAPPER_OUTPUT_DIR = "outputs";

	/**
	 * Serializes the function chain into the text that becomes the args.json input for the Python
	 * side.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * The log level is looked up again for every line, so a change to the debug mode setting
	 * applies to the next line of script output.
	 */
	private static final Consumer<String> LOG_CONSUMER = s ->
			LogService.getRoot().log(getPythonScriptLogLevel(), "Python script: " + s);
	/**
	 * Error lines from the script are always logged at WARNING, whatever the debug mode is.
	 */
	private static final Consumer<String> ERR_CONSUMER = s ->
			LogService.getRoot().log(Level.WARNING, "Python error: " + s);
	/**
	 * Root process ids that already have a stop listener registered; only accessed while holding
	 * the class lock, as in the synchronized initCleanUp.
	 */
	private static final Set<String> processesWithCleanup = new HashSet<>();
	/**
	 * One context is reused for every table read in loadDataFromStream, instead of creating one
	 * per output.
	 */
	private static final Context sequentialContext = new SequentialContext();

	/**
	 * The call must be built before the id map and the result handler, because the handler finds
	 * each script output's port through the ids that the call declared. When the process is
	 * stopped, awaitResult returns null and nothing is delivered.
	 */
	public static void executePythonOperator(PythonOperator pyOp) throws OperatorException {
		LogService.getRoot().log(getPythonOperatorLogLevel(), () -> "Python: Running operator '" + pyOp.getName() + "'");
		int applyCount = pyOp.getApplyCount();
		String pyOpId = pyOp.getOpId();
		// Ids are unique per run of an operator. For example, operator id 'op1', apply count 3 and
		// output 'result' give 'op1_3_result'. The apply count keeps the ids of repeated
		// executions apart.
		Function<ExpectedOutput, String> idFunction = expectedOutput ->
				String.format("%s_%d_%s", pyOpId, applyCount, expectedOutput.getName());

		PythonFunctionCall functionCall = createFunctionCall(pyOp, idFunction);
		// Reverse map from output id to port name. It covers all declared outputs, including
		// unconnected ones that the call never requests.
		Map<String, String> idToOutputPort = new HashMap<>();
		for (ExpectedOutput expectedOutput : pyOp.getPythonOperatorDescription().getExpectedOutputs()) {
			idToOutputPort.put(idFunction.apply(expectedOutput), expectedOutput.getName());
		}

		PythonResultHandler resultHandler = createResultHandler(pyOp, functionCall, idToOutputPort);

		// awaitResult throws for a non-zero exit code, so a non-null result here always comes from
		// a zero exit.
		PythonScriptResult result = awaitResult(pyOp, runPythonWrapper(pyOp, functionCall,
				resultHandler.getAllExpectedOutputs()));

		if (result != null) { // result will be null if the process gets stopped
			try {
				if (result.isSuccess()) {
					// Outputs are delivered only on success, and the result is closed in both
					// cases so its streams are released even if delivery throws.
					resultHandler.deliverOutputs();
				}
			} finally {
				result.close();
			}
		}
	}

	/**
	 * Determines the log level for messages directly originating from the {@link PythonOperator} class itself
	 */
	public static Level getPythonOperatorLogLevel() {
		// Operator messages appear at INFO in the OPERATOR and ALL debug modes, and at FINE in any
		// other mode.
		return switch (PythonSDKSettings.getDebugMode()) {
			case OPERATOR, ALL -> Level.INFO;
			default -> Level.FINE;
		};
	}

	/**
	 * Determines the log level for messages from the Python script output itself
	 */
	public static Level getPythonScriptLogLevel() {
		// Script output is logged at INFO only in ALL, at FINE in OPERATOR, and at FINER
		// otherwise, so it is loudest when full debugging is on.
		return switch (PythonSDKSettings.getDebugMode()) {
			case OPERATOR -> Level.FINE;
			case ALL -> Level.INFO;
			default -> Level.FINER;
		};
	}

	/**
	 * Picks a stream loader by the requested IOObject class, then reads either every stream into a
	 * collection or only the first stream for a single port. An unrecognized class logs and
	 * returns null. So does a single port whose provider yields no stream, and the caller then
	 * delivers that null to the port.
	 */
	private static IOObject loadResultValueFromStream(PythonOperator pyOp,
	                                                  ResourceProvider<InputStream, IOException> prov,
	                                                  ScriptOutput scriptOutput,
	                                                  Class<? extends IOObject> ioType)
			throws IOException, UserError {
		ObjectLoaderFunction<? extends IOObject> objectLoader;
		if (ioType.equals(IOTable.class)) {
			objectLoader = PythonOperatorExecutionTools::loadDataFromStream;
		} else if (ioType.equals(FileObject.class)) {
			objectLoader = PythonOperatorExecutionTools::loadFileFromStream;
		} else if (ioType.equals(SerializablePythonIOObject.class)) {
			objectLoader = PythonOperatorExecutionTools::loadPythonObjectFromStream;
		} else {
			LogService.getRoot().log(Level.SEVERE, () -> String.format("BUG: Unexpected data type at port: %s", scriptOutput.getDataType()));
			return null;
		}
		if (scriptOutput.isCollection()) {
			return loadCollectionFromStream(pyOp, prov, scriptOutput, objectLoader);
		} else if (prov.hasNext()) {
			try (InputStream s = prov.next()) {
				// A second element at a non-collection port does not fail the run. The first
				// stream is loaded, the rest are left unread, and a warning names the port.
				if (prov.hasNext()) {
					LogService.getRoot().log(Level.WARNING, () -> String.format("Collection delivered at port: %s. Using first element as fallback.", scriptOutput.getName()));
				}
				return objectLoader.apply(pyOp, s, scriptOutput);
			}
		}
		return null; // return null if no items are present for singular port to remove data from port
	}

	/**
	 * Creates a function chain for this operator
	 *
	 * @return a non-null function chain
	 */
	private static PythonFunctionChain createPythonFunctionChain(PythonOperator pyOp,
	                                                             PythonFunctionCall functionCall,
	                                                             Path workingDir,
	                                                             DataExchangeMode dataExchangeMode) {
		// The chain always holds exactly this one function call plus its exchange and environment
		// properties.
		ValidationUtilV2.requireNonNull(pyOp, "pyOp");
		PythonFunctionChainBuilder chainBuilder = new PythonFunctionChainBuilder();
		chainBuilder.addFunction(functionCall);
		chainBuilder.setDataExchangeMode(dataExchangeMode);
		// workingDir is null when the bridge supplies no inputs directory, and the Python side
		// then receives no working_dir property.
		if (workingDir != null) {
			chainBuilder.addDataExchangeProperty("working_dir", workingDir.toAbsolutePath().toString());
		}
		// Remote sources are added only when data travels over the network; other exchange modes
		// omit them.
		if (DataExchangeMode.NETWORK == dataExchangeMode) {
			chainBuilder.addDataExchangeProperty("remote_sources", WebsocketService.INSTANCE.getRemoteSources());
		}
		// The initial seed is drawn from the random generator that the platform returns for the
		// operator's process, and Python receives it as a string.
		chainBuilder.addEnvironmentProperty("initial_random_seed", String.valueOf(RandomGenerator.getRandomGenerator(pyOp.getProcess(), -1).nextLong()));
		return chainBuilder.build();
	}

	/**
	 * Runs the Python wrapper by submitting the respective script and arguments to the Python process.
	 *
	 * @return A future that resolves to the result of the parent script, once it's finished running;
	 * could be exceptionally completed with:
	 * #see {@link PythonScriptProcessingException} when the result processing failed with an exception
	 * #see {@link PythonScriptRunnerException} when the script runner ran into an issue before finishing execution
	 */
	private static SubmissionResult runPythonWrapper(PythonOperator pyOp, PythonFunctionCall functionCall,
	                                                 List<ScriptOutput> expectedOutputs)
			throws OperatorException {
		// Failures become user errors. A distribution that is not ready, or that supports no
		// usable communication mode, gets its own message. An OperatorException raised in the try
		// block is rethrown unchanged, and any other exception becomes a preparation error.
		ValidationUtilV2.requireNonNull(pyOp, "pyOp");
		ValidationUtilV2.requireNonNull(expectedOutputs, "expectedOutputs");
		try {
			// The distribution first goes through the override check and must be registered. If no
			// reference can be found afterwards, it is reported as not ready.
			PythonDistribution pyDist = getCheckedPythonDistribution(pyOp.getPythonOperatorDescription()
					.getExtension()
					.getPythonDist());
			PythonDistributionReference pyDistRef = PythonDistributionHandler.INSTANCE.getDistributionReference(pyDist);
			if (pyDistRef == null) {
				throw new PythonDistributionNotReadyException("Distribution not found", pyDist);
			}

			// Both modes come from the capabilities the reference reports, unless a global
			// override is set. Together they decide which arguments, source files and chain
			// properties the script receives.
			CommunicationMode communicationMode = selectCommunicationMode(pyDistRef);
			DataExchangeMode dataExchangeMode = selectDataExchangeMode(pyDistRef);

			// Arguments, sources and inputs are passed as functions of a directory, so each is
			// produced only when the bridge calls it with that path. The arguments are evaluated
			// left to right, so an unknown communication mode fails in createArgProvider before
			// any source list is built.
			PythonOperatorScript pyScript = new PythonOperatorScript(pyOp.getName(),
					pyOp.getProcessUUID(),
					createArgProvider(communicationMode, PythonOperatorConnectionEncryptor.getSharedSecret(pyOp)),
					createSourceProviders(communicationMode),
					createInputProvidersFunction(pyOp, functionCall, dataExchangeMode),
					expectedOutputs, LOG_CONSUMER, ERR_CONSUMER);

			return PythonBridge.INSTANCE.submitScript(pyDist, pyScript, communicationMode, dataExchangeMode,
					Resources.getConcurrencyContext(pyOp));
		} catch (PythonDistributionNotReadyException e) {
			throw new UserError(pyOp, e, "pel.operator.script_submission_error");
		} catch (PythonDistributionUnsupportedException e) {
			throw new UserError(pyOp, e, "pel.operator.script_pydist_unsupported",
					e.getDist().toDistributionString());
		} catch (OperatorException e) {
			throw e; // rethrow to keep message
		} catch (Exception e) {
			throw new UserError(pyOp, e, "pel.operator.script_prep_error");
		}
	}

	private static PythonDistribution getCheckedPythonDistribution(PythonDistribution uncheckedDistribution)
			throws UserError {
		// After the override is applied, IN_REGISTRATION leads to a 'registering' error and any
		// other status except REGISTERED leads to a 'missing' error. These errors carry no
		// operator because none is passed in.
		PythonDistribution pyDist = PythonDistributionTools.checkPythonDistributionForOverride(uncheckedDistribution);
		boolean isRegistering = PythonDistributionHandler.INSTANCE.getDistributionStatus(pyDist)
				== PythonDistributionStatus.IN_REGISTRATION;
		boolean isRegistered = PythonDistributionHandler.INSTANCE.getDistributionStatus(pyDist)
				== PythonDistributionStatus.REGISTERED;
		if (isRegistering) {
			throw new UserError(null, "pel.operator.script_pydist_registering", pyDist.toDistributionString());
		} else if (!isRegistered) {
			throw new UserError(null, "pel.operator.script_pydist_missing", pyDist.toDistributionString());
		}
		return pyDist;
	}

	/**
	 * Creates a list of {@link ScriptOutput} for the provided {@link PythonFunctionCall}.
	 *
	 * @return a non-null list
	 */
	private static List<ScriptOutput> createScriptOutputs(PythonFunctionCall pyFuncCall) {
		// Creates one ScriptOutput per output of the call. Because addOutputForOutputPort skips
		// unconnected ports, only connected output ports appear in the list.
		ValidationUtilV2.requireNonNull(pyFuncCall, "pyFuncCall");
		List<ScriptOutput> outputs = new ArrayList<>();
		for (PythonFunctionOutput argOut : pyFuncCall.getOutputs()) {
			outputs.add(new ScriptOutput(argOut.getName(), argOut.getId(),
					argOut.getTarget(), argOut.getDataType(), argOut.getDataClass(), argOut.isCollection()));
		}
		return outputs;
	}

	private static void throwInputTypeError(Class<? extends IOObject> illegalType,
	                                        InputPort inPort, PythonOperator pyOp) throws UserError {
		// Error 150 names the type by its display name. This form is used for collections, where
		// the element class rather than a single object is wrong.
		throw new UserError(pyOp, "150", RendererService.getName(illegalType), inPort.getName());
	}

	private static void throwInputTypeError(IOObject illegalElement,
	                                        InputPort inPort, PythonOperator pyOp) throws UserError {
		// Same error code, but the offending object itself is reported.
		throw new UserError(pyOp, "150", illegalElement, inPort.getName());
	}

	/**
	 * Elements that cannot be sent are dropped with a warning instead of failing the run. A null
	 * element and a wrongly typed element get separate messages.
	 */
	private static void logIllegalCollectionElement(IOObject illegalElement, InputPort inputPort) {
		if (illegalElement == null) {
			LogService.getRoot().log(Level.WARNING,
					() -> String.format("Collection at port %s contains null element which will be ignored.",
							inputPort.getName()));
		} else {
			LogService.getRoot().log(Level.WARNING,
					() -> String.format("Collection at port %s contains element of unexpected type %s which will be ignored.",
							inputPort.getName(), RendererService.getName(illegalElement.getClass())));
		}
	}

	/**
	 * Compare two Python operators by their Python distribution
	 *
	 * @return True if their Python distributions attributes match
	 */
	private static boolean distributionsEqual(PythonOperator first, PythonOperator second) {
		// Compares the distributions of the two operators' extensions with
		// PythonDistribution.equals.
		return first.getPythonOperatorDescription().getExtension().getPythonDist()
				.equals(second.getPythonOperatorDescription().getExtension().getPythonDist());
	}

	/**
	 * Shared signature of the three stream loaders, so loadResultValueFromStream can pick one and
	 * use it for single and collection outputs alike.
	 */
	@FunctionalInterface
	private interface ObjectLoaderFunction<T extends IOObject> {
		T apply(PythonOperator pyOp, InputStream is, ScriptOutput scriptOutput) throws UserError;
	}

	private static <T extends IOObject> IOObjectCollection<T> loadCollectionFromStream(PythonOperator pyOp,
	                                                                                   ResourceProvider<InputStream, IOException> prov,
	                                                                                   ScriptOutput scriptOutput,
	                                                                                   ObjectLoaderFunction<T> objectLoader)
			throws UserError, IOException {
		// Each remaining stream becomes one element, in provider order. An IOException from
		// fetching or closing a stream is wrapped as a load_collection error, while a UserError
		// from the loader passes through unchanged. With no streams the result is an empty
		// collection, not null.
		ValidationUtilV2.requireNonNull(pyOp, "pyOp");
		ValidationUtilV2.requireNonNull(prov, "prov");
		IOObjectCollection<T> collection = new IOObjectCollection<>();
		while (prov.hasNext()) {
			try (InputStream s = prov.next()) {
				collection.add(objectLoader.apply(pyOp, s, scriptOutput));
			} catch (IOException e) {
				throw new UserError(pyOp, e, "pel.operator.load_collection");
			}
		}
		return collection;
	}

	private static IOTable loadDataFromStream(PythonOperator pyOp, InputStream is, ScriptOutput scriptOutput)
			throws UserError {
		// The reader turns the Arrow data in the stream into a table. Both read failures and
		// rejected content surface as the load_arrow error, carrying the underlying message.
		try (BeltFromArrowReader reader = new BeltFromArrowReader(is)) {
			return new IOTable(reader.read(sequentialContext));
		} catch (IOException | IllegalArgumentException e) {
			throw new UserError(pyOp, e, "pel.operator.load_arrow", e.getMessage());
		}
	}

	private static FileObject loadFileFromStream(PythonOperator pyOp, InputStream is, ScriptOutput scriptOutput)
			throws UserError {
		ValidationUtilV2.requireNonNull(pyOp, "pyOp");
		ValidationUtilV2.requireNonNull(is, "is");
		try {
			// The whole stream is copied into memory, so the file object no longer needs the
			// stream once it is closed.
			return new BufferedFileObject(IOUtils.toByteArray(is));
		} catch (Exception e) {
			throw new UserError(pyOp, e, "pel.operator.load_file");
		}
	}

	private static SerializablePythonIOObject loadPythonObjectFromStream(PythonOperator pyOp,
			InputStream is, ScriptOutput scriptOutput) throws UserError {
		ValidationUtilV2.requireNonNull(pyOp, "pyOp");
		ValidationUtilV2.requireNonNull(is, "is");
		try {
			// The stream is read completely as UTF-8 and kept as the object's JSON. The class
			// definition is looked up in the extension's serializable classes by the output's data
			// class name, and the extension name and the provider's version are stored with it.
			return new SerializablePythonIOObject(scriptOutput.getDataClass(),
					pyOp.getPythonOperatorDescription().getExtension().getSerializableDataClasses()
							.get(scriptOutput.getDataClass()),
					new String(is.readAllBytes(), StandardCharsets.UTF_8),
					pyOp.getPythonOperatorDescription().getExtension().getName(),
					pyOp.getPythonOperatorDescription().getProvider().getTechnicalVersion().getShortLongVersion());
		} catch (Exception e) {
			// Uses the same error key as the file loader.
			throw new UserError(pyOp, e, "pel.operator.load_file");
		}
	}

	/**
	 * Creates a function that returns the appropriate list of command line arguments for the given communication
	 * mode.
	 *
	 * @param communicationMode The communication mode to create the argument provider for
	 * @param sharedSecret      The shared secret to use in the websocket
	 * @return A function to provide the list of arguments
	 */
	private static FunctionWithThrowable<Path, List<String>, PythonSDKException> createArgProvider(CommunicationMode communicationMode,
	                                                                                               char[] sharedSecret)
			throws PythonSDKException {

		// The argument list is built once, when the provider is created. A mode other than the two
		// handled below therefore fails at this point, before the script is started.
		List<String> args = new ArrayList<>();
		if (PythonSDKSettings.getDebugMode() == PythonDebugMode.ALL) {
			args.add("--verbose");
		}
		args.add("--temp-dir");
		args.add(FileTools.getTempDirectory().toAbsolutePath().toString());
		args.add("--secret");
		// The secret is copied into a String because the argument list holds only strings.
		args.add(new String(sharedSecret));

		switch (communicationMode) {
			case WEB_SOCKET_V1 -> {
				args.add("--client");
				args.add("rmx_pel");
				args.add("--pw");
				// A new random password is made for every provider, and so for every submission.
				args.add(UUID.randomUUID().toString());
			}
			case CMD_V1 -> {
				args.add("--file");
				// In command mode the call description is read from args.json, which
				// createInputProvidersFunction always supplies.
				args.add("./inputs/args.json");
			}
			default ->
					throw new PythonSDKException("BUG: Unknown OperationMode encountered: " + communicationMode);
		}

		// The directory argument is ignored, and each call returns a new copy so that the receiver
		// can change the list without affecting later calls.
		return workingDir -> new ArrayList<>(args);
	}

	/**
	 * Creates a function that returns the list of files that need to be provided (as sources) to the Python side
	 * for the given communication mode.
	 *
	 * @param communicationMode The communication mode to create the source providers for
	 * @return The list of source providers
	 */
	private static FunctionWithThrowable<Path, List<PythonContentProvider>, Exception> createSourceProviders(CommunicationMode communicationMode) {
		// The list is rebuilt on every call. A mode other than WEB_SOCKET_V1 and CMD_V1 matches no
		// case and gives an empty list, but createArgProvider has already rejected such modes
		// during submission.
		return inputsDir -> {
			List<PythonContentProvider> sourceProviders = new ArrayList<>();

			switch (communicationMode) {
				case WEB_SOCKET_V1 -> addSourcesForWebSocketV1(sourceProviders);
				case CMD_V1 -> addSourcesForCMDV1(sourceProviders);
			}

			return sourceProviders;
		};
	}

	/**
	 * Creates a function to be called to load and submit inputs for the python script. The supplied {@link Path}
	 * might be used for shared locations or be {@code null} depending on the current setup config.
	 *
	 * @param pyOp             the python operator object calling for this
	 * @param functionCall     the function call that must be made
	 * @param dataExchangeMode data exchange mechanism currently used
	 * @return a function to provide the inputs
	 */
	private static FunctionWithThrowable<Path, Map<String, PythonContentProvider>, Exception> createInputProvidersFunction(PythonOperator pyOp,
	                                                                                                                       PythonFunctionCall functionCall,
	                                                                                                                       DataExchangeMode dataExchangeMode) {
		// Runs when the bridge supplies the inputs directory, which may be null. The parent of
		// that directory becomes the working_dir property of the chain.
		return inputsDir -> {
			Map<String, PythonContentProvider> inputProviders = new HashMap<>();

			PythonFunctionChain pythonFunctionChain = createPythonFunctionChain(pyOp,
					functionCall, inputsDir == null ? null : inputsDir.getParent(), dataExchangeMode);

			// Inputs that are not sourced from SolreVex get no provider below, so their values,
			// such as parameters, the connection and cached Python ids, reach Python only through
			// this serialized chain.
			String functionChainString = MAPPER.writeValueAsString(pythonFunctionChain);
			inputProviders.put("args.json",
					new PythonInputProvider("args.json", () -> new SingletonProv<>(ByteBuffer.wrap(functionChainString.getBytes(
							StandardCharsets.UTF_8)))));

			for (PythonFunctionInput functionInput : functionCall.getInputs()) {
				// The provider key is the input's value, which is the name assigned in
				// addInputForInputPort, such as 'input_1.rmhdf5table' or 'input_2'.
				if (functionInput.getSource() == PythonFunctionSourceType.SOLREVEX) {
					InputPort inPort = (InputPort) pyOp.getInputPorts().getPortByName(functionInput.getName());
					String id = String.valueOf(functionInput.getValue());
					switch (functionInput.getDataType()) {
						// Tables are converted to bytes, files are streamed from their content,
						// and serializable objects are sent as their JSON encoded in UTF-8.
						case DATAFRAME -> inputProviders.put(id, getPythonStreamProvider(inPort, id,
								functionInput.isCollection(), IOTable.class,
								ioTable -> new TableToByteBufferProv(ioTable.getTable())));
						case FILE -> inputProviders.put(id, getPythonStreamProvider(inPort, id,
								functionInput.isCollection(), FileObject.class,
								fileIOO -> new InputStreamToByteBufferProv(fileIOO.openStream())));
						case SERIALIZABLE_OBJECT -> inputProviders.put(id, getPythonStreamProvider(inPort, id,
								functionInput.isCollection(), SerializablePythonIOObject.class,
								object -> new StringToByteBufferProv(object.getJson(), StandardCharsets.UTF_8)));
						// Internal objects are never sent from here. Such inputs are expected to
						// arrive as cached ids, so cachedIdsOrNull does not route them to the
						// SOLREVEX source.
						default -> LogService.getRoot().log(Level.SEVERE, () ->
								"BUG: Python internal objects can only be transferred via python-side cache");
					}
				}
			}
			return inputProviders;
		};
	}

	/**
	 * For a collection, each accepted element gets its own provider named with a running index.
	 * For example, id 'input_1.collection' with elements [table, null, table] yields
	 * 'input_1.collection_0' and 'input_1.collection_1', and the null is logged and skipped.
	 * Elements that are not of the type but can be converted by AtPortConverter are converted.
	 */
	private static <T extends IOObject> PythonContentProvider getPythonStreamProvider(InputPort inPort, String inputName,
	                                                                                  boolean isCollection,
	                                                                                  Class<T> type,
	                                                                                  FunctionWithThrowable<T, ResourceProvider<ByteBuffer, IOException>, Exception> iooToByteBufferProvider) {
		if (isCollection) {
			IOObjectCollection<?> collection = inPort.getDataAsOrNull(IOObjectCollection.class);
			List<PythonContentProvider> providers = new ArrayList<>();
			int i = 0;
			for (IOObject object : collection.getObjectsRecursive()) {
				if (type.isInstance(object)) {
					// The index grows only for elements that are actually sent, so the suffixes
					// stay contiguous from 0.
					providers.add(new PythonInputProvider(inputName + "_" + i++,
							() -> iooToByteBufferProvider.apply(type.cast(object))));
				} else if (object != null && AtPortConverter.isConvertible(object.getClass(), type)) {
					providers.add(new PythonInputProvider(inputName + "_" + i++,
							() -> iooToByteBufferProvider.apply(type.cast(
									AtPortConverter.convert(object, inPort)))));
				} else {
					logIllegalCollectionElement(object, inPort);
				}
			}
			return new PythonInputCollectionProvider(inputName, providers);
		} else {
			// The port is read with the expected type only when the supplier is called, not when
			// the provider is created.
			return new PythonInputProvider(inputName,
					() -> iooToByteBufferProvider.apply(inPort.getData(type)));
		}
	}

	/**
	 * Creates a call for the python function of this operator.
	 * It also determines which values from the operator and its port to pass to python and declares which
	 * outputs will be delivered from python.
	 *
	 * @param pyOp       the python operator
	 * @param idFunction the function to determine the result ids for the outputs
	 * @return the created function call
	 * @throws OperatorException if an error occurs while creating the function call, e.g. a parameter is not set
	 */
	private static PythonFunctionCall createFunctionCall(PythonOperator pyOp,
	                                                     Function<ExpectedOutput, String> idFunction)
			throws OperatorException {
		// Function, module and sources come from the operator description. Inputs are added before
		// outputs, and among the inputs the connection and parameters come before the ports.
		PythonFunctionCallBuilder funcBuilder = new PythonFunctionCallBuilder(
				pyOp.getPythonOperatorDescription().getFunction(), pyOp.getPythonOperatorDescription().getModule(),
				pyOp.getPythonOperatorDescription().getSources());
		addInputs(funcBuilder, pyOp);
		addOutputs(funcBuilder, pyOp, idFunction);
		return funcBuilder.build();
	}

	private static PythonResultHandler createResultHandler(PythonOperator pyOp, PythonFunctionCall functionCall,
	                                                       Map<String, String> idToOutputPort) {
		// Registers one consumer per script output, and that consumer turns the returned data into
		// the IOObject delivered at the port. SOLREVEX targets read and convert the streams by
		// data type. Internal objects and every PYTHON target instead deliver a
		// CachedPythonIOObject that refers to the Python-side object by id and remote id.
		PythonResultHandler handler = new PythonResultHandler(pyOp);
		for (ScriptOutput scriptOutput : createScriptOutputs(functionCall)) {
			// The id is mapped back through the map from executePythonOperator. If no port name is
			// found, the output is logged as unknown and skipped.
			OutputPort outputPort = (OutputPort) pyOp.getOutputPorts().getPortByName(idToOutputPort.get(scriptOutput.getId()));
			if (outputPort == null) {
				LogService.getRoot().log(Level.SEVERE, () -> String.format("Bug: Unknown script output id %s", scriptOutput.getId()));
				continue;
			}
			switch (scriptOutput.getTarget()) {
				case SOLREVEX -> {
					switch (scriptOutput.getDataType()) {
						case DATAFRAME -> handler
								.addConsumerForResult(outputPort, scriptOutput, prov ->
										outputPort.deliver(loadResultValueFromStream(pyOp, prov, scriptOutput,
												IOTable.class))
								);
						case FILE -> handler
								.addConsumerForResult(outputPort, scriptOutput, prov ->
										outputPort.deliver(loadResultValueFromStream(pyOp, prov, scriptOutput,
												FileObject.class))
								);
						case SERIALIZABLE_OBJECT -> handler
								.addConsumerForResult(outputPort, scriptOutput, prov ->
										outputPort.deliver(loadResultValueFromStream(pyOp, prov, scriptOutput,
												SerializablePythonIOObject.class))
								);
						// Internal objects never travel as bytes, so the stream provider is
						// ignored even though the target is SOLREVEX.
						case INTERNAL_OBJECT -> handler
								.addConsumerForResult(outputPort, scriptOutput,
										ignore -> outputPort.deliver(new CachedPythonIOObject(scriptOutput.getId(),
												scriptOutput.getDataType(), scriptOutput.getDataClass(),
												scriptOutput.isCollection(),
												pyOp.getPythonOperatorDescription().getExtension().getSerializableDataClasses(),
												pyOp.getPythonOperatorDescription().getExtension().getPythonDist(),
												pyOp.getPythonOperatorDescription().getExtension().getName(),
												scriptOutput.getRemoteId())));
						default -> LogService.getRoot().log(Level.SEVERE, () ->
								String.format("BUG: Unexpected data type at port: %s", scriptOutput.getDataType()));
					}
				}
				// Data left in Python is delivered as a reference, and the stream provider is not
				// read at all.
				case PYTHON -> handler
						.addConsumerForResult(outputPort, scriptOutput,
								ignore -> {
									outputPort.deliver(new CachedPythonIOObject(scriptOutput.getId(),
											scriptOutput.getDataType(), scriptOutput.getDataClass(),
											scriptOutput.isCollection(),
											pyOp.getPythonOperatorDescription().getExtension().getSerializableDataClasses(),
											pyOp.getPythonOperatorDescription().getExtension().getPythonDist(),
											pyOp.getPythonOperatorDescription().getExtension().getName(),
											scriptOutput.getRemoteId()));

								});
				// Any other target leaves the port without a consumer and only logs a warning.
				default -> LogService.getRoot().log(Level.WARNING,
						() -> String.format("Unhandled output at output port %s of operator %s",
								outputPort.getName(), pyOp.getName()));
			}
		}
		return handler;
	}

	/**
	 * The connection input is added only when the operator has a connection selector, and its
	 * values come from the connection encryptor. Parameters whose value is unset are left out in
	 * addInputForParameterType.
	 */
	private static void addInputs(PythonFunctionCallBuilder funcBuilder, PythonOperator pyOp)
			throws OperatorException {
		// first add connection and parameters
		if (pyOp.getConnectionSelector() != null) {
			funcBuilder.addInput(pyOp.getPythonOperatorDescription().getConnection().getName(),
					PythonFunctionSourceType.PROVIDED, PythonFunctionDataType.CONNECTION,
					PythonOperatorConnectionEncryptor.getConnectionParameters(pyOp), false);
		}
		for (ParameterType parameterType : pyOp.getPythonOperatorDescription().createParameterTypes(pyOp)) {
			addInputForParameterType(funcBuilder, pyOp, parameterType);
		}
		// then add input ports
		int inputIndex = 1; // counter to assign results to input arguments
		// The counter advances for every declared input, including optional ones that turn out to
		// be absent. A port's name therefore depends only on its position: the third declared
		// input is always 'input_3…', whether or not earlier ones are present.
		for (ExpectedInput expectedInput : pyOp.getPythonOperatorDescription().getExpectedInputs()) {
			addInputForInputPort(funcBuilder, pyOp, expectedInput, inputIndex++);
		}
	}

	private static void addOutputs(PythonFunctionCallBuilder funcBuilder, PythonOperator pyOp,
	                               Function<ExpectedOutput, String> idFunction) {
		for (ExpectedOutput expectedOutput : pyOp.getPythonOperatorDescription().getExpectedOutputs()) {
			addOutputForOutputPort(funcBuilder, pyOp, expectedOutput, idFunction);
		}
	}

	/**
	 * An absent input is skipped if it is optional and raises error 149 otherwise. Data already
	 * held in Python is passed by reference through cachedIdsOrNull and skips the type checks. Any
	 * other data is checked, and its type decides the name under which it is later supplied.
	 */
	private static void addInputForInputPort(PythonFunctionCallBuilder funcBuilder, PythonOperator pyOp,
	                                         ExpectedInput expectedInput, int inputIndex) throws UserError {
		String inputName;
		InputPort inputPort = (InputPort) pyOp.getInputPorts()
				.getPortByName(expectedInput.getName());
		IOObject rawData = inputPort.getRawData();
		if (rawData == null) {
			if (expectedInput.isOptional()) {
				return;
			}
			throw new UserError(pyOp, "149", inputPort.getName());
		}

		// a collection is not accepted at a non-collection port
		if (!expectedInput.isCollection() && rawData instanceof IOObjectCollection) {
			throwInputTypeError(IOObjectCollection.class, inputPort, pyOp);
		}

		Pair<PythonFunctionSourceType, Object> cachedIds = cachedIdsOrNull(inputPort, pyOp);
		PythonFunctionDataType dataType = expectedInput.getDataType(pyOp.getPythonOperatorDescription()
				.getExtension().getSerializableDataClasses().keySet());
		// Type checks only apply to data sent from SolreVex. Cached ids go through without them.
		if (cachedIds == null) {
			// Reached only without cached ids. A collection port then requires an actual
			// collection, because only the reverse mismatch was rejected above.
			if (expectedInput.isCollection() && !(rawData instanceof IOObjectCollection)) {
				throwInputTypeError(rawData, inputPort, pyOp);
			}
			checkForTypeErrors(pyOp, dataType, rawData, inputPort, expectedInput.getDataClass());
			String suffix;
			switch (dataType) {
				case DATAFRAME -> {
					// For example, inputIndex 2 gives 'input_2.collection' at a collection port
					// and 'input_2.rmhdf5table' for a single table. addOutputForOutputPort uses
					// the same suffixes for outputs.
					suffix = expectedInput.isCollection() ? "collection" : "rmhdf5table";
					inputName = String.format("input_%d.%s", inputIndex, suffix);
					funcBuilder.addInput(expectedInput.getName(),
							PythonFunctionSourceType.SOLREVEX, dataType, inputName,
							expectedInput.isCollection());
				}
				case FILE, SERIALIZABLE_OBJECT -> {
					inputName = String.format("input_%d", inputIndex);
					funcBuilder.addInput(expectedInput.getName(),
							PythonFunctionSourceType.SOLREVEX, dataType, inputName,
							expectedInput.isCollection());
				}
				// For an unknown type no input is added, so the function is called without this
				// argument.
				default -> LogService.getRoot().log(Level.WARNING,
						() -> String.format("Unknown input port type '%s' for Python at port %s",
								expectedInput.getDataClass(), expectedInput.getName()));
			}
		} else {
			// The source is PYTHON or REMOTE. The value is a UUID, a map holding object_id and
			// remote_id, or a list of such entries.
			funcBuilder.addInput(expectedInput.getName(), cachedIds.getFirst(), dataType,
					cachedIds.getSecond(), expectedInput.isCollection());
		}
	}

	/**
	 * Checks whether the given input is compatible with this input port regarding the contained data type.
	 *
	 * @param pyOp             Operator context
	 * @param expectedDataType The data type that this input port expects
	 * @param rawData          The input
	 * @param inputPort        The input port
	 * @throws UserError if the check fails
	 */
	private static void checkForTypeErrors(PythonOperator pyOp, PythonFunctionDataType expectedDataType,
	                                       IOObject rawData, InputPort inputPort, String expectedDataClass)
			throws UserError {
		// For a collection the check runs against the collection's element class, so one check
		// covers all of its elements.
		Class<? extends IOObject> inputClass;
		if (rawData instanceof IOObjectCollection) {
			inputClass = ((IOObjectCollection<?>) rawData).getElementClass(true);
		} else {
			inputClass = rawData.getClass();
		}
		switch (expectedDataType) {
			case DATAFRAME ->
					{ // Accept IOTable or objects that can be converted to IOTable
						if (!IOTable.class.isAssignableFrom(inputClass)
								&& !AtPortConverter.isConvertible(inputClass, IOTable.class)) {
							throwInputTypeError(pyOp, rawData, inputPort, inputClass);
						}
					}
			case FILE -> {
				if (!FileObject.class.isAssignableFrom(inputClass)) {
					throwInputTypeError(pyOp, rawData, inputPort, inputClass);
				}
			}
			case SERIALIZABLE_OBJECT -> {
				if (!SerializablePythonIOObject.class.isAssignableFrom(inputClass)) {
					throwInputTypeError(pyOp, rawData, inputPort, inputClass);
				}
			}
			// Every path through this case throws. A PythonIOObject with the expected data class
			// is reported as coming from an incompatible extension, and anything else is a plain
			// type error. Matching internal objects normally arrive as cached ids and never reach
			// this method.
			case INTERNAL_OBJECT -> {
				if (rawData instanceof PythonIOObject
						&& ((PythonIOObject) rawData).getDataClass().equals(expectedDataClass)) {
					throwIncompatibleExtensions(inputPort, (PythonIOObject) rawData);
				}
				throwInputTypeError(pyOp, rawData, inputPort, inputClass);
			}
			default -> LogService.getRoot().log(Level.WARNING,
					() -> String.format("Unknown input port type '%s' for Python at port %s",
							expectedDataType, inputPort.getName()));
		}
	}

	/**
	 * Collections are reported by their element class, and single objects by the object itself.
	 */
	private static void throwInputTypeError(PythonOperator pyOp, IOObject rawData, InputPort inputPort,
	                                        Class<? extends IOObject> inputClass) throws UserError {
		if (rawData instanceof IOObjectCollection) {
			throwInputTypeError(inputClass, inputPort, pyOp);
		} else {
			throwInputTypeError(rawData, inputPort, pyOp);
		}
	}

	/**
	 * Check the input port if it was connected to a python operator before, so that the input is either a python object
	 * or a collection of them.
	 *
	 * @param inputPort This input port
	 * @param pyOp      The current operator
	 * @return cached ids of the piped through input objects or null if no Python ids are available here
	 */
	private static Pair<PythonFunctionSourceType, Object> cachedIdsOrNull(InputPort inputPort, PythonOperator pyOp) {
		// A single cached object yields its UUID with source PYTHON when it lives in this
		// operator's distribution. When it lives in another distribution, the source is REMOTE and
		// the value is a map of object and remote id. A non-empty collection counts as cached only
		// if its element class is CachedPythonIOObject. Any other data returns null, so it is
		// loaded and sent from SolreVex.
		PythonDistribution pythonDist = pyOp.getPythonOperatorDescription().getExtension().getPythonDist();
		CachedPythonIOObject cachedPyOO = inputPort.getDataAsOrNull(CachedPythonIOObject.class);
		if (cachedPyOO != null) {
			if (!pythonDist.equals(cachedPyOO.getPythonDist())) {
				return new Pair<>(PythonFunctionSourceType.REMOTE,
						Map.of("object_id", cachedPyOO.getUUID(),
								"remote_id", cachedPyOO.getRemoteID()));
			}
			return new Pair<>(PythonFunctionSourceType.PYTHON, cachedPyOO.getUUID());
		}
		IOObjectCollection<?> collection = inputPort.getDataAsOrNull(IOObjectCollection.class);
		if (collection != null) {
			// An empty collection counts as cached with no ids, so nothing is loaded on the
			// SolreVex side and Python receives an empty list.
			if (collection.size() == 0) {
				return new Pair<>(PythonFunctionSourceType.PYTHON, Collections.emptyList());
			} else {
				Class<? extends IOObject> elementClass = collection.getElementClass(true);
				if (CachedPythonIOObject.class.isAssignableFrom(elementClass)) {
					return collectionToIds(inputPort, collection, pythonDist);
				}
			}
		}
		return null;
	}

	/**
	 * Transform the given collection to a list of cached objects ids.
	 *
	 * @param inputPort  The current input port
	 * @param collection The collection
	 * @param pythonDist The target python distribution
	 * @return The ids of objects reused for Python or remotely accessed objects
	 */
	private static Pair<PythonFunctionSourceType, Object> collectionToIds(InputPort inputPort,
	                                                                      IOObjectCollection<? extends IOObject> collection,
	                                                                      PythonDistribution pythonDist) {
		// One element from another distribution switches the whole list to REMOTE, so the ids can
		// mix plain UUIDs and maps. For example, [same, other] gives REMOTE with [uuid1,
		// {object_id, remote_id}]. Elements that are not cached objects are logged and dropped.
		PythonFunctionSourceType sourceType = PythonFunctionSourceType.PYTHON;
		List<Object> ids = new ArrayList<>(collection.size());
		for (IOObject ioObject : collection.getObjectsRecursive()) {
			if (ioObject instanceof CachedPythonIOObject cachedPyOO) {
				if (!pythonDist.equals(cachedPyOO.getPythonDist())) {
					sourceType = PythonFunctionSourceType.REMOTE;
					ids.add(Map.of("object_id", cachedPyOO.getUUID(),
							"remote_id", cachedPyOO.getRemoteID()));
				} else {
					ids.add(cachedPyOO.getUUID());
				}
			} else {
				logIllegalCollectionElement(ioObject, inputPort);
			}
		}
		return new Pair<>(sourceType, ids);
	}

	/**
	 * Raised on the port and names the extension of the object that was passed in.
	 */
	private static void throwIncompatibleExtensions(InputPort inputPort, PythonIOObject ioObject) throws PortUserError {
		throw new PortUserError(inputPort, "pel.operator.incompatible_pyoo",
				ioObject, ioObject.getExtensionName());
	}

	private static void addInputForParameterType(PythonFunctionCallBuilder funcBuilder,
	                                             PythonOperator pyOp,
	                                             ParameterType parameterType) {
		// The Python data type comes from the first parameter class that matches in this order,
		// with STR as the fallback. An unset parameter raises UndefinedParameterError and is then
		// left out of the call entirely, so Python's own default applies.
		String key = parameterType.getKey();
		try {
			PythonFunctionDataType dataType;
			if (parameterType instanceof ParameterTypeEnumeration
					|| parameterType instanceof ParameterTypeAttributeSubset) {
				dataType = PythonFunctionDataType.LIST;
			} else if (parameterType instanceof ParameterTypeTupel) {
				dataType = PythonFunctionDataType.TUPLE;
			} else if (parameterType instanceof ParameterTypeList) {
				dataType = PythonFunctionDataType.DICT;
			} else if (parameterType instanceof ParameterTypeInt) {
				dataType = PythonFunctionDataType.INT;
			} else if (parameterType instanceof ParameterTypeDouble) {
				dataType = PythonFunctionDataType.FLOAT;
			} else if (parameterType instanceof ParameterTypeCategory) {
				dataType = PythonFunctionDataType.ENUM;
			} else if (parameterType instanceof ParameterTypeBoolean) {
				dataType = PythonFunctionDataType.BOOL;
			} else { // all other types just 'str'
				dataType = PythonFunctionDataType.STR;
			}
			Object value = transformString2ParameterType(pyOp.getParameter(key), parameterType);
			funcBuilder.addInput(key, PythonFunctionSourceType.PROVIDED, dataType, value, false);
		} catch (UndefinedParameterError ignored) {
		}
	}

	/**
	 * Converts the stored string according to the parameter's structure, recursing into sub-types.
	 * Enumerations become lists of converted values, and tuples become a list with one value per
	 * declared sub-type. Lists become a map where a later pair wins on a duplicate key, so
	 * (a,1),(a,2) gives {a=2}. Attribute subsets become an array of names, and int, double and
	 * boolean become parsed values. Categories and all other types stay strings.
	 */
	private static Object transformString2ParameterType(String value, ParameterType parameterType) {
		if (parameterType instanceof ParameterTypeEnumeration) {
			ParameterType valueType = ((ParameterTypeEnumeration) parameterType).getValueType();
			return ParameterTypeEnumeration.transformString2List(value).stream()
					.map(v -> transformString2ParameterType(v, valueType))
					.collect(Collectors.toList());
		} else if (parameterType instanceof ParameterTypeTupel) {
			ParameterType[] parameterTypes = ((ParameterTypeTupel) parameterType).getParameterTypes();
			String[] valueArray = ParameterTypeTupel.transformString2Tupel(value);
			// Positions follow the declared sub-types, so the split value must have at least as
			// many parts as there are types.
			return IntStream.range(0, parameterTypes.length).mapToObj(i -> transformString2ParameterType(valueArray[i],
					parameterTypes[i])).collect(Collectors.toList());
		} else if (parameterType instanceof ParameterTypeList) {
			ParameterType keyType = ((ParameterTypeList) parameterType).getKeyType();
			ParameterType valueType = ((ParameterTypeList) parameterType).getValueType();
			return ParameterTypeList.transformString2List(value).stream().collect(Collectors.toMap(arr -> transformString2ParameterType(arr[0], keyType),
					arr -> transformString2ParameterType(arr[1], valueType), (oldVal, newVal) -> newVal));
		} else if (parameterType instanceof ParameterTypeAttributeSubset) {
			// Splits on a single separator character, so the result is a String array rather than
			// a list.
			return value.split(String.valueOf('\u241e'));
		} else if (parameterType instanceof ParameterTypeInt) {
			// A non-numeric value throws NumberFormatException, which addInputForParameterType
			// does not catch.
			return Integer.parseInt(value);
		} else if (parameterType instanceof ParameterTypeDouble) {
			return Double.parseDouble(value);
		} else if (parameterType instanceof ParameterTypeBoolean) {
			return Boolean.parseBoolean(value);
		} else {
			return value;
		}
	}

	/**
	 * Only connected ports declare an output, so Python does not produce results that nothing
	 * would consume. A collection gets '.collection' and a single table gets '.rmhdf5table', so
	 * output 'data' becomes 'data.rmhdf5table'. Other single types keep the plain port name.
	 */
	private static void addOutputForOutputPort(PythonFunctionCallBuilder funcBuilder,
	                                           PythonOperator pyOp,
	                                           ExpectedOutput expectedOutput,
	                                           Function<ExpectedOutput, String> idFunction) {
		OutputPort outputPort = (OutputPort) pyOp.getOutputPorts()
				.getPortByName(expectedOutput.getName());
		if (outputPort.isConnected()) {
			PythonFunctionDataType dataType = expectedOutput.getDataType(pyOp.getPythonOperatorDescription()
					.getExtension().getSerializableDataClasses().keySet());
			String name = expectedOutput.getName();
			if (expectedOutput.isCollection()) {
				name += ".collection";
			} else if (dataType == PythonFunctionDataType.DATAFRAME) {
				name += ".rmhdf5table";
			}
			PythonFunctionTargetType targetType = determinePythonFunctionTargetType(pyOp, outputPort, dataType);
			// maxHits is 1 only when the data stays in Python and the connected operator is a
			// Python operator; otherwise it is null.
			Integer maxHits = determineMaxHits(targetType, outputPort);
			funcBuilder.addOutput(name, idFunction.apply(expectedOutput),
					targetType, dataType, expectedOutput.getDataClass(), expectedOutput.isCollection(), maxHits);
		}
	}

	/**
	 * Registers a one-off stop listener on the parent process, so that stopping the process calls
	 * the submission's terminator, and then blocks on the future. A UserError raised while
	 * processing the result is rethrown as is. Other processing and runner failures become
	 * technical errors, and a stop returns null. A non-zero exit code closes the result and
	 * throws, using the error id the script reported when one is present.
	 */
	private static PythonScriptResult awaitResult(PythonOperator pyOp, SubmissionResult submissionResult) throws UserError {
		// Registered before waiting, so the root process's keep-alive cleanup is in place even if
		// this wait fails.
		initCleanUp(pyOp);
		CompletableFuture<PythonScriptResult> resultFuture = submissionResult.getSubmissionFuture();
		Supplier<Callable<Void>> terminatorProvider = submissionResult.getTerminatorSupplier();
		com.solrevex.Process parentProcess = ProcessTools.getParentProcess(pyOp);
		Optional<ProcessStateListener> processStateListener = Optional.ofNullable(parentProcess).map(p -> new ProcessStoppedListener() {
			@Override
			public void stopped(com.solrevex.Process process) {
				// The identity check ignores stop events from any process other than the parent
				// this listener was made for.
				if (process == p) {
					try {
						terminatorProvider.get().call();
					} catch (Exception e) {
						// If the terminator fails, the future completes with that failure, so the
						// blocked get below returns with it.
						resultFuture.completeExceptionally(e);
					} finally {
						process.removeProcessStateListener(this);
					}
				}
			}
		});
		processStateListener.ifPresent(listener -> parentProcess.addProcessStateListener(listener));
		PythonScriptResult result;
		try {
			result = resultFuture.get();
		} catch (InterruptedException | CancellationException e) {
			throw new UserError(pyOp, e, "pel.operator.script_result_wait_error");
		} catch (ExecutionException e) {
			if (e.getCause() instanceof PythonScriptProcessingException processingException) {
				if (processingException.getCause() instanceof UserError) {
					throw (UserError) processingException.getCause();
				} else {
					throw new UserError(pyOp, processingException.getCause(), "pel.operator.script_result_technical_error");
				}
			} else if (e.getCause() instanceof PythonScriptRunnerException runnerException) {
				throw new UserError(pyOp, runnerException.getCause(), "pel.operator.script_result_technical_error");
			} else if (e.getCause() instanceof PythonScriptStoppedException) {
				return null;
			} else {
				throw new UserError(pyOp, e, "pel.operator.script_result_unexpected_error");
			}
		} catch (PythonScriptStoppedException e) {
			return null;
		} catch (Exception e) {
			throw new UserError(pyOp, e, "pel.operator.script_result_unexpected_error");
		} finally {
			// The per-run listener is removed in every case. Without a parent process there is
			// neither a run listener nor a cleanup listener, so the keep-alive is shut down right
			// here instead.
			processStateListener.ifPresentOrElse(listener -> parentProcess.removeProcessStateListener(listener), () -> WebsocketService.INSTANCE.shutdownKeepAliveMechanism(pyOp.getProcessUUID()));
		}

		int exitCode = result.getExitCode();
		if (exitCode != 0) {
			// Closed before throwing, because the caller never receives this result and could not
			// close it.
			result.close(); // close output
			// use error ID from result if available
			if (result.getErrorId() != null) {
				throw new PythonOperatorUserError(pyOp, result.getErrorId(), result.getErrorArgs());
			}
			throw new UserError(pyOp, "pel.operator.script_abnormal_exit", String.valueOf(exitCode),
					result.getErrorMessage());
		}
		return result;
	}

	/**
	 * Synchronized on the class, so operators of one process that run concurrently register a
	 * single listener. When the process stops, the listener shuts down the keep-alive for the
	 * operator's process UUID and then forgets that id, so the next run registers again.
	 */
	private static synchronized void initCleanUp(PythonOperator pyOp) {
		com.solrevex.Process rootProcess = ProcessTools.getParentProcess(pyOp);
		if (rootProcess != null) {
			String rootProcessId = pyOp.getProcessUUID();
			if (!processesWithCleanup.contains(rootProcessId)) {
				rootProcess.addProcessStateListener(new ProcessStoppedListener() {
					@Override
					public void stopped(com.solrevex.Process process) {
						WebsocketService.INSTANCE.shutdownKeepAliveMechanism(rootProcessId);
						// The stop callback runs outside initCleanUp, so it takes the same class
						// lock explicitly before changing the shared set.
						synchronized (PythonOperatorExecutionTools.class) {
							processesWithCleanup.remove(rootProcessId);
						}
						rootProcess.removeProcessStateListener(this);
					}
				});
				processesWithCleanup.add(rootProcessId);
			}
		}
	}

	/**
	 * Looks at the operator that owns the port connected to this output. The port must therefore
	 * be connected, which addOutputForOutputPort ensures before calling.
	 */
	private static Integer determineMaxHits(PythonFunctionTargetType targetType, OutputPort sourcePort) {
		if (targetType == PythonFunctionTargetType.PYTHON
				&& sourcePort.getOpposite().getPorts().getOwner().getOperator() instanceof PythonOperator) {
			return 1;
		} else {
			return null;
		}
	}

	private static PythonFunctionTargetType determinePythonFunctionTargetType(PythonOperator source,
	                                                                          OutputPort sourcePort,
	                                                                          PythonFunctionDataType dataType) {
		// PYTHON leaves the data in Python for the next operator, and SOLREVEX loads it into the
		// platform after the run. Checks run in order, so the internal-object case wins even over
		// breakpoints.
		Operator target = sourcePort.getOpposite().getPorts().getOwner().getOperator();
		// Internal objects cannot be converted for SolreVex, so they always stay in Python, even
		// with breakpoints. Otherwise the breakpoint checks on source and target force SOLREVEX
		// so the data is materialized on the port.
		if (dataType == PythonFunctionDataType.INTERNAL_OBJECT) {
			return PythonFunctionTargetType.PYTHON;
		} else if (source.hasBreakpoint(1) || target.hasBreakpoint(0)) {
			return PythonFunctionTargetType.SOLREVEX;
		} else if (target instanceof PythonOperator) {
			return PythonFunctionTargetType.PYTHON;
		} else {
			return PythonFunctionTargetType.SOLREVEX;
		}
	}

	/**
	 * Selects the most suitable communication mode for the given distribution.
	 * Respects overrides.
	 *
	 * @param pyDistRef The distribution to determine the communication mode for
	 * @return The selected communication mode
	 */
	private static CommunicationMode selectCommunicationMode(PythonDistributionReference pyDistRef) throws PythonSDKException {

		// A global override skips the capability check entirely and is used even if the
		// distribution does not report that mode.
		CommunicationMode override = PythonSDKSettings.getGlobalCommunicationModeOverride();
		if (override != null) {
			LogService.getRoot().log(Level.INFO, () -> String.format("Using global communication mode override: %s", override));
			return override;
		}

		Set<CommunicationMode> supportedCommunicationModes = PythonDistributionTools.getSupportedCommunicationModes(pyDistRef.getSupportedCapabilities());
		CommunicationMode selectedMode;
		// WEB_SOCKET_V1 is preferred when both modes are supported. If neither is supported, the
		// unsupported error is raised, and runPythonWrapper turns it into its own user error.
		if (supportedCommunicationModes.contains(CommunicationMode.WEB_SOCKET_V1)) {
			selectedMode = CommunicationMode.WEB_SOCKET_V1;
		} else if (supportedCommunicationModes.contains(CommunicationMode.CMD_V1)) {
			selectedMode = CommunicationMode.CMD_V1;
		} else {
			throw new PythonDistributionUnsupportedException("Python Distribution is not capable of any supported communication mode", pyDistRef.getDist());
		}
		LogService.getRoot().log(Level.FINE, () -> String.format("Using best communication mode: %s", selectedMode));

		return selectedMode;
	}

	/**
	 * Selects the most suitable data exchange mode for the given distribution.
	 * Respects overrides.
	 *
	 * @param pyDistRef The distribution to determine the data exchange mode for
	 * @return The selected data exchange mode
	 */
	private static DataExchangeMode selectDataExchangeMode(PythonDistributionReference pyDistRef) throws PythonSDKException {

		DataExchangeMode override = PythonSDKSettings.getGlobalDataExchangeModeOverride();
		if (override != null) {
			LogService.getRoot().log(Level.INFO, () -> String.format("Using global data exchange mode override: %s", override));
			return override;
		}

		Set<DataExchangeMode> supportedDataExchangeModes = PythonDistributionTools.getSupportedDataExchangeModes(pyDistRef);
		DataExchangeMode selectedMode;
		// NETWORK is the only mode ever chosen, either because it is supported or as the fallback
		// when nothing is reported. A non-empty set without NETWORK is rejected.
		if (supportedDataExchangeModes.contains(DataExchangeMode.NETWORK)) {
			selectedMode = DataExchangeMode.NETWORK;
		} else if (supportedDataExchangeModes.isEmpty()) {
			LogService.getRoot().log(Level.WARNING, () -> String.format("No supported data exchange modes found for %s, will use fallback NETWORK", pyDistRef.getDist().toDistributionString()));
			selectedMode = DataExchangeMode.NETWORK;
		} else {
			throw new PythonSDKException("BUG: Unknown DataExchangeMode encountered: " + supportedDataExchangeModes);
		}
		LogService.getRoot().log(Level.FINE, () -> String.format("Using best data exchange mode: %s", selectedMode));

		return selectedMode;
	}

	/**
	 * The web socket setup ships the server start script plus the dto and websocket modules, which
	 * the command setup leaves out.
	 */
	private static void addSourcesForWebSocketV1(List<PythonContentProvider> list) {
		// Each provider opens its classpath resource only when the source is requested, not when
		// the list is built.
		list.add(new PythonSourceProvider("start_ws_server.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/start_ws_server.py")));
		addMainModule(list);
		addDTOModule(list);
		addIOModule(list);
		addUtilsModule(list);
		addWebsocketModule(list);
		addWrapperModule(list);
	}

	/**
	 * The command setup starts from run.py and ships only the main, io, utils and wrapper modules.
	 */
	private static void addSourcesForCMDV1(List<PythonContentProvider> list) {
		list.add(new PythonSourceProvider("run.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/run.py")));
		addMainModule(list);
		addIOModule(list);
		addUtilsModule(list);
		addWrapperModule(list);
	}

	private static void addMainModule(List<PythonContentProvider> list) {
		list.add(new PythonSourceProvider("pew/__init__.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/__init__.py")));
	}

	private static void addDTOModule(List<PythonContentProvider> list) {
		list.add(new PythonSourceProvider("pew/dto/__init__.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/dto/__init__.py")));
	}

	private static void addIOModule(List<PythonContentProvider> list) {
		list.add(new PythonSourceProvider("pew/io/__init__.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/__init__.py")));
		// Target names repeat the resource path below the wrapper directory, so each module keeps
		// its relative location on the Python side.
		list.add(new PythonSourceProvider("pew/io/_crypto.py",
			() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/_crypto.py")));
		list.add(new PythonSourceProvider("pew/io/_types.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/_types.py")));
		list.add(new PythonSourceProvider("pew/io/cache.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/cache.py")));
		list.add(new PythonSourceProvider("pew/io/conversion.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/conversion.py")));
		list.add(new PythonSourceProvider("pew/io/handler.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/handler.py")));
		list.add(new PythonSourceProvider("pew/io/data_exchange/__init__.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/data_exchange/__init__.py")));
		list.add(new PythonSourceProvider("pew/io/data_exchange/base.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/data_exchange/base.py")));
		list.add(new PythonSourceProvider("pew/io/data_exchange/fs.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/data_exchange/fs.py")));
		list.add(new PythonSourceProvider("pew/io/data_exchange/network.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/io/data_exchange/network.py")));
	}

	private static void addUtilsModule(List<PythonContentProvider> list) {
		list.add(new PythonSourceProvider("pew/utils/__init__.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/utils/__init__.py")));
	}

	private static void addWebsocketModule(List<PythonContentProvider> list) {
		list.add(new PythonSourceProvider("pew/websocket/__init__.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/websocket/__init__.py")));
		list.add(new PythonSourceProvider("pew/websocket/_core.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/websocket/_core.py")));
		list.add(new PythonSourceProvider("pew/websocket/handler.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/websocket/handler.py")));
	}

	private static void addWrapperModule(List<PythonContentProvider> list) {
		// Every setup ships the wrapper package, including its JSON parser.
		list.add(new PythonSourceProvider("pew/wrapper/__init__.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/wrapper/__init__.py")));
		list.add(new PythonSourceProvider("pew/wrapper/wrapper.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/wrapper/wrapper.py")));
		list.add(new PythonSourceProvider("pew/wrapper/wrapper_json_parser.py",
				() -> PythonOperatorExecutionTools.class.getResourceAsStream("/com/lanveto/extension/resources/scripts/wrapper/v1/pew/wrapper/wrapper_json_parser.py")));
	}

}
