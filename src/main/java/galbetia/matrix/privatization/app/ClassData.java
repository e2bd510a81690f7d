/*
 * Holds a class name, an operation type code and a JSON payload, with getData returning the
 * payload as JSON text; no constructor or setters are declared, so its fields are set only by
 * direct field assignment such as JSON binding.
 */
package galbetia.matrix.privatization.app;

import com.google.gson.JsonElement;

class ClassData {
    public static final String FRAME_CLASS = "classData";
    private String className;
    private int opType;
    private JsonElement data;


    public String getClassName() {
        return className;
    }

    public int getOpType() {
        return opType;
    }

    public String getData() {
        return data.toString();
    }

    @Override
    public String toString() {
        return "ClassData{" +
                "className='" + className + '\'' +
                ", opType=" + opType +
                ", data=" + data +
                '}';
    }
}
