/*
 * Swaps the /wooer context of the running ContentServer for a handler that counts every request,
 * answers the chosen action with fixed JSON and answers anything else with {}. set() stores the
 * action, the body and a zeroed count in static fields, then registers the handler. clear() only
 * removes the context. The HttpServer is ContentServer's private server field, read by reflection
 * from the instance AppRun.server() returns.
 */
package com.evdario.tests;

import com.evdario.stub.ContentServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;

import me.misavex.library.newconceptuu.AppRun;

/**
 * A test's own answer to one /wooer action (the content-server stand-in itself answers unpaid and
 * hands out no serials). While set, every /wooer request gets this answer; clear() gives the
 * stand-in back its /wooer.
 */
final class ServerAnswer {
    private static volatile String action, body;
    private static volatile int count;

    private ServerAnswer() { }

    static synchronized void set(String forAction, String json) throws Exception {
        action = forAction;
        body = json;
        count = 0;
        // createContext throws if /wooer is still registered, so any earlier handler is removed
        // first.
        clear();
        http().createContext("/wooer", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    String q = URLDecoder.decode(String.valueOf(ex.getRequestURI().getRawQuery()), "UTF-8");
                    // The match needs an & after the action, so the action must not be the last
                    // query parameter. A request with no query decodes as the text null and gets
                    // {}.
                    byte[] out = (q.contains("action=" + action + "&") ? body : "{}").getBytes("UTF-8");
                    count++;
                    ex.sendResponseHeaders(200, out.length);
                    OutputStream os = ex.getResponseBody();
                    os.write(out);
                    os.close();
                } catch (Exception e) {
                } finally {
                    ex.close();
                }
            }
        });
    }

    /** Requests answered since set(). */
    static int count() {
        return count;
    }

    static synchronized void clear() throws Exception {
        try {
            // removeContext throws IllegalArgumentException when nothing is registered; that is
            // ignored so clear() can run at any time.
            http().removeContext("/wooer");
        } catch (IllegalArgumentException none) {
        }
    }

    private static HttpServer http() throws Exception {
        Field f = ContentServer.class.getDeclaredField("server");
        f.setAccessible(true);
        return (HttpServer) f.get(AppRun.server());
    }
}
