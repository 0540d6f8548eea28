package ru.norvatix.app;

/** Cancels both parallel range downloads of one measurement attempt. */
final class DownloadCancellation {
    final RequestCancellation first = new RequestCancellation();
    final RequestCancellation second = new RequestCancellation();

    void cancel() {
        first.cancel();
        second.cancel();
    }
}
