/*
 * Redirects the client to the page named by the SessionTimeoutPage config key, using BaseAction's
 * HttpUtils.
 */
package com.hh.action;

import com.hh.util.ResourceBundleUtils;
import com.hh.web.HttpUtils;

import java.io.IOException;

public class TimeoutAction extends BaseAction {

    public TimeoutAction(HttpUtils hu) {
        super(hu);
    }

    public void redirectTimeoutPage() throws IOException {
        httpUtils.sendRedirect(ResourceBundleUtils.getConfig("SessionTimeoutPage"));
    }
}
