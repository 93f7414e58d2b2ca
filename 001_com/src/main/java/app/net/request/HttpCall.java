package app.net.request;

/**
 * A single HTTP call and the builder that configured it.
 */
public interface HttpCall {
    Response2 execute2();

    /** Same as execute2; callers use both names. */
    default Response2 execute() {
        return execute2();
    }

    RequestBuilder getConfig();
}
