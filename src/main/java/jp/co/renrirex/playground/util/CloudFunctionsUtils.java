/*
 * Wraps a Firebase callable Cloud Function in a jdeferred promise. The call starts at once, a
 * continuation pulls out the result data, and a completion listener resolves or rejects the
 * deferred whose promise the caller already holds.
 */
package jp.co.renrirex.playground.util;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class CloudFunctionsUtils {

    public static Promise<Object, Exception, Void> callFunctionPromise(String name, Map<String, Object> map) {
        final Deferred<Object, Exception, Void> deferred = new DeferredObject<>();
        FirebaseFunctions.getInstance()
                .getHttpsCallable(name)
                .call(map)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(Task<HttpsCallableResult> task) {
                        // If the call failed, getResult throws here, so this continuation task
                        // fails too and the listener below rejects with that failure.
                        return task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task) {
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            deferred.reject(e);
                            return;
                        }
                        deferred.resolve(task.getResult());
                    }
                });
        // Returned before the call finishes; the caller's done or fail handlers run once the
        // listener settles the deferred.
        return deferred.promise();
    }

}
