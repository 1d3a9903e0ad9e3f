package com.velsadex.slib.activity;

/**
 * Marker interface with no members; SBrowserActivity implements it.
 */
public interface SIgnoreResumeCheck {
}
