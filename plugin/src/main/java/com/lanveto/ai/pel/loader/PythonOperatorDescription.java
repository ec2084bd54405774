/*
 * Describes one operator of a Python extension to the operator framework, and operators created
 * from it are PythonOperator instances. It holds the implementation function, the expected ports
 * and parameters, and the port initializer parsed from the manifest. It derives its key, provider
 * name, group and source paths from the owning extension.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.loader.model.ExpectedConnection;
import com.lanveto.ai.pel.loader.model.ExpectedInput;
import com.lanveto.ai.pel.loader.model.ExpectedOutput;
import com.lanveto.ai.pel.loader.model.ExpectedParameter;
import com.lanveto.ai.pel.operator.PythonOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.documentation.OperatorDocBundle;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The {@link OperatorDescription} for a described operator of the {@link PythonExtension}.
 *
 */
public class PythonOperatorDescription extends OperatorDescription {

    /**
     * Namespace, name, root-level flag, module and sources are read from this object on every
     * call.
     */
    private final PythonExtension extension;
    /**
     * The key as declared in the manifest, without the namespace prefix.
     */
    private final String key;
    private final String function;
    private final ExpectedConnection connection;
    private final List<ExpectedParameter> parameters;
    private final List<ExpectedInput> expectedInputs;
    private final List<ExpectedOutput> expectedOutputs;
    /**
     * Run on each created operator to add its ports and metadata rules.
     */
    private final Consumer<Operator> initializer;

    PythonOperatorDescription(PythonExtension extension, String groupKey, String key, String iconName,
                              OperatorDocBundle bundle, String function, ExpectedConnection connection, List<ExpectedInput> expectedInputs,
                              List<ExpectedOutput> expectedOutputs, List<ExpectedParameter> parameters,
                              Consumer<Operator> initializer) {
        // getGroupKey places the group below the extension name unless operators are listed at root level
        super(getGroupKey(groupKey, extension.getName(), extension.isListingOperatorsAtRootLevel()), key, PythonOperator.class,
                null, iconName,
                extension.getProvider(), bundle);
        this.extension = extension;
        this.key = key;
        this.function = function;
        this.connection = connection;
        this.expectedInputs = expectedInputs;
        this.expectedOutputs = expectedOutputs;
        this.parameters = parameters;
        this.initializer = initializer;
    }

    @Override
    public String getKey() {
        // Prefixes the namespace so equal keys in different extensions stay distinct: namespace
        // "ns" and key "op" give "ns:op".
        return extension.getNamespace() + ":" + key;
    }

    @Override
    public String getProviderName() {
        return extension.getName();
    }

    @Override
    public boolean isUsingExtensionTreeRoot() {
        return extension.isListingOperatorsAtRootLevel();
    }

    public PythonExtension getExtension() {
        return extension;
    }

    public String getFunction() {
        return function;
    }

    public ExpectedConnection getConnection() {
        return connection;
    }

    public List<ExpectedInput> getExpectedInputs() {
        return expectedInputs;
    }

    public List<ExpectedOutput> getExpectedOutputs() {
        return expectedOutputs;
    }

    public List<ParameterType> createParameterTypes(PythonOperator operator) {
        // Creates new parameter types for each operator instance.
        return parameters.stream()
                .map(expectedParameter -> expectedParameter.getAnnotatedParameterType(operator))
                .collect(Collectors.toList());
    }

    public Consumer<Operator> getInitializer() {
        return initializer;
    }

    public List<String> getSources() {
        // Relative paths are resolved against the working directory before being turned into
        // strings.
        return extension.getTransitiveSources()
                .stream()
                .map(Path::toAbsolutePath)
                .map(Path::toString)
                .collect(Collectors.toList());
    }

    public String getModule() {
        return extension.getModule();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        PythonOperatorDescription that = (PythonOperatorDescription) o;
        // Beyond the superclass check, this compares the raw key, the function and the port lists;
        // the parameters, connection and extension are not compared.
        return Objects.equals(key, that.key)
                && Objects.equals(function, that.function)
                && Objects.equals(expectedInputs, that.expectedInputs)
                && Objects.equals(expectedOutputs, that.expectedOutputs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), key, function, expectedInputs, expectedOutputs);
    }

    @Override
    public String toString() {
        return "PythonOperatorDescription{"
                + "key='" + key + '\''
                + ", function='" + function + '\''
                + '}';
    }

    /**
     * At root level the manifest group key is used as-is and must not be blank. Otherwise the
     * group is "extensions." plus the lower-cased extension name with spaces replaced by
     * underscores, plus the group key if given: "My Ext" with "tools" gives
     * "extensions.my_ext.tools", and with null gives "extensions.my_ext".
     */
    private static String getGroupKey(String groupKey, String extensionName, boolean listOperatorsAtRootLevel) {
        if (listOperatorsAtRootLevel) {
            if (StringUtils.trimToNull(groupKey) == null) {
                throw new IllegalArgumentException(
                        "Python extension group key must not be empty when listing operators at root level!");
            }
            return groupKey;
        }
        return String.format("extensions.%s%s",
                extensionName.toLowerCase().replace(" ", "_"),
                groupKey != null ? "." + groupKey : "");
    }
}
