/*
 * Converts an extension's JSON, made of an "extension" object with a name and an "operators"
 * object keyed by operator key, into PythonOperatorDescription objects. For each operator it reads
 * texts, tags, connection, parameters and ports. It builds a Consumer that later creates the ports
 * on an Operator. When the host version is in range, it registers the operator color. Any
 * RuntimeException from missing or mistyped JSON members becomes a
 * PythonExtensionInvalidException.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.loader.model.ExpectedConnection;
import com.lanveto.ai.pel.loader.model.ExpectedInput;
import com.lanveto.ai.pel.loader.model.ExpectedOutput;
import com.lanveto.ai.pel.loader.model.ExpectedParameter;
import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.lanveto.ai.pel.python.util.PythonOperatorTools;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrevex.SolreVex;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SupplierSimplePrecondition;
import com.solrevex.tools.ValidationUtilV2;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Parser for reading {@link PythonOperatorDescription} from a JSON that is stored in {@link PythonExtension}
 */
enum PythonOperatorParser {
	;

	/**
	 * Colors are registered only if the host technical version is at least this value and below
	 * VERSION_CLOUD.
	 */
	private static final VersionNumber VERSION_COLOR_REGISTRY = new VersionNumber(11, 1);
	private static final VersionNumber VERSION_CLOUD = new VersionNumber(200, 0);
	private static final String DEFAULT_ICON = "gearwheel.png";

	static List<PythonOperatorDescription> parseOperators(final PythonExtension pyExt, final JsonObject root) throws PythonExtensionInvalidException {
		try {
			final JsonObject extension = root.getAsJsonObject("extension");
			final String extName = extension.get("name").getAsString();

			final JsonObject operators = root.getAsJsonObject("operators");

			final List<PythonOperatorDescription> list = new ArrayList<>(operators.size());
			// One description is produced per key of the "operators" object, in keySet order.
			for (final String key : operators.keySet()) {
				final JsonObject operator = operators.getAsJsonObject(key);
				final String opName = operator.get("name").getAsString();
				final String opSyn = getAsStringOrNull(operator, "synopsis");
				final String opDesc = getAsStringOrNull(operator, "description");
				final String opGroup = getAsStringOrNull(operator, "group_key");
				final String icon = Optional.ofNullable(getAsStringOrNull(operator, "icon")).orElse(DEFAULT_ICON);
				final String color = getAsStringOrNull(operator, "color");
				// "implementation" is the only text member that must be present and non-empty; the
				// other text members may be absent.
				final String function = ValidationUtilV2.requireNonEmptyString(getAsStringOrNull(operator, "implementation"), "implementation");

				final List<String> tags = new ArrayList<>();
				// The extension name is always the first tag: extName "Text Tools" with tags
				// ["nlp"] gives ["Text Tools", "nlp"].
				tags.add(extName);
				getAsArrayOrEmpty(operator.get("tags")).forEach(tag -> tags.add(tag.getAsString()));
				final PythonOperatorDocBundle bundle = new PythonOperatorDocBundle(key, opName, tags, opSyn, opDesc);
				final ExpectedConnection connection = readConnection(operator.get("connection"));
				// Absent or non-array members for parameters, inputs and outputs become empty
				// lists, not errors.
				final List<ExpectedParameter> parameters = readParameters(getAsArrayOrEmpty(operator.get("parameters")));
				final List<ExpectedInput> expectedInputs = readInputPorts(getAsArrayOrEmpty(operator.get("inputs")));
				final List<ExpectedOutput> expectedOutputs = readOutputPorts(getAsArrayOrEmpty(operator.get("outputs")));

				// The port-building consumer is passed to the description rather than run here.
				list.add(new PythonOperatorDescription(pyExt, opGroup, key, icon, bundle, function,
						connection, expectedInputs, expectedOutputs, parameters,
						addPorts(pyExt, expectedInputs, expectedOutputs)));
				// With version 11.1 the color is registered; with 10.x or 200.0 it is not; with no
				// "color" member nothing is attempted.
				if (color != null && SolreVex.getTechnicalVersion().isAtLeast(VERSION_COLOR_REGISTRY) &&
						!SolreVex.getTechnicalVersion().isAtLeast(VERSION_CLOUD)) {
					PythonOperatorColorUtil.registerColor(pyExt.getNamespace(), key, color);
				}
			}
			return list;

		} catch (final RuntimeException e) {
			// Wrapping makes every malformed-JSON failure surface as one checked exception type.
			throw new PythonExtensionInvalidException(e);
		}
	}

