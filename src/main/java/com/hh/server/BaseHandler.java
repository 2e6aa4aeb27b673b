package com.hh.server;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.PoisonPill;
import akka.actor.Props;

import com.hh.web.HttpUtils;
import com.hh.web.ServerActor;
import com.hh.webservice.jersey.RestServiceActor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;

/**
 * Hands each exchange to a new actor: a ServerActor, or a RestServiceActor when this handler holds
 * the Jersey container. The actor gets one message, then a PoisonPill that stops it.
 */
public class BaseHandler implements HttpHandler {
    /**
     * Built with a null container for the root context and with the Jersey container for /rest.
     */
    private final ActorSystem actorSystem;
    private final JdkHttpHandlerContainer container;

    public BaseHandler(ActorSystem actorSystem, JdkHttpHandlerContainer container) {
        this.actorSystem = actorSystem;
        this.container = container;
    }

    @Override
    public void handle(HttpExchange he) {
        // A null container marks the root handler. RestServiceActor gets this handler so it can
        // call jdkHttpHandle.
        Props props = container == null
                ? Props.create(ServerActor.class, new HttpUtils(he))
                : Props.create(RestServiceActor.class, this, he);
        ActorRef actor = actorSystem.actorOf(props);
        actor.tell("request", ActorRef.noSender());
        // Both messages go from no sender to one mailbox in this order, so the actor handles the
        // request before it stops.
        actor.tell(PoisonPill.getInstance(), ActorRef.noSender());
    }

    /**
     * Call only on a handler built with a container.
     */
    public void jdkHttpHandle(HttpExchange he) throws IOException {
        container.handle(he);
    }
}
