package app.request

/** What a request callback is asked to do (RequestCallback.onAction). */
class RequestAction
