// Stand-in for the camera pipeline's four request kinds.
package u

import camera.CameraRequest

class r3_2 : CameraRequest()

class o3_2 : CameraRequest()

class q3_2 : CameraRequest()

class p3_2 : CameraRequest()
