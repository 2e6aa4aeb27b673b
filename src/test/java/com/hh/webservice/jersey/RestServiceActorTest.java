/*
 * Checks that /rest requests reach the Jersey resources of RestPackages through RestServiceActor,
 * with the status codes Jersey gives.
 */
package com.hh.webservice.jersey;

import static com.hh.test.TestServer.get;
import static com.hh.test.TestServer.request;
import static com.hh.test.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hh.test.TestServer;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestServiceActorTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void resourceAnswersGetAndPostUnderRest() throws Exception {
        // The query parameter name reaches the resource method.
        assertEquals("hello lan", get("/rest/echo?name=lan", null).body());
        // The POST body comes to the resource as a String.
        HttpRequest.Builder post = request("/rest/echo", null).POST(HttpRequest.BodyPublishers.ofString("data"));
        assertEquals("got data", send(post, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void unknownPathAnswers404AndFailureAnswers500() throws Exception {
        // No resource matches, so Jersey answers 404.
        assertEquals(404, get("/rest/nothing", null).statusCode());
        assertEquals(500, get("/rest/echo/fail", null).statusCode());
        // A request made after the failure still gets 200, so the failure does not stop /rest.
        assertEquals(200, get("/rest/echo?name=lan", null).statusCode());
    }
}
