package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.loader.PythonOperatorDescription;
import com.lanveto.ai.pel.loader.model.ExpectedConnection;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.ProcessTools;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * This is the operator implementation of python operators. It retrieves the necessary information from the provided description.
 */
public class PythonOperator extends Operator implements ConnectionSelectionProvider {

	private ConnectionInformationSelector connectionSelector;

	/**
	 * This object contains all needed information in order to resolve and execute the operator. It should not be modified once the operator is created.
	 * Doing so will result in undefined behaviour
	 */
	private final PythonOperatorDescription pyOpDesc;

	/**
	 * The random unique id of this operator instance.
	 */
	private final String opId;

	public PythonOperator(final OperatorDescription description) {
		super(description);
		pyOpDesc = (PythonOperatorDescription) description;
		// A connection selector and its check rule exist only when the description declares a
		// connection. Otherwise getConnectionSelector returns null.
		if (pyOpDesc.getConnection() != null) {
			initConnectionSelector(pyOpDesc.getConnection());
			getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
		}
		// Each operator instance gets its own random id. It is not stable across copies or
		// reloads.
		this.opId = UUID.randomUUID().toString();

		// Runs last, so the initializer sees the selector, the transform rule and opId already
		// set.
		pyOpDesc.getInitializer().accept(this);
	}

	public void doWork() throws OperatorException {
		PythonOperatorExecutionTools.executePythonOperator(this);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The base parameters come first, then the description's parameters, which are built again
		// on every call.
		final List<ParameterType> parameterTypes = new ArrayList<>(super.getParameterTypes());
		parameterTypes.addAll(pyOpDesc.createParameterTypes(this));
		return parameterTypes;
	}

	public ConnectionInformationSelector getConnectionSelector() {
		return this.connectionSelector;
	}

	public void setConnectionSelector(final ConnectionInformationSelector connectionSelector) {
		this.connectionSelector = connectionSelector;
	}

	public String getOpId() {
		return opId;
	}

	public String getProcessUUID() {
		// With no parent process, the operator id stands in for the process id.
		return getProcessUUID(ProcessTools.getParentProcess(this));
	}

	PythonOperatorDescription getPythonOperatorDescription() {
		return pyOpDesc;
	}

	/**
	 * Initializes connection selector in case connection support is enabled for the operator.
	 *
	 * @param expectedConnection
	 * 		the expected connection
	 */
	private void initConnectionSelector(ExpectedConnection expectedConnection) {

		// Whether the connection port is mandatory follows the optional flag of the expected
		// connection.
		this.connectionSelector = new ConnectionInformationSelector(this, pyOpDesc.getConnection().getConnectionType()) {

			protected boolean portMandatory() {
				return !expectedConnection.isOptional();
			}
		};

		this.connectionSelector.makeDefaultPortTransformation();
	}

	private String getProcessUUID(final com.solrevex.Process process) {
		if (process == null) {
			return getOpId();
		} else {
			return getCachedProcessUUID(process);
		}
	}

	/**
	 * Weak keys let entries go once a process is no longer referenced. Access is through the
	 * synchronized method only, since WeakHashMap is not thread-safe.
	 */
	private static final WeakHashMap<com.solrevex.Process, Pair<String, String>> processIds = new WeakHashMap<>();

	/**
	 * Returns a UUID for the process which is renewed whenever the process start macro changes.
	 */
	private static synchronized String getCachedProcessUUID(final com.solrevex.Process process) {
		final String start = process.getMacroHandler().getMacro("process_start");
		Pair<String, String> startAndUuid = processIds.get(process);
		// A new id is made whenever process_start differs from the stored value, so each run gets
		// a fresh id. If the macro is null, every call makes a new one.
		if (startAndUuid == null || startAndUuid.getFirst() == null || !startAndUuid.getFirst().equals(start)) {
			startAndUuid = new Pair<>(start, UUID.randomUUID().toString());
			processIds.put(process, startAndUuid);
		}
		return startAndUuid.getSecond();
	}

}
