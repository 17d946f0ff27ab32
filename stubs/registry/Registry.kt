// Stand-in for the scheduling library's backend registry.
package registry

interface Registry
