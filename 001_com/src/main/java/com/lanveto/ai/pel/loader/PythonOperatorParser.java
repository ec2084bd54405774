/*
 * Turns an extension's JSON manifest into one PythonOperatorDescription per member of its
 * "operators" object. It reads texts, group, icon, implementation, tags, parameters and port
 * lists. Ports are not created here: addPorts returns an initializer that each new operator
 * instance runs to build its ports and metadata rules. Any runtime failure while reading becomes a
 * PythonExtensionInvalidException, so one malformed operator rejects the whole manifest.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.loader.model.ExpectedInput;
import com.lanveto.ai.pel.loader.model.ExpectedOutput;
import com.lanveto.ai.pel.loader.model.ExpectedParameter;
import com.lanveto.ai.pel.operator.MetaDataPythonInternalObjectError;
import com.lanveto.ai.pel.operator.PythonInternalIOObject;
import com.lanveto.ai.pel.operator.PythonInternalIOObjectMetaData;
import com.lanveto.ai.pel.operator.PythonOperator;
import com.lanveto.ai.pel.operator.PythonOperatorChainTools;
import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.lanveto.ai.pel.python.util.PythonOperatorTools;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortOwner;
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
 * Utility class for parsing information about operators registered by a {@link PythonExtension}.
 *
 */
enum PythonOperatorParser {
    ;

    /**
     * Used when an operator declares no icon or a JSON null one.
     */
    private static final String DEFAULT_ICON = "gearwheel.png";

    /**
     * Expects root.extension.name and root.operators, whose member names become operator keys.
     * Each operator needs name and implementation; synopsis, description, group_key, icon, tags,
     * parameters, inputs and outputs may be absent.
     */
    static List<PythonOperatorDescription> parseOperators(PythonExtension pyExt, JsonObject root) throws PythonExtensionInvalidException {
        try {
            JsonObject extension = root.getAsJsonObject("extension");
            String extName = extension.get("name").getAsString();
            JsonObject operators = root.getAsJsonObject("operators");
            List<PythonOperatorDescription> list = new ArrayList<>(operators.size());
            for (String key : operators.keySet()) {
                JsonObject operator = operators.getAsJsonObject(key);
                String opName = operator.get("name").getAsString();
                String opSyn = getAsStringOrNull(operator, "synopsis");
                String opDesc = getAsStringOrNull(operator, "description");
                String opGroup = getAsStringOrNull(operator, "group_key");
                String icon = Optional.ofNullable(getAsStringOrNull(operator, "icon")).orElse(DEFAULT_ICON);
                // An absent or null implementation fails here, and the catch below converts the
                // failure.
                String function = ValidationUtilV2.requireNonEmptyString(getAsStringOrNull(operator, "implementation"),
                        "implementation");

                List<String> tags = new ArrayList<>();

                // The extension name always leads the tag list, followed by the declared tags.
                tags.add(extName);

                getAsArrayOrEmpty(operator.get("tags")).forEach(tag -> tags.add(tag.getAsString()));

                PythonOperatorDocBundle bundle = new PythonOperatorDocBundle(key, opName, tags, opSyn, opDesc);
                List<ExpectedParameter> parameters = readParameters(getAsArrayOrEmpty(operator.get("parameters")));
                List<ExpectedInput> expectedInputs = readInputPorts(getAsArrayOrEmpty(operator.get("inputs")));
                List<ExpectedOutput> expectedOutputs = readOutputPorts(getAsArrayOrEmpty(operator.get("outputs")));
                // The initializer closure keeps the parsed port lists and the extension for use at
                // operator creation.
                list.add(new PythonOperatorDescription(pyExt, opGroup, key, icon, bundle, function, expectedInputs,
                                expectedOutputs, parameters, addPorts(pyExt, expectedInputs, expectedOutputs)));
            }
            return list;
        } catch (RuntimeException e) {
            throw new PythonExtensionInvalidException(e);
        }
    }

    /**
     * Builds one ExpectedParameter per element, and each element must be a JSON object.
     */
    private static List<ExpectedParameter> readParameters(JsonArray params) {
        return StreamSupport.stream(params.spliterator(), true)
                .map(JsonElement::getAsJsonObject)
                .map(ExpectedParameter::new)
                .collect(Collectors.toList());
    }

