// Stand-in for the camera pipeline's camera backend type.
package t

interface e_2
