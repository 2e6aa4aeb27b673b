/*
 * Actions the tests call by path, each one using a single BaseAction response helper so that a
 * test can check that helper alone.
 */
package com.hh.test;

import com.hh.action.BaseAction;
import com.hh.web.HttpSession;
import com.hh.web.HttpUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The actions of the tests' Action.properties.
 */
public class TestAction extends BaseAction {

    public TestAction(HttpUtils hu) {
        super(hu);
    }

    public void hello() throws IOException {
        // Echoing the session id lets tests compare the body with the cookie they got.
        returnString("hello " + httpUtils.sessionId);
    }

    public void fail() {
        // Tests use this to check the 404 "HHServer error" answer to a throwing action.
        throw new IllegalStateException("test failure");
    }

    /**
     * Stores the user that returnPage shows.
     */
    public void login() throws IOException {
        HashMap user = new HashMap();
        user.put("name", "Lan");
        user.put("user_type", 2);
        user.put("picture", "lan.png");
        // It writes through the backend under the request's own session id, so later requests with
        // the same cookie see this user.
        HttpSession.getInstance().setSessionAttribute(httpUtils.sessionId, "sso_username", user);
        returnString("logged in");
    }

    public void page() throws IOException {
        returnPage("pages/page.html");
    }

    public void fullPage() throws IOException {
        returnFullPage("pages/page.html");
    }

    public void file() throws IOException {
        returnFile("pages/page.html");
    }

    public void ajax() throws IOException {
        setAjaxData("a", 1);
        returnAjax();
    }

    public void ajaxData() throws IOException {
        // The list becomes the whole JSON body, [1,2].
        returnAjax(Arrays.asList(1, 2));
    }

    public void ajaxKey() throws IOException {
        setAjaxData("a", 1);
        // The answer holds both pairs, a set first and then b.
        returnAjax("b", 2);
    }

    public void notFound() throws IOException {
        returnNotFound();
    }
}
