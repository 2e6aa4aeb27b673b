/*
 * Configured as the Filter, so every request that ServerActor handles passes through it.
 */
package com.hh.test;

import com.hh.action.IFilter;
import com.hh.web.HttpUtils;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stops requests to /blocked with a 403 answer.
 */
public class TestFilter implements IFilter {

    @Override
    public boolean execute(HttpUtils httpUtils) {
        // Every path but /blocked passes, and the request goes on.
        if (!httpUtils.path.equals("/blocked")) {
            return true;
        }
        try {
            httpUtils.sendStringResponse(403, "blocked");
        } catch (IOException ex) {
            // execute cannot throw IOException, so it is wrapped.
            throw new UncheckedIOException(ex);
        }
        return false;
    }
}
