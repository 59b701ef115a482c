/*
 * Applies edited service attributes and then redraws the service page. Apply reads AttribCount and
 * the indexed AttribName, AttribType and AttribValue fields. It builds one ServiceAttribute per
 * index and sends a single ApplyAttributeChangesRequest to one or more agents. Apply must run
 * before body: status becomes true only when every agent has replied. If Apply throws, body shows
 * the failure heading and then renders HtmlServicePage for the same operation.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;

import java.io.IOException;
import java.util.ArrayList;

public class HtmlServiceApply implements HtmlBodyCreator {
    /**
     * Read by body to choose the success or failure heading; stays false unless Apply reaches its
     * end.
     */
    boolean status = false;

    public HtmlServiceApply() {
    }


    public void body(HtmlBody htmlBody, HttpOperation operation)
            throws mellano.epi.management.ManagementException {
        // Creating the Service Management page.
        HtmlServicePage spr = new HtmlServicePage();

        if (status == true) {
            htmlBody.appendHead4(Msg.def.get(Msg.strAttribUpdCN));
        } else {
            htmlBody.appendHead4(Msg.def.get(Msg.strAttribFailCN));
        }
        spr.body(htmlBody, operation);

    }

    void Apply(HttpOperation operation)
            throws mellano.epi.management.ManagementException {
        ServiceContext serviceCtx = operation.getServiceContext();
        AgentContext[] agents;
        // APPLY_ID targets only the agent chosen in the request; any other page id sends the
        // change to every agent of the service.
        if (operation.getPageId() == HttpOperation.APPLY_ID) {
            agents = new AgentContext[1];
            agents[0] = operation.getAgentContext();
        } else {
            agents = serviceCtx.getAgents();
        }

        int attribCount = operation.getInt("AttribCount");
        ArrayList attributes = new ArrayList();
        for (int i = 0; i < attribCount; i++) {
            String attribName = operation.get("AttribName", i);
            String attribType = operation.get("AttribType", i);

            // Each attribute carries a one-element value array holding the submitted string for
            // that index.
            String[] attribValue = new String[1];
            attribValue[0] = operation.get("AttribValue", i);
            ServiceAttribute attrib = new ServiceAttribute(attribName, attribValue, true, attribType);
            attrib.setValue(attribValue);
            attributes.add(attrib);
        }

        RegistryRequest.ApplyAttributeChangesRequest request = new RegistryRequest.ApplyAttributeChangesRequest();

        request.serviceAttributes = (ServiceAttribute[]) attributes.toArray(new ServiceAttribute[attributes.size()]);
        request.serviceName = serviceCtx.getServiceName();
        int max = agents.length;
        for (int i = 0; i < max; i++) {
            try {
                // The agent is locked across send and receive and unlocked in finally, so an
                // IOException still releases it.
                agents[i].lock();
                agents[i].send(request);
                agents[i].receive();

            } catch (IOException ie) {
                // An IOException stops the loop, so agents earlier in the array have already
                // received the request while later ones have not.
                throw new ManagementException(ie.toString(), ie);
            } finally {
                agents[i].unlock();
            }
        }
        status = true;
    }


}
