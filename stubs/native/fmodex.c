/*
 * Stand-in for the FMOD Ex sound engine's native library (libfmodex). The real library is an
 * outside engine and is not rebuilt: this one is empty, so that the application's
 * System.loadLibrary("fmodex") finds a library to load. It plays no sound.
 */