    /**
     * Each input port gets a precondition whose expected metadata is built on demand from its data
     * class and the extension's serializable classes; it is mandatory unless the port is optional.
     * An output whose data class maps to a PythonInternalIOObject type gets generated internal
     * metadata, plus an error when it is connected to an operator that is neither a PythonOperator
     * nor an allowed orchestrator. Other outputs get metadata computed once at initialization.
     */
    private static Consumer<Operator> addPorts(PythonExtension pyExt, List<ExpectedInput> expectedInputs,
                                               List<ExpectedOutput> expectedOutputs) {
        return operator -> {
            for (ExpectedInput input : expectedInputs) {
                InputPort createdPort = operator.getInputPorts().createPort(input.getName());
                createdPort.addPrecondition(new SupplierSimplePrecondition(createdPort,
                        () -> PythonOperatorTools.createMetaDataForDataClass(input.getDataClass(), input.isCollection(),
                                pyExt.getSerializableDataClasses()), !input.isOptional()));
            }
            for (ExpectedOutput output : expectedOutputs) {
                OutputPort createdPort = operator.getOutputPorts().createPort(output.getName());

                Class<? extends IOObject> ioClass = PythonOperatorTools.getIOObjectClassForDataClass(
                        output.getDataClass(),
                        pyExt.getSerializableDataClasses().keySet()
                );

                if (PythonInternalIOObject.class.isAssignableFrom(ioClass)) {
                    operator.getTransformer().addRule(new GenerateNewMDRule(createdPort,
                            new PythonInternalIOObjectMetaData(output.getDataClass())){
                        @Override
                        public void transformMD(){
                            super.transformMD();
                            if(createdPort.isConnected()) {
                                InputPort targetPort = createdPort.getOpposite();
                                // A port collection without an owner yields no target operator,
                                // and then no error is added.
                                Operator targetOp = Optional.ofNullable(targetPort.getPorts().getOwner()).map(PortOwner::getOperator).orElse(null);

                                if (targetOp != null && !(targetOp instanceof PythonOperator) && !PythonOperatorChainTools.ALLOWED_ORCHESTRATORS.contains(
                                        targetOp.getClass())) {
                                    createdPort.addError(new MetaDataPythonInternalObjectError(createdPort));
                                }
                            }
                        }
                    });
                } else {
                    MetaData outputMd = PythonOperatorTools.createMetaDataForDataClass(output.getDataClass(),
                            output.isCollection(),
                            pyExt.getSerializableDataClasses());
                    operator.getTransformer().addRule(new GenerateNewMDRule(createdPort, outputMd));
                }


            }
        };
    }

    /**
     * Name, type and optional are required; collection defaults to false when absent or null.
     */
    private static List<ExpectedInput> readInputPorts(JsonArray ports) {
        List<ExpectedInput> list = new ArrayList<>();
        for (JsonElement port : ports) {
            JsonObject portJson = port.getAsJsonObject();
            list.add(new ExpectedInput(portJson.get("name").getAsString(),
                    portJson.get("type").getAsString(),
                    portJson.get("optional").getAsBoolean(),
                    getAsBoolean(portJson, "collection", false)));
        }
        return list;
    }

    /**
     * Works like the input reader but without an optional flag.
     */
    private static List<ExpectedOutput> readOutputPorts(JsonArray ports) {
        List<ExpectedOutput> list = new ArrayList<>();
        for (JsonElement port : ports) {
            JsonObject portJson = port.getAsJsonObject();
            list.add(new ExpectedOutput(portJson.get("name").getAsString(),
                    portJson.get("type").getAsString(),
                    getAsBoolean(portJson, "collection", false)));
        }
        return list;
    }

    /**
     * Returns null for both an absent member and JSON null, so callers treat the two alike.
     */
    private static String getAsStringOrNull(JsonObject object, String member) {
        if (object.has(member)) {
            JsonElement element = object.get(member);
            if (!element.isJsonNull()) {
                return element.getAsString();
            }
        }
        return null;
    }

    private static boolean getAsBoolean(JsonObject object, String member, boolean defaultValue) {
        if (object.has(member)) {
            JsonElement element = object.get(member);
            if (!element.isJsonNull()) {
                return element.getAsBoolean();
            }
        }
        return defaultValue;
    }

    /**
     * A missing or non-array element becomes an empty array, so an absent list yields zero tags,
     * parameters or ports rather than an error.
     */
    private static JsonArray getAsArrayOrEmpty(JsonElement potentialArray) {
        if (potentialArray != null && potentialArray.isJsonArray()) {
            return potentialArray.getAsJsonArray();
        }
        return new JsonArray();
    }

}
