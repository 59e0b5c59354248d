/*
 * Stand-in for the native libraries of outside SDKs that the app loads by name (the QUIC engine's
 * galvalio_jni, TDataMaster, marsxlog). It holds no code: the Java stand-ins in stubs/ do the work.
 * The build links it once under each of those names, so that System.loadLibrary finds them.
 */
int standin_library_loaded = 1;
