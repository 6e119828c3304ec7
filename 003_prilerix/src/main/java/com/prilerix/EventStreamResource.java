/*
 * Exposes GET /events as a server-sent-event stream. A non-blank machineID hands the sink to
 * EventBus and leaves it open for later publishes; otherwise the sink is closed at once.
 */
package com.prilerix;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

@Path("/events")
public class EventStreamResource {

    @GET
    @Produces("text/event-stream")
    public void listen(
        @QueryParam("machineID") String machineID,
        @Context SseEventSink eventSink,
        @Context Sse sse
    ) {
        // isBlank also rejects whitespace-only IDs such as "  ".
        if (machineID == null || machineID.isBlank()) {
            eventSink.close();
            return;
        }

        EventBus.register(machineID, eventSink, sse);
    }
}
