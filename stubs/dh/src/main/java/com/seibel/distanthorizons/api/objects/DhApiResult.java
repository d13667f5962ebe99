// Stand-in for Distant Horizons' API result: success flag, payload and message.
package com.seibel.distanthorizons.api.objects;

public final class DhApiResult<T> {
    public final boolean success;
    public final T payload;
    public final String message;

    private DhApiResult(boolean success, T payload, String message) {
        this.success = success;
        this.payload = payload;
        this.message = message;
    }

    public static <T> DhApiResult<T> createSuccess(T payload) {
        return new DhApiResult<>(true, payload, "");
    }

    public static <T> DhApiResult<T> createFail(String message) {
        return new DhApiResult<>(false, null, message);
    }
}
