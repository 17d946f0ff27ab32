// Stand-in for the camera pipeline's listener of requests that will never be consumed.
package listener

interface FailureCallback : Function1<Any?, Any?>
