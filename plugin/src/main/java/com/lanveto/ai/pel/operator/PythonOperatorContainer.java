/*
 * Holds the state of one Python operator: the operator and its description, fixed at construction,
 * plus a function call and a result handler set afterwards. Before setPyFuncCall runs,
 * getPyFuncCall returns null, while the result handler getter wraps the missing case in an empty
 * Optional. Equality and hashing cover all four fields, including the two that change later.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.loader.PythonOperatorDescription;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionCall;
import com.solrevex.tools.ValidationUtilV2;

import java.util.Objects;
import java.util.Optional;

/**
 * Container object for Python Operator information.
 */
class PythonOperatorContainer {

    private final PythonOperator pyOp;
    private final PythonOperatorDescription pyOpDesc;
    /**
     * Null until setPyFuncCall is called.
     */
    private PythonFunctionCall pyFuncCall;
    /**
     * Null until setPythonResultHandler is called, which getPythonResultHandler reports as empty.
     */
    private PythonResultHandler pythonResultHandler;

    /**
     * Creates an instance based on the given python operator and its description.
     *
     * @param pyOp the python operator to encapsulate.
     * @param pyOpDesc the description of the encapsulated python operator.
     */
    PythonOperatorContainer(PythonOperator pyOp, PythonOperatorDescription pyOpDesc) {
        this.pyOp = ValidationUtilV2.requireNonNull(pyOp, "pyOp");
        this.pyOpDesc = ValidationUtilV2.requireNonNull(pyOpDesc, "pyOpDesc");
    }

    public PythonOperator getPyOp() {
        return this.pyOp;
    }

    public PythonOperatorDescription getPyOpDesc() {
        return this.pyOpDesc;
    }

    public PythonFunctionCall getPyFuncCall() {
        return this.pyFuncCall;
    }

    public void setPyFuncCall(PythonFunctionCall pyFuncCall) {
        this.pyFuncCall = ValidationUtilV2.requireNonNull(pyFuncCall, "pyFuncCall");
    }

    public Optional<PythonResultHandler> getPythonResultHandler() {
        return Optional.ofNullable(this.pythonResultHandler);
    }

    public void setPythonResultHandler(PythonResultHandler pythonResultHandler) {
        this.pythonResultHandler = ValidationUtilV2.requireNonNull(pythonResultHandler, "pythonResultHandler");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PythonOperatorContainer that = (PythonOperatorContainer) o;

        // PythonResultHandler does not override equals, so handlers compare by identity.
        return Objects.equals(this.pyOp, that.pyOp)
                && Objects.equals(this.pyOpDesc, that.pyOpDesc)
                && Objects.equals(this.pyFuncCall, that.pyFuncCall)
                && Objects.equals(this.pythonResultHandler, that.pythonResultHandler);
    }

    @Override
    public int hashCode() {
        // The hash includes the two settable fields, so it changes when they are set. Don't call a
        // setter while the container sits in a hash-based collection.
        return Objects.hash(this.pyOp, this.pyOpDesc, this.pyFuncCall, this.pythonResultHandler);
    }
}
