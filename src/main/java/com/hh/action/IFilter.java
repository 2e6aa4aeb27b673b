/*
 * Single-method contract: execute inspects a request's HttpUtils and answers with a boolean.
 */
package com.hh.action;

import com.hh.web.HttpUtils;

public interface IFilter {

    public boolean execute(HttpUtils httpUtils);
}
