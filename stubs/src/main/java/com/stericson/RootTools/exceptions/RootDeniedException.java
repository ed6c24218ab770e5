package com.stericson.RootTools.exceptions;

/** Stand-in for the root shell library's refusal of root. */
public class RootDeniedException extends Exception {
}
