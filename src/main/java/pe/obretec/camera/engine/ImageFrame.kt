package pe.obretec.camera.engine

/** One frame to analyse: width × height pixels, row-major, as 0xAARRGGBB ints. */
class ImageFrame(val width: Int, val height: Int, val argb: IntArray)
