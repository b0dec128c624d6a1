package app.request

/** The answer RequestCallback.handleResponse is handed. */
class LocalModelSupport
