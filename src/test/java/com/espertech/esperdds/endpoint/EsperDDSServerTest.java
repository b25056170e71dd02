package com.espertech.esperdds.endpoint;

import com.espertech.esper.servicexml.GetEngineURIListDocument;
import com.espertech.esper.servicexml.GetEngineURIListResponseDocument;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EsperDDSServerTest extends ServerTestSupport {

    @Test
    public void testStartAnswersAndStopFreesBrokerPort() throws Exception {
        GetEngineURIListDocument request = GetEngineURIListDocument.Factory.newInstance();
        request.addNewGetEngineURIList();
        GetEngineURIListResponseDocument response = client.getEngineURIList(request);
        assertTrue(response.getGetEngineURIListResponse().getStatus().getStatus());
        assertEquals(Arrays.asList("default"), Arrays.asList(response.getGetEngineURIListResponse().getResult().getEngineUriArray()));

        stopServer();
        new ServerSocket(new URI(connectorURL).getPort()).close();
    }
}
