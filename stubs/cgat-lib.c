/*
 * Native part of the CGA stand-in (com.zenlator.cgat): empty, since the stand-in computes in
 * Java; built into libcgat-lib.so so that System.loadLibrary("cgat-lib") finds it.
 */
