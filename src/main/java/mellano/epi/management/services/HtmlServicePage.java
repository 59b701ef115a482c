/*
 * Renders the management page for one service on one agent. Header links come first, then a table
 * naming the application and service. When the service runs on several agents, the table also
 * offers an agent selector. The current agent is then asked for service info. Attributes are
 * rendered with the writable ones inside one Apply form, and each operation gets its own Invoke
 * form. HtmlServiceApply and HtmlServicePerform call body after their action, so the field names
 * written here must match the keys they read back. A single outOper is cleared and reused for
 * every link and form target.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;
import mellano.epi.util.Sys;

import java.io.IOException;

public class HtmlServicePage implements HtmlBodyCreator {
    public void body(HtmlBody htmlBody, HttpOperation operation)
            throws mellano.epi.management.ManagementException {
        ApplicationContext appCtx = operation.getApplicationContext();
        AgentContext agentCtx = operation.getAgentContext();
        ServiceContext serviceCtx = operation.getServiceContext();
        AgentContext[] agents = serviceCtx.getAgents();
        HttpOperation outOper = new HttpOperation();

        outOper.set("Page", "LoggedOff");
        htmlBody.append("EPI v" + Sys.getProperty("epi.version") + " - ");
        htmlBody.appendRefFontSize(Msg.def.get(Msg.strLogoffCN), "?" + outOper.toString(), 2);

        outOper = new HttpOperation();
        outOper.set("Page", "ListApps");
        htmlBody.appendHead1HRef(Msg.def.get(Msg.strEPIMgmtCN), "?" + outOper.toString());

        htmlBody.startTable();
        htmlBody.startTR();
        htmlBody.startTD();
        htmlBody.appendBold(Msg.def.get(Msg.strApplicationCN) + ":");
        htmlBody.endTD();
        htmlBody.startTD();

        outOper.clear();
        outOper.set("Page", "ListServices");
        outOper.set("App", appCtx.getId());
        htmlBody.appendRef(appCtx.getAppName(), "?" + outOper.toString());

        htmlBody.endTD();
        htmlBody.endTR();

        htmlBody.startTR();
        htmlBody.startTD();
        htmlBody.appendBold(Msg.def.get(Msg.strServiceCN) + ":");
        htmlBody.endTD();
        htmlBody.startTD();
        htmlBody.appendItalics(serviceCtx.getServiceName());
        htmlBody.endTD();
        htmlBody.endTR();

        // The agent row appears only for multi-agent services. Each option's value is a complete
        // DispService query for that agent, and the option whose name equals the current agent's
        // name is preselected.
        if (agents.length > 1) {
            htmlBody.startTR();
            htmlBody.startTD();
            htmlBody.appendBold(Msg.def.get(Msg.strAgentCN) + ":");
            htmlBody.endTD();
            outOper.clear();
            outOper.set("Page", "DispService");
            outOper.set("App", appCtx.getId());
            outOper.set("Service", serviceCtx.getId());
            htmlBody.startForm("");
            htmlBody.startTD();
            htmlBody.appendFunctionPageJump();
            htmlBody.beginSelect("Agent", true);
            int max = agents.length;
            for (int i = 0; i < max; i++) {
                outOper.clear();
                outOper.set("Page", "DispService");
                outOper.set("App", appCtx.getId());
                outOper.set("Service", serviceCtx.getId());
                outOper.set("Agent", agents[i].getId());
                htmlBody.addSelectOption(agents[i].getName(), "?" + outOper.toString(), agents[i].getName().equals(agentCtx.getName()));
            }
            htmlBody.endSelect();
            htmlBody.endTD();
            htmlBody.endForm();
            htmlBody.endTR();
        }

        htmlBody.endTable();
        htmlBody.appendHl();
        RegistryRequest.GetServiceInfoRequest request = new RegistryRequest.GetServiceInfoRequest();
        request.serviceName = serviceCtx.getServiceName();

        RegistryRequest.GetServiceInfoReply reply = null;
        try {
            // The agent stays locked while the request is sent and its reply received; unlock runs
            // in finally even if IO fails.
            agentCtx.lock();
            agentCtx.send(request);
            reply = (RegistryRequest.GetServiceInfoReply) agentCtx.receive();
            // A failed reply only adds the exception text; rendering continues with whatever
            // attribute and operation fields the reply holds.
            if (reply.isFailed()) {
                htmlBody.append(reply.getMgmtException().toString());
            }
        } catch (IOException ie) {
            throw new ManagementException(ie.toString(), ie);
        } finally {
            agentCtx.unlock();
        }
        //this part gets all the attributes of the service
        if (reply.serviceAttributes != null && reply.serviceAttributes.length > 0) {
            htmlBody.startTable();
            // The first pass numbers only writable attributes, densely from 0. For example,
            // attributes [A read-only, B writable, C writable] give AttribName 0=B, AttribName 1=C
            // and AttribCount=2 in the Apply target.
            int outAttribCount = 0;
            outOper.clear();
            outOper.set("Page", "Apply");
            outOper.set("App", appCtx.getId());
            outOper.set("Agent", agentCtx.getId());
            outOper.set("Service", serviceCtx.getId());
            //counting the # of writable attributes to update
            int max = reply.serviceAttributes.length;
            for (int i = 0; i < max; i++) {
                ServiceAttribute servAttrib = reply.serviceAttributes[i];
                if (servAttrib.isWritable()) {
                    outOper.set("AttribName", outAttribCount, servAttrib.getAtrName());
                    outOper.set("AttribType", outAttribCount, servAttrib.getExpectedType());
                    outAttribCount++;
                }
            }
            outOper.set("AttribCount", outAttribCount);
            // The form opens only when something is writable; endForm at the end is guarded by
            // curOutAttrib, which counts the same writable attributes, so the two stay paired.
            if (outAttribCount > 0) {
                htmlBody.startForm(outOper.toString());
            }
            // The second pass must visit attributes in the same order as the first, so that
            // AttribValue i lines up with AttribName i when HtmlServiceApply reads them back.
            int curOutAttrib = 0;
            max = reply.serviceAttributes.length;
            for (int i = 0; i < max; i++) {
                ServiceAttribute servAttrib = reply.serviceAttributes[i];
                htmlBody.startTR();
                htmlBody.appendTL(servAttrib.getAtrName());
                String[] value = servAttrib.getValue();
                if (servAttrib.isWritable()) {
                    // After clearing, the text field name holds only the indexed AttribValue key.
                    // Only the first value is shown, HTML-escaped.
                    outOper.clear();
                    outOper.set("AttribValue", curOutAttrib++, null);
                    htmlBody.appendTLV(outOper.toString(), HtmlExceptionPage.escapeHtml(value[0]));
                } else {
                    // A read-only String[] attribute is listed in a select showing every value,
                    // with option values "ignore" plus the attribute index. Other read-only
                    // attributes show only value[0] as text.
                    if (servAttrib.getExpectedType().compareTo ("[Ljava.lang.String;") == 0)
                    {					
                        htmlBody.startTD();
                     	htmlBody.beginSelect(servAttrib.getAtrName(), false);
						int max2 = servAttrib.getValue().length;
						for (int j = 0; j < max2; j++)
						{
							htmlBody.addSelectOption(servAttrib.getValue()[j], "ignore" + Integer.toString(i), false);
						}
						htmlBody.endSelect();
						htmlBody.endTD();
                    }
                	else
	                    htmlBody.appendTL(value[0]);                    
                }

                htmlBody.endTR();
            }
            if (curOutAttrib > 0) {
                // The ApplyAll checkbox is offered only when the service has several agents.
                if (agents.length > 1) {
                    outOper.clear();
                    outOper.set("Page", null);
                    htmlBody.appendCheckBox(outOper.toString(), "ApplyAll", Msg.def.get(Msg.strApplyAllCN), false);
                }
                // The submit input gets an empty name; the Apply fields travel in the form target
                // built above.
                htmlBody.appendInput("", Msg.def.get(Msg.strApplyCN));
                htmlBody.endForm();
            }
            htmlBody.endTable();
        } else {
            htmlBody.appendCloseText("** " + Msg.def.get(Msg.strNoattributesCN) + "  **", null);
        }
        htmlBody.appendHl();
        //this part gets all the methods of the services
        if (reply.serviceOperations != null && reply.serviceOperations.length > 0) {
            htmlBody.startTable();
            int max = reply.serviceOperations.length;
            for (int i = 0; i < max; i++) {
                ServiceOperation servOperation = reply.serviceOperations[i];
                // The signature row is built from display type names. For example, return type
                // "void", name "reset" and parameter types ["int", "[Ljava.lang.String;"] give
                // "void <b>reset</b>(int, String[])".
                StringBuffer funcStr = new StringBuffer(getTypeDisplayName(servOperation.getReturnType()) + " <b>");
                funcStr.append(servOperation.getName() + "</b>(");
                for (int j = 0; j < servOperation.getParameterTypes().length; j++) {
                    funcStr.append(getTypeDisplayName(servOperation.getParameterTypes()[j]));
                    if ((j + 1) < servOperation.getParameterTypes().length) {
                        funcStr.append(", ");
                    }
                }
                funcStr.append(")");
                htmlBody.startTR();
                htmlBody.appendTL(funcStr.toString());
                htmlBody.endTR();
                htmlBody.startTR();
                htmlBody.startTD();
                htmlBody.startTable();

                // The Invoke target carries the method name, return type, ParamCount and indexed
                // ParamType entries, which HtmlServicePerform reads back under the same keys.
                outOper.clear();
                outOper.set("Page", "Invoke");
                outOper.set("App", appCtx.getId());
                outOper.set("Agent", agentCtx.getId());
                outOper.set("Service", serviceCtx.getId());
                outOper.set("Method", servOperation.getName());
                outOper.set("ReturnType", servOperation.getReturnType());
                outOper.set("ParamCount", servOperation.getParameterTypes().length);
                for (int j = 0; j < servOperation.getParameterTypes().length; j++) {
                    outOper.set("ParamType", j, servOperation.getParameterTypes()[j]);
                }

                htmlBody.startForm(outOper.toString());
                htmlBody.startTR();
                htmlBody.appendInput("", Msg.def.get(Msg.strInvokeCN));

                // One empty text field per parameter, named by its ParamValue index, so parameter
                // j's value pairs with ParamType j.
                for (int j = 0; j < servOperation.getParameterTypes().length; j++) {
                    outOper.clear();
                    outOper.set("ParamValue", j, null);
                    htmlBody.appendTLV(outOper.toString(), "");
                }

                htmlBody.endTR();
                htmlBody.endForm();
                htmlBody.endTable();
                htmlBody.endTD();
                htmlBody.endTR();
            }
            htmlBody.endTable();
        } else {
            htmlBody.appendCloseText("** " + Msg.def.get(Msg.strNooperationsCN) + " **", null);
        }
    }

    /**
     * Converts JVM array type names of one dimension to source form, and passes other names to
     * getTypeDisplayName2. For "[Ljava.lang.String;", substring(2, length-1) yields
     * "java.lang.String"; appending "[]" and stripping the prefix gives "String[]". Other names
     * starting with '[', such as "[[I", are returned unchanged. An empty name throws at charAt(0).
     */
    private String getTypeDisplayName(String typeName) {
        if (typeName.charAt(0) != '[') {
            return getTypeDisplayName2(typeName);
        } else {
            if (typeName.equals("[I")) {
                return "int[]";
            }
            if (typeName.equals("[C")) {
                return "char[]";
            }
            if (typeName.equals("[S")) {
                return "short[]";
            }
            if (typeName.equals("[Z")) {
                return "boolean[]";
            }
            if (typeName.equals("[F")) {
                return "float[]";
            }
            if (typeName.equals("[D")) {
                return "double[]";
            }
            if (typeName.equals("[J")) {
                return "long[]";
            }
            if (typeName.equals("[B")) {
                return "byte[]";
            }
            if (typeName.startsWith("[L")) {
                return getTypeDisplayName2(
                        typeName.substring(2, typeName.length() - 1) + "[]");
            }
            return typeName;
        }
    }

    /**
     * Removes only a leading "java.lang." prefix. For example, "java.lang.Integer" becomes
     * "Integer" and "java.lang.reflect.Method" becomes "reflect.Method", while "java.util.List" is
     * unchanged.
     */
    public String getTypeDisplayName2(String typeName) {
        String prefix = "java.lang.";
        if (typeName.startsWith(prefix)) {
            return typeName.substring(prefix.length());
        }
        return typeName;
    }
}
