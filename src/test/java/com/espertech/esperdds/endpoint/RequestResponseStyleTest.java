/*
 * Runs a control bus round trip with the temporary-queue request/response style and a 50-byte text
 * message limit, checking that a statement created beforehand is listed in the getStatements
 * reply.
 */
package com.espertech.esperdds.endpoint;

import com.espertech.esper.servicexml.CreateStatementDocument;
import com.espertech.esper.servicexml.GetStatementsDocument;
import com.espertech.esper.servicexml.GetStatementsResponseDocument;
import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.client.config.ControlBus;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The per-request temporary queue style on both sides, with every XML reply over the size limit travelling compressed.
 */
public class RequestResponseStyleTest extends ServerTestSupport {

    /**
     * ServerTestSupport calls this before building the server and then connects the client with
     * the same style, so both sides use temporary queues.
     */
    protected void configure(ConfigurationDDS config) {
        config.getSettings().getControlBus().setRequestResponseStyle(ControlBus.RequestResponseStyle.TEMPQUEUE);
        // A getStatements reply naming S1 is larger than 50 bytes of XML, so it takes the
        // compressed path.
        config.getSettings().getControlBus().setMaxTextmsgSizeBytes(50);
    }

    @Test
    public void testTempQueueStyleWithCompressedReply() {
        createStatement("S1", "create schema MyEvent (id string)");
        GetStatementsDocument request = GetStatementsDocument.Factory.newInstance();
        request.addNewGetStatements();
        GetStatementsResponseDocument response = client.getStatements(request);
        assertTrue(response.getGetStatementsResponse().getStatus().getStatus());
        assertEquals("S1", response.getGetStatementsResponse().getResult().getStatementArray(0).getName());
    }
}
