package mellano.epi.management.services;

import java.io.Serializable;

/**
 * An MBean operation of a service as the registry hands it between agent and console: its name,
 * return type and parameter types, and the parameter values (as strings) of one call.
 */
public class ServiceOperation implements Serializable {

    static final long serialVersionUID = 1L;

    private String name;
    private String returnType;
    private String[] parameterTypes;
    private String[] parameterValues;

    public ServiceOperation(String name, String returnType, String[] parameterTypes) {
        this.name = name;
        this.returnType = returnType;
        this.parameterTypes = parameterTypes == null ? new String[0] : parameterTypes;
        this.parameterValues = new String[this.parameterTypes.length];
    }

    public String getName() {
        return name;
    }

    public String getReturnType() {
        return returnType;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public String[] getParameterValues() {
        return parameterValues;
    }

    public void setParameterValues(String[] parameterValues) {
        this.parameterValues = parameterValues;
    }
}
