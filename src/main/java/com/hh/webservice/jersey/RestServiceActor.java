/*
 * Runs one HTTP exchange inside an Akka actor: any received message makes the parent handler
 * process the stored exchange through jdkHttpHandle, failures are logged and stop the actor, and
 * the finally block closes the exchange.
 */
package com.hh.webservice.jersey;

import akka.actor.UntypedActor;

import com.sun.net.httpserver.HttpExchange;
import com.hh.server.BaseHandler;
import com.hh.server.HHServer;

public class RestServiceActor extends UntypedActor {

    private BaseHandler parent;
    private HttpExchange httpExchange;

    public RestServiceActor(BaseHandler baseHandler, HttpExchange he) {
        parent = baseHandler;
        httpExchange = he;
    }

    /**
     * The message itself is never read; its arrival only signals that the exchange given at
     * construction should be processed.
     */
    public void onReceive(Object message) {
        try {

            parent.jdkHttpHandle(httpExchange);
        } catch (Exception ex) {
            HHServer.mainLogger.error("HHServer error: ", ex);
            try {
                getContext().stop(getSelf());
            } catch (Exception e) {
                // stopping the actor failed; nothing more to do
            }
        } finally {
            httpExchange.close();
            if (httpExchange != null) {
                httpExchange = null;
            }
        }
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
    }
}
