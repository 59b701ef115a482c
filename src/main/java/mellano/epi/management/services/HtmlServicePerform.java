/*
 * Invokes a service operation and then redraws the service page. Perform rebuilds the call from
 * Method, ReturnType, ParamCount and the indexed ParamType and ParamValue fields that
 * HtmlServicePage's Invoke form produces. It sends an InvokeOperationRequest to the current agent
 * under that agent's lock and stores the returned strings. body must run after Perform: it reports
 * the outcome from status and returnStr, then renders HtmlServicePage. If Perform throws, status
 * stays false and the failure heading is shown.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;

import java.io.IOException;
import java.util.ArrayList;

public class HtmlServicePerform implements HtmlBodyCreator {
    /**
     * Becomes true once a reply arrives, whether or not the reply reports failure.
     */
    boolean status = false;
    /**
     * Null or empty means no return value. One element is shown preformatted; several are listed
     * in a select.
     */
    String[] returnStr = null;

    public HtmlServicePerform() {
    }


    public void body(HtmlBody htmlBody, HttpOperation operation)
            throws mellano.epi.management.ManagementException {
        HtmlServicePage spr = new HtmlServicePage();
        if (status == true) {
            htmlBody.appendHead4(Msg.def.get(Msg.strOperPerfmCN));
            // A single return value is shown inside a pre block. Two or more values go into a
            // select placed inside an H4 element assembled by hand.
            if ((returnStr != null) && (returnStr.length != 0)) {
                if (returnStr.length == 1) {
                    htmlBody.appendHead4(Msg.def.get(Msg.strRetValCN) + "=");
                    htmlBody.appendPre(returnStr[0]);
                } else {
                    htmlBody.append("<H4>" + Msg.def.get(Msg.strRetValCN) + "=");
                    htmlBody.beginSelect("returnVal", false);
                    int max = returnStr.length;
                    for (int i = 0; i < max; i++) {
                        htmlBody.addSelectOption(returnStr[i], "", false);
                    }
                    htmlBody.endSelect();
                    htmlBody.append("</H4>");
                }
            } else {
                htmlBody.appendHead4(Msg.def.get(Msg.strNoRetValCN));
            }
        } else {
            htmlBody.appendHead4(Msg.def.get(Msg.strOperFailCN));
        }
        spr.body(htmlBody, operation);
    }

    void Perform(HttpOperation operation)
            throws mellano.epi.management.ManagementException {
        AgentContext agentCtx = operation.getAgentContext();
        ServiceContext serviceCtx = operation.getServiceContext();

        String methodName = operation.get("Method");
        String returnType = operation.get("ReturnType");
        int paramCount = operation.getInt("ParamCount");
        ArrayList operationsValues = new ArrayList();
        ArrayList operationTypes = new ArrayList();

        // Parameter types and values stay strings and are paired by index; a missing index is
        // passed through as whatever operation.get returns.
        for (int i = 0; i < paramCount; i++) {
            operationTypes.add(operation.get("ParamType", i));
            operationsValues.add(operation.get("ParamValue", i));
        }

        ServiceOperation servOper = new ServiceOperation(methodName, returnType, (String[]) operationTypes.toArray(new String[operationTypes.size()]));
        servOper.setParameterValues((String[]) operationsValues.toArray(new String[operationsValues.size()]));

        RegistryRequest.InvokeOperationRequest request = new RegistryRequest.InvokeOperationRequest();
        request.serviceName = serviceCtx.getServiceName();
        request.serviceOperation = servOper;
        RegistryRequest.InvokeOperationReply reply = null;
        try {
            agentCtx.lock();
            agentCtx.send(request);
            reply = (RegistryRequest.InvokeOperationReply) agentCtx.receive();

        } catch (IOException ie) {
            throw new ManagementException(ie.toString(), ie);
        } finally {
            agentCtx.unlock();
        }

        // A failed reply is not treated as failure here: its exception text becomes the single
        // return value, so body shows it under the performed heading.
        if (reply.isFailed() == true) {
            returnStr = new String[1];
            returnStr[0] = reply.getMgmtException().toString();
        } else {
            returnStr = reply.operationReturn;
        }
        status = true;

    }
}
