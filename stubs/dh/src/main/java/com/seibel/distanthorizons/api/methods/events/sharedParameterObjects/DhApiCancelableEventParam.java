// Stand-in for Distant Horizons' cancelable event parameter: the event's value and a cancel flag.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public final class DhApiCancelableEventParam<T> {
    public final T value;
    private boolean canceled;

    public DhApiCancelableEventParam(T value) {
        this.value = value;
    }

    public void cancelEvent() {
        canceled = true;
    }

    public boolean isEventCanceled() {
        return canceled;
    }
}
