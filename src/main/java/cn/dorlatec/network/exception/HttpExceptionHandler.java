/*
 * Turns any upstream Throwable into an error Observable, as RxJava error-resume operators expect.
 */
package cn.dorlatec.network.exception;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class HttpExceptionHandler<T> implements Function<Throwable, Observable<T>> {
    @Override
    public Observable<T> apply(Throwable throwable) throws Exception {
        // The stream still ends in error; only the throwable becomes whatever
        // ExceptionHandle.handleException returns.
        return Observable.error(ExceptionHandle.handleException(throwable));
    }
}
