/*
 * Two-case result type that TaskRunner builds. Callers use instanceof to find which subclass they
 * got, then read its public final field.
 */
package jp.co.renrirex.playground.map.task;

/**
 * Outcome of a background task: either {@link Success} with the task's value or {@link Error} with
 * what it threw.
 */
public abstract class Result<T> {

    /**
     * Private, so only the nested Success and Error can extend Result, and no third case can
     * exist.
     */
    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        public final T data;

        public Success(T data) {
            this.data = data;
        }
    }

    public static final class Error<T> extends Result<T> {
        public final Exception exception;

        public Error(Exception exception) {
            this.exception = exception;
        }
    }
}
