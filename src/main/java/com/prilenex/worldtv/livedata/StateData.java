/*
 * Holds one load result as a status plus data or an error, changed in place by chained calls that
 * return the same object. loading, success and error each set all three fields, so at most one of
 * data and error is non-null afterwards; complete changes only the status and keeps whatever data
 * or error was already there.
 */
package com.prilenex.worldtv.livedata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class StateData<T> {
    private DataStatus status;
    @Nullable
    private T data;
    @Nullable
    private Throwable error;

    public StateData() {
        this.status = DataStatus.CREATED;
        this.data = null;
        this.error = null;
    }

    public StateData<T> loading() {
        this.status = DataStatus.LOADING;
        this.data = null;
        this.error = null;
        return this;
    }

    public StateData<T> success(@NonNull T data) {
        this.status = DataStatus.SUCCESS;
        this.data = data;
        this.error = null;
        return this;
    }

    public StateData<T> error(@NonNull Throwable error) {
        this.status = DataStatus.ERROR;
        this.data = null;
        this.error = error;
        return this;
    }

    public StateData<T> complete() {
        this.status = DataStatus.COMPLETE;
        return this;
    }

    public DataStatus getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * A new object starts at CREATED and stays there until one of the transition methods is
     * called.
     */
    public enum DataStatus {
        CREATED,
        SUCCESS,
        ERROR,
        LOADING,
        COMPLETE
    }
}
