// Stand-in for Firebase Cloud Functions' callable reference: call(data) sends the data as the
// server would receive it (JSON-like: maps, lists, strings, booleans, Long/Double numbers), runs
// the named function on the main looper and hands back its result.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpsCallableReference {
    private final String mName;

    HttpsCallableReference(String name) {
        mName = name;
    }

    @NonNull
    public Task<HttpsCallableResult> call(@Nullable Object data) {
        final Object sent = toWire(data);
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            Task<Object> work;
            try {
                work = run(sent);
            } catch (Exception e) {
                work = Tasks.forException(e);
            }
            work.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    source.setResult(new HttpsCallableResult(toWire(task.getResult())));
                    return;
                }
                Exception e = task.getException();
                if (e instanceof FirebaseFunctionsException) {
                    source.setException(e);
                } else {
                    source.setException(new FirebaseFunctionsException("INTERNAL",
                            FirebaseFunctionsException.Code.INTERNAL, null, e));
                }
            });
        });
        return source.getTask();
    }

    private Task<Object> run(Object data) throws FirebaseFunctionsException {
        switch (mName) {
            case "tokenizeText":
                return Tasks.forResult(SearchTokenizer.tokenizeText(data));
            case "createOrGetTeamActivity":
                return TeamActivityFunction.createOrGetTeamActivity(data);
            default:
                throw new FirebaseFunctionsException("NOT_FOUND",
                        FirebaseFunctionsException.Code.NOT_FOUND, null);
        }
    }

    /** The value as it crosses the wire: plain maps and lists, Long for whole numbers. */
    private static Object toWire(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys that are not strings are turned into strings here, whereas Firebase Cloud
                // Functions rejects them with "Object keys must be strings."
                map.put(String.valueOf(e.getKey()), toWire(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(toWire(o));
            }
            return list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) value) {
                list.add(toWire(o));
            }
            return list;
        }
        throw new IllegalArgumentException("Object cannot be encoded in JSON: " + value);
    }
}
