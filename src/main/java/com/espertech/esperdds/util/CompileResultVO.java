/*
 * Read-only holder of a compile outcome: a result object, an error message and a line and column
 * number, all set once in the constructor because no setters exist.
 */
package com.espertech.esperdds.util;

public class CompileResultVO {

    private Object resultObject;
    private String errorMsg;
    private int line;
    private int column;

    public Object getResultObject() {
        return resultObject;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public CompileResultVO(Object resultObject, String errorMsg, int line, int column) {
        this.resultObject = resultObject;
        this.errorMsg = errorMsg;
        this.line = line;
        this.column = column;
    }
}
