/*
 * Mutable result of loadSnippet: snippet text, thumbnail type, content length and local flag.
 */
package com.evernote.widget;

public final class NoteSnippet {
  public String thumbnailType;
  public String snippet;
  public int contentLength;
  public boolean isLocal;
}
