/*
 * Runs one listened path in a loop until the service stops listening or the thread is interrupted,
 * logging each failure and pausing before it reconnects. Each connection is a plain HTTP request
 * for server-sent events, built from the service's dbUrl, the path and the current auth token.
 * Lines are read while the latest "event:" line stays in effect. Only "data:" lines of put and
 * patch events go to service.handleSsePayload; cancel and auth_revoked end the connection. The
 * service's fields are read fresh on every pass rather than copied, so token and mode changes
 * apply from the next connection.
 */
package com.briletia.extension.briletia.repacked;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reads one path of the database as server-sent events and hands every put and patch to the
 * service; streams, or connects for a window at each polling interval.
 */
public final class RealtimeDbStreamTask implements Runnable {
        /**
         * The service is shared with every other path's task, and its fields are read without
         * locking.
         */
        public final RealtimeDbListenerService service;
        public final String path;

        public RealtimeDbStreamTask(RealtimeDbListenerService service, String path) {
            this.service = service;
            this.path = path;
        }

        @Override
        public final void run() {
            while (active()) {
                try {
                    readEvents();
                } catch (Throwable e) {
                    RealtimeDbListenerService.logConnectionStatus(service, "failed for /" + path + ": " + e);
                    ErrorLogger.logError(e, new StringBuilder("Stream of /").append(path).append(" failed: "),
                            "RealtimeDbListenerSvc", e);
                }
                try {
                    // Streaming reconnects after a short pause; polling waits for the next window.
                    Thread.sleep(service.pollingMode ? service.pollingIntervalMs : 2000L);
                } catch (InterruptedException e) {
                    // Throwing InterruptedException clears the interrupt flag, so returning here
                    // is the only way an interrupt during the sleep stops the task.
                    return;
                }
            }
        }

        private boolean active() {
            // This is checked again before every line, so stopping takes effect between events and
            // not only between connections.
            return service.listening && !Thread.currentThread().isInterrupted();
        }

        private void readEvents() throws IOException {
            // The token is read for every connection, so an updated one is used from the next on.
            String token = service.authToken;
            String address = service.dbUrl + path + ".json";
            if (token != null && !token.isEmpty()) {
                // Encoding keeps characters such as "&" or "+" in the token from breaking the
                // query string.
                address += "?auth=" + URLEncoder.encode(token, "UTF-8");
            }
            boolean polling = service.pollingMode;
            // Long.MAX_VALUE means a streaming connection has no deadline of its own.
            long deadline = polling ? System.currentTimeMillis() + service.pollingConnectWindowMs : Long.MAX_VALUE;
            RealtimeDbListenerService.logConnectionStatus(service, "connecting to /" + path);
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setRequestProperty("Accept", "text/event-stream");
                connection.setConnectTimeout(10000);
                // The database sends keep-alive events every 30 s, so a longer silence is a lost connection.
                connection.setReadTimeout(polling ? (int) Math.max(1L, service.pollingConnectWindowMs) : 60000);
                int status = connection.getResponseCode();
                // A rejected token ends up here rather than throwing. The loop then pauses and
                // retries with whatever token the service holds at that point, which is how
                // UpdateAuthToken recovers a listener.
                if (status != HttpURLConnection.HTTP_OK) {
                    RealtimeDbListenerService.logConnectionStatus(service, "HTTP " + status + " for /" + path);
                    return;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String event = null;
                String line;
                // The deadline is only checked between lines. A blocking readLine is bounded by
                // the read timeout instead.
                while (active() && System.currentTimeMillis() < deadline && (line = reader.readLine()) != null) {
                    if (line.startsWith("event:")) {
                        // The event name persists until the next "event:" line, so data that
                        // follows keep-alive or other events is ignored.
                        event = line.substring(6).trim();
                        if ("cancel".equals(event) || "auth_revoked".equals(event)) {
                            RealtimeDbListenerService.logConnectionStatus(service, event + " for /" + path);
                            // Returning only closes this connection; run() still pauses and
                            // reconnects while listening.
                            return;
                        }
                    } else if (line.startsWith("data:") && ("put".equals(event) || "patch".equals(event))) {
                        service.handleSsePayload(line.substring(5).trim());
                    }
                }
            } catch (SocketTimeoutException e) {
                // A quiet polling window ends with the read timeout.
                if (!polling) {
                    throw e;
                }
            } finally {
                // Runs on every exit, whether by return, the deadline or an exception, so no
                // connection is left open between passes.
                connection.disconnect();
                RealtimeDbListenerService.logConnectionStatus(service, "closed /" + path);
            }
        }
    }
