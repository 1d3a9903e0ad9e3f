/*
 * Adds nothing to SActivityBase; subclasses inherit its behaviour unchanged.
 */
package com.velsadex.slib.activity;

public class SIgnoreActivityBase extends SActivityBase {
}
