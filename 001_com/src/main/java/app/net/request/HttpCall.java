package app.net.request;

/**
 * A single HTTP call and the builder that configured it.
 */
public interface HttpCall {
    Response2 execute2();

    RequestBuilder getConfig();
}
