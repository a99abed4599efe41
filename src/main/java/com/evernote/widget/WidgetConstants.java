/*
 * Declares an empty final class that has no constants or members.
 */
package com.evernote.widget;

public final class WidgetConstants {}
