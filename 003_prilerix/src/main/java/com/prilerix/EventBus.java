/*
 * Keeps an in-memory, process-wide registry of server-sent-event sinks keyed by machine ID, and
 * pushes a JSON object to each sink registered under one ID. register adds sinks atomically per
 * key. publish sends to each sink, drops closed or failing sinks, and removes the key once its set
 * is empty.
 */
package com.prilerix;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.JsonObject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

public class EventBus {

    // machine ID -> one or more SSE clients
    private static final Map<String, Set<Client>> subscribers = new ConcurrentHashMap<>();

    public static void register(String machineID, SseEventSink sink, Sse sse) {
        // compute runs atomically per key, so two concurrent registrations for a new ID share one
        // set instead of one replacing the other.
        subscribers.compute(machineID, (m, clients) -> {
            Set<Client> set = (clients == null) ? ConcurrentHashMap.newKeySet() : clients;
            set.add(new Client(sink, sse));
            return set;
        });
    }

    public static void publish(String machineID, JsonObject data) {
        Set<Client> clients = subscribers.get(machineID);
        if (clients == null) return;

        // A closed sink is removed without a send; a failed send closes the sink, ignoring close
        // errors, and removes it.
        clients.removeIf(c -> {
            if (c.sink.isClosed()) return true;
            try {
                // Build and send SSE event
                c.sink.send(
                    c.sse.newEventBuilder()
                         .mediaType(MediaType.APPLICATION_JSON_TYPE)
                         .data(JsonObject.class, data)
                         .build()
                );
                return false;
            } catch (Exception e) {
                try { c.sink.close(); } catch (Exception ignore) { }
                return true;
            }
        });

        if (clients.isEmpty()) {
            // Emptiness is checked again inside computeIfPresent because a register may have added
            // a client after the check above; returning null removes the mapping.
            subscribers.computeIfPresent(machineID, (m, set) -> set.isEmpty() ? null : set);
        }
    }

    private static class Client {
        final SseEventSink sink;
        final Sse sse;

        Client(SseEventSink sink, Sse sse) {
            this.sink = sink;
            this.sse  = sse;
        }
    }
}
