package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * What the server said to the last change of the order: the result, and the crew type the order
 * keeps when the change is refused.
 */
public class OrderInfo {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = 1;
    /**
     * The server could not be asked.
     */
    public static final int RESULT_FAILED = 2;

    /**
     * A change's result code and the server's message for a refusal.
     */
    public static class StateResult {

        public final int code;
        public final String message;

        public StateResult(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    private final CrewType crewType;
    private final StateResult stateResult;

    public OrderInfo(CrewType crewType, StateResult stateResult) {
        this.crewType = crewType;
        this.stateResult = stateResult;
    }

    /**
     * The order's crew type, or null when it is not known.
     */
    public CrewType getCrewType() {
        return crewType;
    }

    public StateResult getStateResult() {
        return stateResult;
    }
}
