package com.tencent.wecomic.fragments;

/**
 * Holds the pull-to-refresh state (1 idle, 2 dragged, 3 loading, 4 load done). The current state
 * and the last dispatched state are tracked apart, so each callback fires only on its own changes.
 */
public abstract class PullRefreshState {

    private int state = 1;
    /**
     * -1 matches no state, so the first dispatch always fires.
     */
    private int lastDispatchedState = -1;

    void setState(int newState) {
        int oldState = state;
        // Setting the current state again does nothing, so onStateChanged always gets two
        // different values.
        if (newState != oldState) {
            state = newState;
            onStateChanged(newState, oldState);
        }
    }

    /**
     * Dispatches a state if it differs from the last dispatched one.
     *
     * @param newState to dispatch, otherwise ignored
     */
    void dispatchState(int newState) {
        if (lastDispatchedState != newState) {
            lastDispatchedState = newState;
            onStateDispatched(newState);
        }
    }

    /**
     * Gets current state.
     *
     * @return current state
     */
    public int getState() {
        return state;
    }

    /**
     * Gets state name
     *
     * @param state state constant
     * @return state name
     */
    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "STATE_IDLE";
            case 2:
                return "STATE_BEING_DRAGGED";
            case 3:
                return "STATE_LOADING";
            case 4:
                return "STATE_LOAD_DONE";
            default:
                return "Unknown";
        }
    }

    /**
     * Fires when a new state is dispatched.
     *
     * @param state   dispatched state
     */
    public abstract void onStateDispatched(int state);

    /**
     * Fires when state switched to another state.
     *
     * @param newState new state
     * @param oldState old state
     */
    public abstract void onStateChanged(int newState, int oldState);

    /**
     * Checks if refreshing can be triggered.
     *
     * @return {@code true} if refresh can be triggered
     */
    public abstract boolean canRefresh();
}
