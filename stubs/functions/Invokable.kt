// Stand-in for the runtime's function interfaces of hand-made lambdas.
package functions

interface Invokable1 {
    fun invoke(p1: Any?): Any?
}

interface Invokable2 {
    fun invoke(p1: Any?, p2: Any?): Any?
}

interface Invokable3 {
    fun invoke(p1: Any?, p2: Any?, p3: Any?): Any?
}
