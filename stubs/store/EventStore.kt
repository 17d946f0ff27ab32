// Stand-in for the scheduling library's event store.
package store

interface EventStore
