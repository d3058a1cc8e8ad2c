/*
 * A MutableLiveData of StateData whose helpers each post a fresh StateData in one state; postValue
 * lets them run on background threads, and postComplete's value carries neither data nor error.
 */
package com.prilenex.worldtv.livedata;

import androidx.lifecycle.MutableLiveData;

public class StateLiveData<T> extends MutableLiveData<StateData<T>> {
    public void postLoading() {
        postValue(new StateData<T>().loading());
    }

    public void postError(Throwable error) {
        postValue(new StateData<T>().error(error));
    }

    public void postSuccess(T data) {
        postValue(new StateData<T>().success(data));
    }

    public void postComplete() {
        postValue(new StateData<T>().complete());
    }

}
