/*
 * Startup wiring: the session backend and the database connector are process-wide settings, so
 * they are set before the server exists and any request can read them. One JDK HttpServer sends
 * every path to a BaseHandler without a container, whose actors serve actions and files. When
 * RestPackages is non-empty, /rest paths go to a second BaseHandler holding a Jersey container,
 * because the longest matching context wins. Both handlers share one ActorSystem.
 */
package com.hh.server;

import akka.actor.ActorSystem;

import com.hh.database.CassandraConnector;
import com.hh.database.DatabaseConnector;
import com.hh.util.ResourceBundleUtils;
import com.hh.web.HttpSession;
import com.hh.web.RamSession;
import com.hh.web.RedisSession;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: registers the session backend and the database connector, then serves HTTP on
 * config Port, with JAX-RS resources of config RestPackages under /rest.
 */
public class HHServer {
    public static final Logger mainLogger = LoggerFactory.getLogger(HHServer.class);

    public static void main(String[] args) throws IOException {
        // Any Session value other than "redis" falls back to the in-memory backend.
        if (ResourceBundleUtils.getConfig("Session").equals("redis")) {
            HttpSession.setConnector(RedisSession.getInstance());
        } else {
            HttpSession.setConnector(RamSession.getInstance());
        }
        // The path is relative to the working directory, so with no Cassandra.conf there no
        // database connector is registered.
        if (new File("config/Cassandra.conf").exists()) {
            DatabaseConnector.setConnector(CassandraConnector.getInstance());
        }
        ActorSystem actorSystem = ActorSystem.create("HHServer");
        int port = Integer.parseInt(ResourceBundleUtils.getConfig("Port"));
        // Backlog 0 asks for the system default; port 0 binds a free port, which a test uses to
        // start a second server.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new BaseHandler(actorSystem, null));
        String restPackages = ResourceBundleUtils.getConfig("RestPackages");
        if (!restPackages.isEmpty()) {
            ResourceConfig resources = new ResourceConfig().packages(restPackages.split(ResourceBundleUtils.SPLIT_CHARACTER));
            server.createContext("/rest", new BaseHandler(actorSystem, ContainerFactory.createContainer(JdkHttpHandlerContainer.class, resources)));
        }
        server.start();
        // main returns right after start, while the server keeps answering, so a test can call it
        // and go on.
        mainLogger.info("HHServer started on port " + port);
    }
}
