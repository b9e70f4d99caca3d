/*
 * Adapts RxJava's Observer to two callbacks: each emitted value goes to onSuccess and an error to
 * onFailure, while subscription and completion are ignored.
 */
package cn.dorlatec.network.observer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Hands a request's value to onSuccess and its error to onFailure.
 */
public abstract class HttpObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFailure(e);
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T t);

    public abstract void onFailure(Throwable e);
}