	private static List<ExpectedParameter> readParameters(final JsonArray params) {
		// The stream is parallel, but Collectors.toList keeps the array's order.
		return StreamSupport.stream(params.spliterator(), true).map(JsonElement::getAsJsonObject)
				.map(ExpectedParameter::new).collect(Collectors.toList());
	}

	private static Consumer<Operator> addPorts(final PythonExtension pyExt, final List<ExpectedInput> expectedInputs,
											   final List<ExpectedOutput> expectedOutputs) {
		// Each time the consumer runs, it creates fresh ports on that operator. Input metadata is
		// computed lazily by a supplier, and an input is mandatory unless it is optional. Output
		// metadata is computed once per run.
		return operator -> {
			for (final ExpectedInput input : expectedInputs) {
				final InputPort createdPort = operator.getInputPorts().createPort(input.getName());
				createdPort.addPrecondition(new SupplierSimplePrecondition(createdPort,
						() -> PythonOperatorTools.createMetaDataForDataClass(input.getDataClass(), input.isCollection(),
								pyExt.getSerializableDataClasses()), !input.isOptional()));
			}
			for (final ExpectedOutput output : expectedOutputs) {
				final OutputPort createdPort = operator.getOutputPorts().createPort(output.getName());
				final MetaData outputMd = PythonOperatorTools.createMetaDataForDataClass(output.getDataClass(), output.isCollection(),
						pyExt.getSerializableDataClasses());
				operator.getTransformer().addRule(new GenerateNewMDRule(createdPort, outputMd));
			}
		};
	}

	private static ExpectedConnection readConnection(final JsonElement connectionJson) {
		if (connectionJson != null && connectionJson.isJsonObject()) {
			final JsonObject connection = connectionJson.getAsJsonObject();
			// When a connection object is present, "name", "type" and "optional" are all required.
			return new ExpectedConnection(connection.get("name").getAsString(), connection.get("type").getAsString(), connection.get("optional").getAsBoolean());
		}
		return null;
	}

	private static List<ExpectedInput> readInputPorts(final JsonArray ports) {
		final List<ExpectedInput> list = new ArrayList<>();
		for (final JsonElement port : ports) {
			final JsonObject portJson = port.getAsJsonObject();
			// Inputs require "name", "type" and "optional", while "collection" defaults to false.
			// Outputs have no "optional" member.
			list.add(new ExpectedInput(portJson.get("name").getAsString(), portJson.get("type").getAsString(),
					portJson.get("optional").getAsBoolean(), getAsBoolean(portJson, "collection", false)));
		}
		return list;
	}

	private static List<ExpectedOutput> readOutputPorts(final JsonArray ports) {
		final List<ExpectedOutput> list = new ArrayList<>();
		for (final JsonElement port : ports) {
			final JsonObject portJson = port.getAsJsonObject();
			list.add(new ExpectedOutput(portJson.get("name").getAsString(), portJson.get("type").getAsString(),
					getAsBoolean(portJson, "collection", false)));
		}
		return list;
	}

	private static String getAsStringOrNull(final JsonObject object, final String member) {
		if (object.has(member)) {
			final JsonElement element = object.get(member);
			// An absent member and an explicit JSON null both yield null.
			if (!element.isJsonNull()) {
				return element.getAsString();
			}
		}
		return null;
	}

	private static boolean getAsBoolean(final JsonObject object, final String member, final boolean defaultValue) {
		if (object.has(member)) {
			final JsonElement element = object.get(member);
			if (!element.isJsonNull()) {
				return element.getAsBoolean();
			}
		}
		return defaultValue;
	}

	private static JsonArray getAsArrayOrEmpty(final JsonElement potentialArray) {
		// A non-array value, for example "tags": "x", is treated as empty rather than rejected.
		if (potentialArray != null && potentialArray.isJsonArray()) {
			return potentialArray.getAsJsonArray();
		}
		return new JsonArray();
	}
}
