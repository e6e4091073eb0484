package appserver;

import org.junit.rules.ExternalResource;

import yo.host.prefs.ServerUrlPrefs;

/** The app server stand-in for each test: started, the app's server URL pointed at it, stopped after. */
public final class AppServerRule extends ExternalResource {
    public AppServerStub stub;

    @Override
    protected void before() throws Exception {
        stub = AppServerStub.start(0);
        ServerUrlPrefs.setServerUrl(stub.getUrl());
    }

    @Override
    protected void after() {
        stub.stop();
    }
}
