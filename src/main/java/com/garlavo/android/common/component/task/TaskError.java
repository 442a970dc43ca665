package com.garlavo.android.common.component.task;

/**
 * Why a task gave no usable result: the kind of failure and the exception behind it (none for
 * {@link Type#INVALID}, where the result failed {@link Task#validate}).
 */
public class TaskError {

    public enum Type {
        CONNECTION, NOT_FOUND, PARSER, INVALID
    }

    private final Type mType;
    private final Throwable mCause;

    TaskError(Type type, Throwable cause) {
        mType = type;
        mCause = cause;
    }

    public Type getType() {
        return mType;
    }

    public Throwable getCause() {
        return mCause;
    }

    @Override
    public String toString() {
        return mType + (mCause != null ? ": " + mCause : "");
    }
}
