// Stand-in for Firebase Cloud Functions' callable result: the data the function returned, as it
// comes back decoded from JSON (maps, lists, strings, numbers, booleans).
package com.google.firebase.functions;

import androidx.annotation.Nullable;

public class HttpsCallableResult {
    private final Object mData;

    HttpsCallableResult(Object data) {
        mData = data;
    }

    @Nullable
    public Object getData() {
        return mData;
    }
}
