/*
 * Serves text answers, so that tests can check routing, request bodies and the 500 that a thrown
 * exception gives.
 */
package com.hh.test;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

/**
 * The JAX-RS resource of the tests' RestPackages, served under /rest/echo.
 */
@Path("echo")
public class TestResource {

    @GET
    public String get(@QueryParam("name") String name) {
        return "hello " + name;
    }

    @POST
    public String post(String body) {
        return "got " + body;
    }

    @GET
    @Path("fail")
    public String fail() {
        // The exception reaches Jersey, which answers 500.
        throw new IllegalStateException("test failure");
    }
}
